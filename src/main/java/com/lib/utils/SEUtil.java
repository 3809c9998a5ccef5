/*
 * Wraps one shared SEManager in static helpers for a device's secure element. The helpers load
 * keys into indexed slots, check new working keys, run DES-style and SM4-style block operations,
 * compute MACs and read PIN blocks. init must run before any other method, because every helper
 * uses the static handle without a null check. Working-key writers first load the key into a test
 * slot and encrypt zeros there. They compare a prefix of the result with the expected check value
 * and only then load the key into its real slot. The MAC routines XOR-fold the input into one
 * block and pass it through calcDes.
 */
package com.lib.utils;

import android.content.Context;
import android.device.SEManager;

import com.lib.log.Log;

import java.util.Arrays;

public class SEUtil {

	/**
	 * Shared handle for all methods; it stays null until init runs, so calling anything else first
	 * throws NullPointerException.
	 */
	private static SEManager se;

	/**
	 * 初始化
	 * */
	public static void init() {
		// The instance is created lazily and reused, so calling init again just calls open on the
		// same object.
		if (se == null)
			se = new SEManager();
		se.open();
	}

	/**
	 * 关闭SEM
	 * */
	public static void close() {
		// The handle is not cleared, so a later init skips creation and reopens the same instance.
		se.close();
	}

	/**
	 * 写主密钥
	 * */
	public static int writeMKey(int key_no, int key_len, byte[] key_data) {
		int iRet = 0;

		byte[] response = new byte[16];
		byte[] reslen = new byte[1];

		// The delete result is only logged and then overwritten, so a failed delete does not stop
		// the download; the caller sees only the downloadKey code.
		iRet = se.deleteKey(4, key_no, response, reslen);
		Log.printLog("writeMKey->se.deleteKey():" + iRet);

		iRet = se.downloadKey(4, key_no, 0, key_data,
				key_len, response, reslen);
		Log.printLog("writeMKey>se.downloadKey():" + iRet);

		return iRet;
	}

	/**
	 * Same delete-then-download sequence as writeMKey but with key type 0, and nothing is logged.
	 */
	public static int writeSNKey(int key_no, int key_len, byte[] key_data) {
		int iRet = 0;

		byte[] response = new byte[16];
		byte[] reslen = new byte[1];

		iRet = se.deleteKey(0, key_no, response, reslen);

		iRet = se.downloadKey(0, key_no, 0, key_data,
				key_len, response, reslen);

		return iRet;
	}

	/**
	 * 写主密钥
	 *
	 * @param masterKeyIndex
	 *            密钥索引

	 * @return 0-成功
	 *
	 *         -1-写入KEK错误
	 *
	 *         -2-根据KEK获取主密钥真值错误
	 *
	 *         -3-写入主密钥错误
	 */
	public static int writeMasterKeyByKEK(int masterKeyIndex, int kekLen,
										  byte[] kekData, int masterSecLen, byte[] masterSecData) {

		// 写kek
		int iRet = SEUtil.writeMKey(masterKeyIndex, kekLen, kekData);
		if (iRet != 0) {
			return -1;
		}

		// 获取真值
		byte[] masterKeyData = new byte[masterSecLen];
		// The KEK must already be in masterKeyIndex for this step, because mode 0 with Algorithm 0
		// decrypts masterSecData under that slot; the next write then replaces the KEK with the
		// plain result.
		iRet = SEUtil.calcDes(4, masterKeyIndex,
				masterSecLen, masterSecData, masterKeyData, 0, 0);
		if (iRet != 0) {
			return -2;
		}

		// 写真值
		iRet = SEUtil.writeMKey(masterKeyIndex, masterKeyData.length,
				masterKeyData);
		if (iRet != 0) {
			return -3;
		}
		return 0;
	}

