/*
 * Static helpers for hex text and bytes: asc2Bcd packs two hex characters into each byte, bcd2Asc
 * unpacks them and bytes2HexString builds on bcd2Asc; a prefix compare and an in-place XOR
 * complete the set. The caller owns every buffer and must size it for the lengths passed.
 */
package com.lib.utils;

public class ByteUtils {
    private static final byte[] HEX = "0123456789ABCDEF".getBytes();

    // ASCII十六进制转BCD，两个字符压成一个字节，如"1A2b"得0x1A 0x2B；磁道中的'='压成D
    public static void asc2Bcd(byte[] bcd, byte[] asc, int ascLen) {
        for (int i = 0; i < ascLen; i++) {
            int c = asc[i];
            // 字母A-F(a-f)的低4位是1-6；数字和'='(0x3D)的低4位就是它的值
            int nibble = (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f') ? (c & 0x0F) + 9 : c & 0x0F;
            // Even positions write the high nibble and clear the low one, and odd positions OR in
            // the low nibble, so an odd ascLen leaves the last low nibble 0: "123" gives 0x12
            // 0x30.
            bcd[i / 2] = (byte) (i % 2 == 0 ? nibble << 4 : bcd[i / 2] | nibble);
        }
    }

    // BCD转ASCII十六进制（大写），共ascLen个字符
    public static void bcd2Asc(byte[] asc, byte[] bcd, int ascLen) {
        for (int i = 0; i < ascLen; i++) {
            int b = bcd[i / 2];
            // b is sign-extended, so the mask after the shift keeps one nibble: 0xAB gives 'A',
            // then 'B'.
            asc[i] = HEX[(i % 2 == 0 ? b >> 4 : b) & 0x0F];
        }
    }

    public static String bytes2HexString(byte[] data) {
        byte[] asc = new byte[data.length * 2];
        bcd2Asc(asc, data, asc.length);
        return new String(asc);
    }

    // 比较前len个字节，相同返回0
    public static int comparabytes(byte[] a, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                // 1 marks any difference and says nothing about order.
                return 1;
            }
        }
        return 0;
    }

    // b的前len个字节异或到a
    public static void do_xor_urovo(byte[] a, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            a[i] ^= b[i];
        }
    }
}
