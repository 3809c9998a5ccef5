/*
 * Mutable holder passed to the readers' init and trade calls; CardReadingTest reuses one instance
 * and changes only respField39 between endKernelTrade calls.
 */
package com.lib.card;

/**
 * 交易信息，由调用方填好后交给 BankCardManager / BankCardHelper
 */
public class TransInfo {
	// 读哪种卡：0x100磁条卡，0x200接触IC卡，0x400非接卡，可组合
	public int cardType;
	// 交易类型，如0x45接触余额查询、0x44非接余额查询
	public int transType;
	// 读卡超时（秒），0为不超时
	public long timeOut;
	public String amount;
	public String pwd;
	public String TraceNum;
	public boolean hasPwd;
	// 后台返回的38域（授权码）、39域（应答码）、55域
	public byte[] respField38;
	public byte[] respField39;
	public byte[] respField55;
}
