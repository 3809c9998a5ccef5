/*
 * Turns the hex text TERM_CONFIG into bytes and passes them to the native SetTermConfig.
 * CardReadingTest finds these entries in BankCardHelper's field 55.
 */
package com.lib.utils;

import com.jniexport.UROPElibJni;

public class EmvProvider {
    // 终端参数(TLV)：国家代码、交易货币代码(156)、终端类型、终端性能、非接终端交易属性(TTQ)
    private static final String TERM_CONFIG = "9F1A020156" + "5F2A020156" + "9F350122"
            + "9F3303E0E1C8" + "9F660426000000";

    // 激活内核前，设置终端参数
    public static void initTremConfig() {
        // Two hex characters make one byte.
        byte[] config = new byte[TERM_CONFIG.length() / 2];
        ByteUtils.asc2Bcd(config, TERM_CONFIG.getBytes(), TERM_CONFIG.length());
        UROPElibJni.SetTermConfig(config, config.length);
    }
}
