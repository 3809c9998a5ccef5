/*
 * Encrypts card data through SEUtil key slots. encryptTack replaces the 16 characters before a
 * track string's last two with their encrypted hex form. encryptPin builds a length-prefixed,
 * F-padded PIN block, XORs it with twelve account digits from extractPAN and encrypts the result.
 * encryptMac folds a message into 8-byte blocks in one of four modes before encrypting.
 * encryptTack and encryptPin never open SEUtil themselves, while encryptMac calls SEUtil.init and
 * calls SEUtil.close before each return.
 */
package com.lib.utils;

import android.content.Context;

import com.lib.log.Log;

import java.util.Arrays;

public class EncryptionUtil {
    public static void init() {
        SEUtil.init();
    }

    public static void close() {
        SEUtil.close();
    }

    public static int encryptTack(int tpkIndex, String strTrack, String[] strTrackOut,
            int iTrackNum, Context context) throws Exception {
        // Strings under 18 characters return -1, because 16 characters must be encrypted and the
        // last 2 kept in clear.
        int TckLen = strTrack.length();
        if (TckLen < 18) {
            return -1;
        }
        // An odd length gets a trailing "0" so the kept tail is still two characters; the pad
        // stays in the output unless the track cap below cuts it. Example: a 37-character track 2
        // becomes 38, and the cut to 37 removes the pad.
        if (TckLen % 2 == 1) {
            TckLen += 1;
            strTrack += "0";
        }
        byte[] AscBuf = new byte[17];
        // Copies the 16 characters that end two before the end; for 20 characters that is indices
        // 2 to 17.
        System.arraycopy(strTrack.getBytes(), TckLen - 18, AscBuf, 0, 16);

        byte[] BcdBuf = new byte[9];
        ByteUtils.asc2Bcd(BcdBuf, AscBuf, 16);
        int ret = 0;

        byte[] EncBuf = new byte[9];
        // A nonzero result returns -2 and leaves strTrackOut unset.
        ret = SEUtil.calcDes(1, (byte) tpkIndex, 8, BcdBuf, EncBuf, 1);
        Log.printLog("磁道加密  ped.Urovo_PciDes ret: " + ret);
        if (ret != 0) {
            return -2;
        }
        // AscBuf is 17 bytes, so its last byte stays zero and becomes a trailing '\0' character,
        // which trim() removes when the output is built.
        Arrays.fill(AscBuf, (byte) 0);
        ByteUtils.bcd2Asc(AscBuf, EncBuf, 16);

        // 数据组包
        strTrackOut[0] = strTrack.substring(0, TckLen - 18) + new String(AscBuf).trim()
                + strTrack.substring(TckLen - 2);

        // Output is capped at 37 characters for track 2 and 104 for track 3; other iTrackNum
        // values are never cut.
        if (iTrackNum == 2 && strTrackOut[0].length() > 37) {
            strTrackOut[0] = strTrackOut[0].substring(0, 37);
        }
        if (iTrackNum == 3 && strTrackOut[0].length() > 104) {
            strTrackOut[0] = strTrackOut[0].substring(0, 104);
        } 
        return 0;
    }

