/*
 * Writes working keys into SEUtil slots in two ways. logonWorkKeyForCup takes them from a hex key
 * field; writeWorkKeyFor919 first checks a key with a test encryption, then writes it in two
 * halves. logonWorkKeyForCup owns its SEUtil session, closing it in finally on every return, while
 * writeWorkKeyFor919 opens SEUtil and leaves it open.
 */
package com.lib.utils;

import android.content.Context;

import com.lib.log.Log;

import java.util.Arrays;

class LogonDivKeyUtil {
    // 标准银联(签到时写入工作秘钥)
    protected static int logonWorkKeyForCup(byte[] datas, Context context, int mkIndex, int pinkey,
            int macIndex, int encryptIndex, int model, int testKeyId) {
        try {
            SEUtil.init();
            byte[] sbcdKeybuff = new byte[16];
            byte[] sbcdMacbuff = new byte[5];

            // Empty data returns -1. datas is ASCII hex, so F62bcd holds half as many bytes: 40
            // bytes need 80 characters. Shorter data makes an arraycopy throw, which the catch
            // turns into -2.
            if (datas.length <= 0) {
                return -1;
            }
            byte[] F62bcd = new byte[datas.length / 2];
            ByteUtils.asc2Bcd(F62bcd, datas, datas.length);

            // 写PINkey
            System.arraycopy(F62bcd, 0, sbcdKeybuff, 0, 16);
            if (model != 0) {
                System.arraycopy(F62bcd, 16, sbcdMacbuff, 0, 4);
            }
            int ret = SEUtil.writeWorkKey(2, pinkey,
                    16, sbcdKeybuff, mkIndex, sbcdMacbuff, model, testKeyId);
            Log.printLogHex("TPK:", sbcdKeybuff, 16);
            Log.printLog("ped.Urovo_PciWriteWorKey()._PINKEY:" + ret);
            if (ret != 0) {
                return ret;
            }

            // 写MACkey
            Arrays.fill(sbcdKeybuff, (byte) 0);
            Arrays.fill(sbcdMacbuff, (byte) 0);
            // The second key is the 8 bytes from offset 20, with its check value at 36 to 39.
            System.arraycopy(F62bcd, 20, sbcdKeybuff, 0, 8);
            if (model != 0) {
                System.arraycopy(F62bcd, 36, sbcdMacbuff, 0, 4);
            }
            ret = SEUtil.writeWorkKey(3, macIndex,
                    8, sbcdKeybuff, mkIndex, sbcdMacbuff, model, testKeyId);
            Log.printLogHex("mac:", sbcdKeybuff, 16);
            Log.printLog("ped.Urovo_PciWriteWorKey()._MACKEY:" + ret);
            if (ret != 0) {
                return ret;
            }
            // 62域只有40字节时不写encryptkey
            if (F62bcd.length <= 40) {
                return 0;
            }

            // 写encryptkey
            Arrays.fill(sbcdKeybuff, (byte) 0);
            Arrays.fill(sbcdMacbuff, (byte) 0);

            System.arraycopy(F62bcd, 40, sbcdKeybuff, 0, 16);
            System.arraycopy(F62bcd, 56, sbcdMacbuff, 0, 4);
            ret = SEUtil.writeWorkKey(1, encryptIndex,
                    16, sbcdKeybuff, mkIndex, sbcdMacbuff, model, testKeyId);
            Log.printLogHex("TEK:", sbcdKeybuff, 16);
            Log.printLog("ped.Urovo_PciWriteWorKey():" + ret);
            if (ret != 0) {
                return ret;
            }
            return 0;
        } catch (Exception e) {
            Log.printLog("标准银联签到时写入工作秘钥失败" + e);
            e.printStackTrace();
            return -2;
        } finally {
            SEUtil.close();
        }
    }

    // 先写入测试密钥并校验, 再把工作密钥分高低两半写入
    protected static int writeWorkKeyFor919(int KeyType,int key_len, byte[] key_data, int mkey_no,
            byte[] sbcdMacbuff, int iCheckMode, int testKeyid,int macKeyIndexH,int macKeyIndexL) {
        // Writes key_data as a type-3 key at testKeyid and encrypts 8 zero bytes with it. When
        // iCheckMode is 1, the first 3 result bytes must match sbcdMacbuff. Then the first and
        // second 8 bytes of key_data go to macKeyIndexH and macKeyIndexL as KeyType, so key_data
        // needs at least 16 bytes. Each failed step returns -1 rather than the SEUtil code; only
        // the last calcDes result is returned as is, and its output bytes are not kept.
        Log.printLog("-----Urovo_PciWriteWorkKey1-----");
        byte[] sTemp = new byte[33];
        byte[] sbuf = new byte[33];
        SEUtil.init();
        int iRet = SEUtil.writeKey(3, testKeyid, mkey_no, key_data, key_len);
        if (iRet != 0) {
            return -1;
        }
        Arrays.fill(sTemp, (byte) 0);
        Arrays.fill(sbuf, (byte) 0);
        iRet = SEUtil.calcDes(3, testKeyid, 8, sTemp,
                sbuf, 1);
        if (iRet != 0) {
            return -1;
        }
        if (iCheckMode == 1) {
            Log.printLog("sbcdMacbuff:" + ByteUtils.bytes2HexString(sbcdMacbuff));
            // Logs the first 5 result bytes as 10 hex characters, though only 3 are compared.
            Log.printLog("sbufMacbuff:" + ByteUtils.bytes2HexString(sbuf).substring(0, 10));
            if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 3) != 0) {
                return -1;
            }
        }
        byte dataH[] = new byte[8];
        byte dataL[] = new byte[8];
        System.arraycopy(key_data, 0, dataH, 0, 8);
        System.arraycopy(key_data, 8, dataL, 0, 8);
        iRet = SEUtil.writeKey(KeyType, macKeyIndexH, mkey_no, dataH, 8);
        if (iRet != 0) {
            return -1;
        }
        iRet = SEUtil.writeKey(KeyType, macKeyIndexL, mkey_no, dataL, 8);
        if (iRet != 0) {
            return -1;
        }

        sbuf = new byte[16];
        iRet = SEUtil.calcDes(4, mkey_no, key_len,
                key_data, sbuf, 0);
        return iRet;
    }
}
