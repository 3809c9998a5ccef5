/*
 * Two static wrappers over android.util.Log.d that share one tag.
 */
package com.lib.log;

import com.lib.utils.ByteUtils;

import java.util.Arrays;

/**
 * 库的调试日志，经 android.util.Log 输出
 */
public class Log {
    private static final String TAG = "com.lib";

    public static void printLog(String msg) {
        android.util.Log.d(TAG, msg);
    }

    // 打印数据的前len个字节（十六进制）
    public static void printLogHex(String title, byte[] data, int len) {
        // Arrays.copyOf trims the buffer to len bytes, or pads it with zero bytes when len is
        // larger than data.length; a negative len throws.
        android.util.Log.d(TAG, title + ByteUtils.bytes2HexString(Arrays.copyOf(data, len)));
    }
}