    //输入pin加密
    public static String encryptPin(String PinD, String CardNo, Context context, int pinkIndex)
            throws Exception {
        int i = 0, j = 0;
        byte[] PAN = new byte[17];
        byte[] BCardNo = CardNo.getBytes();
        byte[] card_buf = new byte[16];
        // extractPAN rejects card numbers outside 13 to 19 characters, which makes this return
        // null.
        int iRet = extractPAN(BCardNo, PAN);
        if (iRet != 0) {
            return null;
        }
        ByteUtils.asc2Bcd(card_buf, PAN, 16);
        byte[] pin = PinD.getBytes();
        byte[] pin_buf = new byte[17];
        byte[] enpin_buf = new byte[8];
        byte[] buf = new byte[20];
        // add pin length filed
        pin_buf[0] = (byte) pin.length;
        // PIN characters start at buf[0] and 'F' (0x46) fills the rest up to index 16. Only the
        // first 14 characters are packed, so PIN digits past 14 are dropped, and a PIN longer than
        // 20 characters makes arraycopy throw.
        System.arraycopy(pin, i, buf, j, pin.length);
        j = pin.length;
        for (i = j; i < 17; i++) {  // 补F
            buf[i] = 0x46;
        }

        byte[] tempbuff = new byte[7]; // 7 bytes
        ByteUtils.asc2Bcd(tempbuff, buf, 14);
        System.arraycopy(tempbuff, 0, pin_buf, 1, 7);
        // card_buf, after the XOR with the 8-byte PIN block, is what gets encrypted; only its
        // first 8 bytes are used.
        ByteUtils.do_xor_urovo(card_buf, pin_buf, 8); 
        Arrays.fill(enpin_buf, (byte) 0);
        System.arraycopy(card_buf, 0, enpin_buf, 0, 8);
        byte[] pin_out = new byte[8];
        iRet = SEUtil.calcDes(2, pinkIndex, 8, enpin_buf, pin_out, 1);
        if (iRet == 0) {
            byte[] byteArray = new byte[16];
            // Success returns the 8 encrypted bytes as 16 characters; a SEUtil failure returns
            // null.
            ByteUtils.bcd2Asc(byteArray, pin_out, 16);
            return new String(byteArray);
        }
        return null;
    }
    //计算mac
    public static int encryptMac(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] MacOut,
            byte mode, Context context) throws Exception {
        byte[] buf = new byte[17];
        byte[] tmpbuf = new byte[17];
        int k, iRet = 0;
        // inbuf carries 8 spare zero bytes so a partial last block reads zeros as padding.
        // Example: DataInLen 20 gives loop 3, and the third block is bytes 16 to 19 followed by
        // four zeros; DataInLen 0 gives loop 0.
        byte[] inbuf = new byte[DataInLen + 8];
        byte[] Macbuf = new byte[9];
        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);
        SEUtil.init();
        int loop;
        if (DataInLen % 8 != 0) {
            loop = DataInLen / 8 + 1;
        } else {
            loop = DataInLen / 8;
        }
        // Mode 0x00 XORs all blocks together and encrypts the result once.
        if (mode == 0x00) {
            Arrays.fill(buf, (byte) 0);
            for (int i = 0; i < loop; i++) {
                for (k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
                buf[8] = 0;
            }
            iRet = SEUtil.calcDes(3, KeyIdx, 8, buf, tmpbuf, 1);
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            SEUtil.close();
            return iRet;
        } else if (mode == 0x01) {
            buf = new byte[8];
            tmpbuf = new byte[8];
            Arrays.fill(buf, (byte) 0);
            Arrays.fill(tmpbuf, (byte) 0);
            for (int i = 0; i < loop; i++) {
                System.arraycopy(tmpbuf, 0, buf, 0, 8);
                for (k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
                iRet = SEUtil.calcDes(3, KeyIdx, 8, buf, tmpbuf, 1);
                if (iRet != 0) {
                    break;
                }
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            SEUtil.close();
            return iRet;
        } else if (mode == 0x11) {
            buf = new byte[16];
            tmpbuf = new byte[16];
            Arrays.fill(buf, (byte) 0);
            Arrays.fill(tmpbuf, (byte) 0);
            for (int i = 0; i < loop; i++) {
                System.arraycopy(tmpbuf, 0, buf, 0, 8);
                for (k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
                iRet = SEUtil.calcDes(3, KeyIdx, 8, buf, tmpbuf, 1);
                if (iRet != 0) {
                    break;
                }
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            SEUtil.close();
            return iRet;
        } else if (mode == 0x10) {
            Arrays.fill(buf, (byte) 0);
            // The fresh buf starts zeroed, so the XOR starts from zero as in the other modes.
            buf = new byte[8];
            for (int i = 0; i < loop; i++) {
                for (k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
            }
            ByteUtils.bcd2Asc(tmpbuf, buf, 16);
            tmpbuf[16] = 0;
            System.arraycopy(tmpbuf, 0, buf, 0, 8);
            iRet = SEUtil.calcDes(3, KeyIdx, 8, buf, Macbuf, 1);
            Log.printLog("1GetMac()->Urovo_PciDes():" + iRet);
            Log.printLogHex("Macbuf:", Macbuf, 8);
            // If the first encryption fails, its code is returned and MacOut is left untouched.
            if (iRet != 0) {
                SEUtil.close();
                return iRet;
            }
            Arrays.fill(buf, (byte) 0);
            System.arraycopy(Macbuf, 0, buf, 0, 8);
            for (k = 0; k < 8; k++) {
                buf[k] ^= tmpbuf[8 + k];
            }
            Arrays.fill(Macbuf, (byte) 0);
            iRet = SEUtil.calcDes(3, KeyIdx, 8, buf, Macbuf, 1);
            Log.printLog("2GetMac()->Urovo_PciDes():" + iRet);
            Log.printLogHex("Macbuf", Macbuf, 8);
            Arrays.fill(buf, (byte) 0);
            System.arraycopy(Macbuf, 0, buf, 0, 8);
            Arrays.fill(tmpbuf, (byte) 0);
            ByteUtils.bcd2Asc(tmpbuf, buf, 16);
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            SEUtil.close();
            return iRet;
        } else {
            // Any other mode returns -2.
            SEUtil.close();
            return -2;
        }
    }
 /**
  * Fills pan with '0' (0x30) and copies the 12 characters before the card number's last character
  * into pan[4..15]; with 16 characters, indices 3 to 14 are copied. Lengths outside 13 to 19
  * return -2031 and leave pan unchanged.
  */
 public static int extractPAN(byte[] carno, byte[] pan) {
        int len = carno.length;
        if (len < 13 || len > 19) {
            return -2031;
        }
        Arrays.fill(pan, (byte) 0x30);
        System.arraycopy(carno, len - 13, pan, 4, 12);
        return 0;
    }


}