	/**
	 * 工作密钥下载SM
	 */
	public static int writeWorkKey_SM(int KeyType, int key_no, int key_len,
			byte[] key_data, int mkey_no, byte[] sbcdMacbuff, int iCheckMode,
			int testKeyId) {
		Log.printLog("写工作密钥：国密EX");
		byte[] reslen = new byte[1];
		byte[] dStartValue = new byte[8];
		byte[] response = new byte[16];
		byte[] sTemp = new byte[16];
		byte[] sbuf = new byte[16];
		int kt = 0;

		// 密钥类型5按4处理，其余原样使用
		if (KeyType == 5) {
			kt = 4;
		} else {
			kt = (byte) KeyType;
		}

		// The test slot is fixed at 10 whatever the caller passes, so any key held in slot 10 is
		// deleted here.
		testKeyId = 10;
		// 先下载到测试索引上做校验
		int iRet = se.deleteKey(3, testKeyId, response, reslen);


		// Loads the candidate key into the test slot under mkey_no with the flag argument 0, while
		// the real write below passes 1; a nonzero result stops before the real slot is touched.
		iRet = se.downloadKeyEx(3, testKeyId,
				4, mkey_no, 3,
				key_data, key_len, 0, sbcdMacbuff,
				sbcdMacbuff.length, response, reslen);
		Log.printLog("Urovo_PciWriteWorKey->se.downloadKeyEx():" + iRet);
		if (iRet != 0) {
			return iRet;
		}

		Arrays.fill(sTemp, (byte) 0);
		Arrays.fill(sbuf, (byte) 0);

		// sbuf是key校验码（加密16个0）
		iRet = se.encryptData(3, testKeyId, 3, dStartValue,
				dStartValue.length, 0, sTemp, sTemp.length, sbuf, reslen);
		Log.printLogHex("checkvalue（加密16个0）：", sbuf, sbuf.length);
		Log.printLogHex("sbcdMacbuff：", sbcdMacbuff, sbcdMacbuff.length);

		if (iRet != 0) {
			return iRet;
		}

		// Mode 1 compares 4 bytes of the check value, mode 2 compares 2 bytes, and any other mode
		// skips the comparison; a mismatch returns 1001 and leaves the real slot unchanged.
		if (iCheckMode == 1) {
			if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 4) != 0) {
				return 1001;
			}

		} else if (iCheckMode == 2) {
			if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 2) != 0) {
				return 1001;
			}
		}

		// The key reaches slot key_no only after the check, and it goes into type kt, where a
		// requested type 5 has become 4.
		iRet = se.deleteKey(kt, key_no, response, reslen);

		// (密钥类型，密钥索引号，加密密钥类型，加密密钥索引号，工作密钥数据，长度，算法模式）SM4模式3
		iRet = se.downloadKeyEx(kt, key_no, 4, mkey_no, 3,
				key_data, key_len, 1, sbcdMacbuff, sbcdMacbuff.length,
				response, reslen);

		Log.printLog("Urovo_PciWriteWorKey->se.downloadKeyEx():" + iRet);

		return iRet;
	}

	/**
	 * Downloads with no preceding delete, unlike the other writers, and returns the device code
	 * unchanged.
	 */
	public static int writeKey(int keyUsage, int key_no, int ParentKeyNo,
							   byte[] key_data, int key_len) {
		byte[] response = new byte[16];
		byte[] reslen = new byte[1];

		return se.downloadKey(keyUsage, key_no, ParentKeyNo, key_data, key_len,
				response, reslen);
	}





	public static int clearKey() {
		byte[] response = new byte[16];
		byte[] reslen = new byte[1];

		return se.clearKey(response, reslen);

	}

	/**
	 * Follows the same test-slot check as writeWorkKey_SM but uses the plain downloadKey,
	 * algorithm code 1 and the caller's testKeyId.
	 */
	public static int writeWorkKey(int KeyType, int key_no, int key_len,
			byte[] key_data, int mkey_no, byte[] sbcdMacbuff, int iCheckMode,
			int testKeyId) {

		byte[] reslen = new byte[1];
		byte[] dStartValue = new byte[8];
		byte[] response = new byte[16];
		byte[] sTemp = new byte[33];
		byte[] sbuf = new byte[33];
		int kt = 0;

		// 密钥类型5按4处理，其余原样使用
		if (KeyType == 5) {
			kt = 4;
		} else {
			kt = (byte) KeyType;
		}

		// 先下载到测试索引上做校验
		int iRet = se.deleteKey(3, testKeyId, response,
				reslen);

		iRet = se
				.downloadKey(3, testKeyId, mkey_no,
						key_data, key_len, response, reslen);

		Log.printLog("se.deleteKey():" + iRet);
		Log.printLog("se.downloadKey():" + iRet);
		if (iRet != 0) {
			return iRet;
		}

		Arrays.fill(sTemp, (byte) 0);
		Arrays.fill(sbuf, (byte) 0);

		// Although the buffers are 33 bytes, only 8 zero bytes are encrypted, which gives an
		// 8-byte block check value.
		iRet = se.encryptData(3, testKeyId, 1,
				dStartValue, 8, 0, sTemp, 8, sbuf, reslen);
		Log.printLog("encryptData():" + iRet);
		if (iRet != 0) {
			return iRet;
		}

		if (iCheckMode == 1) {
			if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 4) != 0) {
				return 1001;
			}

		} else if (iCheckMode == 2) {
			if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 2) != 0) {
				return 1001;
			}
		}

		iRet = se.deleteKey(kt, key_no, response, reslen);
		iRet = se
				.downloadKey(kt, key_no, mkey_no, key_data, key_len, response,
						reslen);
		Log.printLog("se.deleteKey():" + iRet);
		Log.printLog("se.downloadKey():" + iRet);

		return iRet;

	}
    
    /**
	 * DES 算法
	 * 
	 * @param KeyType
	 *            密钥类型
	 * @param key_no
	 *            密钥索引
	 * @param inlen
	 *            输入长度
	 * @param indata
	 *            输入数据
	 * @param desout
	 *            des输出
	 * @param mode
	 *            操作类型(1加密，其他为解密)
	 * */
	public static int calcDes(int KeyType, int key_no, int inlen,
			byte[] indata, byte[] desout, int mode) {
		byte[] reslen = new byte[1];
		byte[] dStartValue = new byte[8];

		int iRet;
		// Encrypts only when mode is 1; every other value decrypts. Both branches use algorithm
		// code 1 and a zero 8-byte start value, the same as the seven-argument overload with any
		// Algorithm other than 1.
		if (mode == 1) {
			iRet = se.encryptData(KeyType, key_no, 1, dStartValue, 8, 0,
					indata, inlen, desout, reslen);
		} else {
			iRet = se.decryptData(KeyType, key_no, 1, dStartValue, 8, 0,
					indata, inlen, desout, reslen);
		}
		return iRet;
	}

	/**
	 * Key type 2 is used, and the length passed is the card number's character count, not the
	 * length of the getBytes array.
	 */
	protected static int getPinBlock(int keyNo, String cardNo, Long timeOut,
			SEManager.PedInputListener pedInputListener, String acceptLength, String amtAndCard) {
		return se.getPinBlockEx(2, keyNo, cardNo.getBytes(),
				cardNo.length(), amtAndCard, timeOut, acceptLength,
				pedInputListener);
	}

	/**
	 * Unlike the other writers, every failure is reported as -1, so the device's own error code is
	 * lost.
	 */
	public static int writeWorkKeyFor919(int KeyType, int key_len,
			byte[] key_data, int mkey_no, byte[] sbcdMacbuff, int iCheckMode,
			int testKeyid, int macKeyIndexH, int macKeyIndexL) {
		Log.printLog("-----Urovo_PciWriteWorkKey1-----");
		byte[] reslen = new byte[1];
		byte[] dStartValue = new byte[8];
		byte[] response = new byte[16];
		byte[] sTemp = new byte[33];
		byte[] sbuf = new byte[33];

		// 先下载到测试索引上做校验

		int iRet = se.deleteKey(3, testKeyid, response,
				reslen);

		iRet = se
				.downloadKey(3, testKeyid, mkey_no,
						key_data, key_len, response, reslen);

		if (iRet != 0) {
			return -1;
		}

		Arrays.fill(sTemp, (byte) 0);
		Arrays.fill(sbuf, (byte) 0);

		// sbuf是key校验码
		iRet = se.encryptData(3, testKeyid, 1,
				dStartValue, 8, 0, sTemp, 8, sbuf, reslen);
		if (iRet != 0) {
			return -1;
		}

		// Only mode 1 checks the key, and it compares 3 bytes; any other mode loads both halves
		// without a check.
		if (iCheckMode == 1) {

			Log.printLog("sbcdMacbuff:" + ByteUtils.bytes2HexString(sbcdMacbuff));
			Log.printLog("sbufMacbuff:"
					+ ByteUtils.bytes2HexString(sbuf).substring(0, 10));

			if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 3) != 0) {
				return -1;
			}
		}

		iRet = se.deleteKey(KeyType, macKeyIndexH, response, reslen);
		iRet = se.deleteKey(KeyType, macKeyIndexL, response, reslen);


		byte[] dataH = new byte[8];
		byte[] dataL = new byte[8];
		// key_data must hold at least 16 bytes, or System.arraycopy throws
		// IndexOutOfBoundsException before either half is written.
		System.arraycopy(key_data, 0, dataH, 0, 8);
		System.arraycopy(key_data, 8, dataL, 0, 8);

		// 高8字节和低8字节分别下载到两个索引
		iRet = se.downloadKey(KeyType, macKeyIndexH, mkey_no, dataH, 8,
				response, reslen);
		if (iRet != 0) {
			return -1;
		}
		iRet = se.downloadKey(KeyType, macKeyIndexL, mkey_no, dataL, 8,
				response, reslen);
		if (iRet != 0) {
			return -1;
		}


		// The 16-byte output is never read; only the status of this decryption is kept.
		sbuf = new byte[16];
		// After both halves are stored, the returned code comes from this decryption.
		iRet = calcDes(4, mkey_no, key_len, key_data, sbuf, 0);

		return iRet;
	}

	/**
	 * logon返回工作秘钥
	 */
	public static int LogonDivKey(byte[] datas, Context context, int mkIndex,
			int pinkey, int macIndex, int encryptIndex, int testKeyId,
			int model) throws Exception {

		// The argument order differs: model is passed before testKeyId, so the two arrive swapped
		// relative to this method's parameters.
		return LogonDivKeyUtil.logonWorkKeyForCup(datas, context, mkIndex,
				pinkey, macIndex, encryptIndex, model, testKeyId);

	}
    
    
    /**
     * Returns 0 on success, the first nonzero calcDes code on failure, or -2 for a mode other than
     * 0, 1, 16 or 17.
     */
    public static int calcMac(int KeyIdx, int DataInLen, byte[] DataIn,
			byte[] MacOut, int mode) {
		byte[] buf = new byte[17];
		byte[] tmpbuf = new byte[17];
		int iRet = 0;

		int loop;// 计算循环次数

		// The extra 8 zero bytes let the last partial block read zeros. For example, 13 bytes give
		// loop 2, and bytes 13 to 15 of the second block are zero.
		byte[] inbuf = new byte[DataInLen + 8];
		byte[] Macbuf = new byte[9];

		System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);

		// 工作密钥MAC计算，将数据分块（n-8字节）计算，把每块数据作异或运算后，
		// 把运算结果进行DES加密运算，产生64位MAC，如有MAC明文要求则转换成16BYTE
		// 密钥MAC计算，将数据分块（n-8字节）发送到加密机计算MAC
		if (DataInLen % 8 != 0) {
			// loop is the number of 8-byte blocks, rounded up; empty input gives 0, so the XOR
			// result stays all zeros.
			loop = DataInLen / 8 + 1;
		} else {
			loop = DataInLen / 8;
		}

		// Mode 0 XORs all blocks together and then encrypts the single result once under the type
		// 3 key.
		if (mode == 0) {

			Arrays.fill(buf, (byte) 0);

			for (int i = 0; i < loop; i++) {
				for (int k = 0; k < 8; k++) {
					buf[k] = (byte) (buf[k] ^ inbuf[i * 8 + k]);
				}
				buf[8] = 0;
			}
			iRet = calcDes(3, KeyIdx, 8, buf,
					tmpbuf, 1);
			if (iRet != 0) {
				return iRet;
			}

			System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
			return 0;
		} else if (mode == 1) {
			buf = new byte[8];

			tmpbuf = new byte[8];
			Arrays.fill(buf, (byte) 0);
			Arrays.fill(tmpbuf, (byte) 0);
			// Chained mode: each block is XORed with the previous encryption output, starting from
			// zeros, and then encrypted, so every block affects the final 8 bytes.
			for (int i = 0; i < loop; i++) {
				System.arraycopy(tmpbuf, 0, buf, 0, 8);
				for (int k = 0; k < 8; k++) {
					buf[k] = (byte) (buf[k] ^ inbuf[i * 8 + k]);
				}
				iRet = calcDes(3, KeyIdx, 8, buf, tmpbuf, 1);
				if (iRet != 0) {
					return iRet;
				}
			}

			System.arraycopy(tmpbuf, 0, MacOut, 0, 8);

			return 0;
		} else if (mode == 17) {

			buf = new byte[8];

			tmpbuf = new byte[8];
			Arrays.fill(buf, (byte) 0);
			Arrays.fill(tmpbuf, (byte) 0);
			for (int i = 0; i < loop; i++) {
				System.arraycopy(tmpbuf, 0, buf, 0, 8);
				for (int k = 0; k < 8; k++) {
					buf[k] = (byte) (buf[k] ^ inbuf[i * 8 + k]);
				}
				iRet = calcDes(3, KeyIdx, 8, buf, tmpbuf, 1);
				if (iRet != 0) {
					return iRet;
				}
			}
			// Mode 17 takes the chained result, decrypts it and then encrypts it again under the
			// same KeyIdx, writing directly into MacOut.
			System.arraycopy(tmpbuf, 0, buf, 0, 8);
			iRet = calcDes(3, KeyIdx, 8, buf, tmpbuf, 0);
			if (iRet != 0) {
				return iRet;
			}
			iRet = calcDes(3, KeyIdx, 8, tmpbuf, MacOut, 1);
			if (iRet != 0) {
				return iRet;
			}
			return 0;
		} else if (mode == 16) {
			Arrays.fill(buf, (byte) 0);

			buf = new byte[8];
			for (int i = 0; i < loop; i++) {
				for (int k = 0; k < 8; k++) {
					buf[k] = (byte) (buf[k] ^ inbuf[i * 8 + k]);
				}
			}

			// Mode 16 folds the blocks and expands the 8-byte result with bcd2Asc into 16 bytes.
			// It encrypts the first 8 bytes, XORs that with bytes 8 to 15, encrypts again, expands
			// the result and returns its first 8 bytes.
			android.util.Log.d("calcMac", ByteUtils.bytes2HexString(buf));
			ByteUtils.bcd2Asc(tmpbuf, buf, 16);
			android.util.Log.d("calcMac",
					"BcdToAsc" + ByteUtils.bytes2HexString(tmpbuf));
			tmpbuf[16] = 0;
			System.arraycopy(tmpbuf, 0, buf, 0, 8);

			iRet = calcDes(3, KeyIdx, 8, buf, Macbuf, 1);
			if (iRet != 0) {
				return iRet;
			}

			android.util.Log.d("calcMac",
					"BcdToAsc des Macbuf" + ByteUtils.bytes2HexString(Macbuf));
			Arrays.fill(buf, (byte) 0);

			System.arraycopy(Macbuf, 0, buf, 0, 8);
			for (int k = 0; k < 8; k++) {
				buf[k] = (byte) (buf[k] ^ tmpbuf[8 + k]);
			}
			android.util.Log.d("calcMac",
					"^= buf" + ByteUtils.bytes2HexString(buf));
			Arrays.fill(Macbuf, (byte) 0);
			iRet = calcDes(3, KeyIdx, 8, buf, Macbuf, 1);
			android.util.Log.d(
					"calcMac",
					"BcdToAsc des 2 Macbuf"
							+ ByteUtils.bytes2HexString(Macbuf));
			if (iRet != 0) {
				return iRet;
			}

			Arrays.fill(buf, (byte) 0);

			System.arraycopy(Macbuf, 0, buf, 0, 8);
			Arrays.fill(tmpbuf, (byte) 0);

			ByteUtils.bcd2Asc(tmpbuf, buf, 16);
			android.util.Log.d("calcMac",
					"BcdToAsc des result Macbuf"
							+ ByteUtils.bytes2HexString(tmpbuf));
			System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
			return 0;
		}
		// Reached only for an unsupported mode; MacOut is left untouched.
		return -2;
	}
    
    /**
	 * 获取pinblock
	 *
	 * @param pinkey_n
	 *            密钥索引
	 * @param inlen
	 *            输入数据长度
	 * @param indata
	 *            输入数据
	 * @param pin_block
	 *            输出pinblock
	 * @param mode
	 *            未使用
	 * @return 返回0成功， 其他表示失败
	 *
	 */
	public static int Urovo_PciGetPin(int pinkey_n, int inlen, byte[] indata,
			byte[] pin_block, byte mode) {

		byte[] reslen = new byte[1];
		byte[] dStartValue = new byte[8];

		Arrays.fill(dStartValue, (byte) 0);

		// Encrypts indata under key type 2 with algorithm code 1 and a zero start value; the mode
		// parameter is ignored.
		return se.encryptData(2, pinkey_n, 1,
				dStartValue, 8, 0, indata, inlen, pin_block, reslen);

	}

    public static int calcDes(int KeyType, int key_no, int inlen,
			byte[] indata, byte[] desout, int mode, int Algorithm) {
		byte[] reslen = new byte[1];
		byte[] dStartValue = new byte[8];

		int iRet;
		// Algorithm 1 selects algorithm code 3, which the SM4 paths use, and any other value
		// selects code 1.
		if (Algorithm == 1) {
			if (mode == 1) {
				iRet = se.encryptData(KeyType, key_no, 3, dStartValue, 8, 0,
						indata, inlen, desout, reslen);
			} else {
				iRet = se.decryptData(KeyType, key_no, 3, dStartValue, 8, 0,
						indata, inlen, desout, reslen);
			}
		} else {
			if (mode == 1) {
				iRet = se.encryptData(KeyType, key_no, 1, dStartValue, 8, 0,
						indata, inlen, desout, reslen);
			} else {
				iRet = se.decryptData(KeyType, key_no, 1, dStartValue, 8, 0,
						indata, inlen, desout, reslen);
			}
		}
		return iRet;
	}

    
    /**
	 * SM4 mac 计算
	 *
	 * @param keyIndex
	 *            密钥索引
	 * @param dataInLen
	 *            输入数据长度
	 * @param dataIn
	 *            输入数据
	 * @param Macbuff
	 *            输出MAC（8字节）
	 * @return 0成功，其他表示失败
	 */
	public static int calcMac_SM(int KeyType, int keyIndex, int dataInLen,
			byte[] dataIn, byte[] Macbuff, int mode) {
		int iRet = 0;

		byte[] desResult = new byte[16]; // 加密结果
		byte[] bcdBuf = new byte[32];
		byte[] AscBuff = new byte[32];
		int loop; // 计算循环次数
		// Pads to whole 16-byte blocks. For example, 20 bytes give loop 2 and a 32-byte inbuf
		// whose bytes 20 to 31 are zero.
		if (dataInLen % 16 != 0) {
			loop = dataInLen / 16 + 1;
		} else {
			loop = dataInLen / 16;
		}
		byte[] inbuf = new byte[loop * 16];

		System.arraycopy(dataIn, 0, inbuf, 0, dataInLen);


		// 密钥MAC计算，将数据分块（n-16字节）计算，把每块数据作异或运算后，
		// 把运算结果用SM4加密，产生128位MAC，如有MAC明文要求则转换成32BYTE
		Arrays.fill(bcdBuf, (byte) 0);

		for (int i = 0; i < loop; i++) {
			for (int k = 0; k < 16; k++) {
				bcdBuf[k] = (byte) (bcdBuf[k] ^ inbuf[i * 16 + k]);
			}
		}
		// bcd2Asc expands the folded 16 bytes into 32 bytes; only the first 16 are encrypted, and
		// the last 16 are saved for the second XOR.
		ByteUtils.bcd2Asc(AscBuff, bcdBuf, AscBuff.length);
		Arrays.fill(bcdBuf, (byte) 0);
		System.arraycopy(AscBuff, 0, bcdBuf, 0, 16);

		// SM4加密
		try {
			// Any exception from the device call becomes -1, so the caller gets a status code
			// instead of a thrown error.
			iRet = calcDes(KeyType, keyIndex, 16, bcdBuf,
					desResult, 1, 1);
		} catch (Exception e) {
			e.printStackTrace();
			iRet = -1;
		}

		Log.printLog("First Urovo_PciSM4-->iRet:" + iRet);
		if (iRet != 0) {
			return iRet;
		}

		Arrays.fill(bcdBuf, (byte) 0);
		System.arraycopy(desResult, 0, bcdBuf, 0, 16); // 第一次加密结果16字节

		// 第二次异或，与ASCII结果的后16字节异或
		for (int k = 0; k < 16; k++) {
			// The first SM4 result is XORed with the second 16 expanded bytes before it is
			// encrypted a second time.
			bcdBuf[k] = (byte) (bcdBuf[k] ^ AscBuff[16 + k]);
		}

		Arrays.fill(desResult, (byte) 0);
		// 第二次加密
		try {
			iRet = calcDes(KeyType, keyIndex, 16, bcdBuf,
					desResult, 1, 1);
		} catch (Exception e) {
			e.printStackTrace();
			iRet = -1;
		}

		Log.printLog("Second Urovo_PciSM4-->iRet:" + iRet);
		if (iRet != 0) {
			return iRet;
		}
		Arrays.fill(bcdBuf, (byte) 0);

		System.arraycopy(desResult, 0, bcdBuf, 0, 16);
		Arrays.fill(AscBuff, (byte) 0);

		ByteUtils.bcd2Asc(AscBuff, bcdBuf, 32);
		// Macbuff must hold at least 8 bytes. The mode parameter is never read, and KeyType goes
		// straight to the device.
		System.arraycopy(AscBuff, 0, Macbuff, 0, 8);

		return iRet;
	}
}
