/*
 * Checks SEUtil, EncryptionUtil, PinPadUtil and PdaHelper_Beer against values computed here with
 * the JDK's DES and DESede and BouncyCastle's SM4. setUp clears all keys and writes the plain
 * master key MK at index 1, and each test then loads its own work keys under it. seEncrypt reads a
 * slot back by encrypting eight zero bytes, and comparing that with des(key, ZEROS) shows which
 * key sits at which usage and index. In these tests usage 4 reaches master keys, 2 the PIN key, 3
 * the MAC key, 1 the data key and 0 the writeSNKey key.
 */
package com.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.device.MaxqManager;
import android.device.SEManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Keys, ciphers, MACs and PIN blocks on the secure element; expected values come from javax.crypto. */
@RunWith(RobolectricTestRunner.class)
public class SecureElementTest {
    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PIK = hex("1A2B3C4D5E6F70818192A3B4C5D6E7F8");
    private static final byte[] MAK = hex("2B2B3C3C4D4D5E5E");
    private static final byte[] TDK = hex("3C4D5E6F708192A3B4C5D6E7F8091A2B");
    private static final byte[] ZEROS = new byte[8];
    /**
     * 37 bytes, a multiple of neither 8 nor 16, so every MAC below must handle a short last block.
     */
    private static final byte[] MESSAGE = "0200 6222021234567890123 000000010000".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SEUtil.init();
        // Clearing before writing MK means no key from an earlier test can answer in this one.
        SEUtil.clearKey();
        assertEquals(0, SEUtil.writeMKey(1, 16, MK));
    }

    @Test
    public void clearKeyWipesTheLoadedKeys() {
        // writeSNKey stores MAK as given, not under MK, because the slot encrypts exactly like
        // des(MAK, ...).
        assertEquals(0, SEUtil.writeSNKey(1, 8, MAK));
        assertArrayEquals(des(MAK, ZEROS), seEncrypt(0, 1));
        assertEquals(0, SEUtil.clearKey());
        // Both the SN key and the master key at usage 4, index 1 are gone.
        assertEquals(SEManager.ERR_NO_KEY, SEUtil.calcDes(0, 1, 8, ZEROS, new byte[8], 1));
        assertEquals(SEManager.ERR_NO_KEY, SEUtil.calcDes(4, 1, 8, ZEROS, new byte[8], 1));
    }

    @Test
    public void signOnLoadsPinMacAndDataKeysFromField62() throws Exception {
        // Three 20-byte entries, each an MK-encrypted key followed by a 4-byte check value; the
        // 8-byte MAK is followed by 8 zero bytes to fill its 16.
        byte[] f62 = concat(des(MK, PIK), kcv(PIK), des(MK, MAK), new byte[8], kcv(MAK),
                des(MK, TDK), kcv(TDK));
        // Sent as uppercase hex text, 120 characters.
        String datas = HexFormat.of().withUpperCase().formatHex(f62);

        // With the master key at index 1, the PIN, MAC and data keys end up at indexes 2, 3 and 4,
        // as the checks below show.
        assertEquals(0, SEUtil.LogonDivKey(datas.getBytes(), context, 1, 2, 3, 4, 10, 1));
        assertArrayEquals(des(PIK, ZEROS), seEncrypt(2, 2));
        assertArrayEquals(des(MAK, ZEROS), seEncrypt(3, 3));
        assertArrayEquals(des(TDK, ZEROS), seEncrypt(1, 4));

        // a PIN key whose check value does not match: 1001, the loaded PIN key stays
        byte[] otherPik = hex("00112233445566778899AABBCCDDEEFF");
        System.arraycopy(des(MK, otherPik), 0, f62, 0, 16);
        // Only the encrypted PIN key changes, and its check value is still PIK's.
        datas = HexFormat.of().formatHex(f62);
        assertEquals(1001, SEUtil.LogonDivKey(datas.getBytes(), context, 1, 2, 3, 4, 10, 1));
        // The failed sign-on leaves PIK at index 2.
        assertArrayEquals(des(PIK, ZEROS), seEncrypt(2, 2));
    }

    @Test
    public void writeWorkKeyChecksFourBytesInMode1AndTwoInMode2() {
        byte[] halfRight = kcv(PIK);
        // Flips the fourth check byte, so the first two bytes still match.
        halfRight[3] ^= 1;
        // Usage 2, index 2, a 16-byte key encrypted under the master key at index 1, the check
        // value, then the check mode.
        assertEquals(1001, SEUtil.writeWorkKey(2, 2, 16, des(MK, PIK), 1, halfRight, 1, 10));
        // Mode 1 rejects the key and loads nothing at index 2.
        assertEquals(SEManager.ERR_NO_KEY, SEUtil.calcDes(2, 2, 8, ZEROS, new byte[8], 1));

        assertEquals(0, SEUtil.writeWorkKey(2, 2, 16, des(MK, PIK), 1, halfRight, 2, 10));
        assertArrayEquals(des(PIK, ZEROS), seEncrypt(2, 2));
    }

    @Test
    public void masterKeyByKekIsDecryptedBeforeItIsStored() {
        byte[] kek = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        // The KEK-encrypted MK is stored decrypted at index 6, where usage 4 finds it.
        assertEquals(0, SEUtil.writeMasterKeyByKEK(6, 16, kek, 16, des(kek, MK)));
        assertArrayEquals(des(MK, ZEROS), seEncrypt(4, 6));

        assertEquals(-2, SEUtil.writeMasterKeyByKEK(6, 16, kek, 12, new byte[12]));
    }

    @Test
    public void sm4WorkKeyAndMac() throws Exception {
        byte[] smMaster = hex("00112233445566778899AABBCCDDEEFF");
        byte[] smMac = hex("FEDCBA98765432100123456789ABCDEF");
        // The SM4 master key at index 5, which writeWorkKey_SM refers to below.
        SEUtil.writeMKey(5, 16, smMaster);
        // The SM4 check value is the first 4 bytes of SM4 over 16 zero bytes under the MAC key.
        byte[] check = Arrays.copyOf(sm4(smMac, new byte[16]), 4);

        // A wrong first byte gives 1001; once restored, the key loads at usage 3, index 6.
        check[0] ^= 1;
        assertEquals(1001, SEUtil.writeWorkKey_SM(3, 6, 16, sm4(smMaster, smMac), 5, check, 1, 10));
        check[0] ^= 1;
        assertEquals(0, SEUtil.writeWorkKey_SM(3, 6, 16, sm4(smMaster, smMac), 5, check, 1, 10));

        byte[] mac = new byte[8];
        assertEquals(0, SEUtil.calcMac_SM(3, 6, MESSAGE.length, MESSAGE, mac, 0));
        // XOR of the 16-byte blocks as 32 hex characters; SM4 of the first 16, XOR the last 16,
        // SM4 again; the first 8 hex characters of that
        byte[] ascii = upperHex(xorBlocks(MESSAGE, 16)).getBytes();
        byte[] first = sm4(smMac, Arrays.copyOf(ascii, 16));
        byte[] second = sm4(smMac, xor(first, Arrays.copyOfRange(ascii, 16, 32)));
        assertEquals(upperHex(second).substring(0, 8), new String(mac));
    }

    @Test
    public void macKeyFor919IsStoredAsTwoHalves() {
        byte[] mac16 = hex("4A5B6C7D8E9FA0B1C2D3E4F506172839");
        // Only 3 check bytes here, taken from the 3DES encryption of zeros under the whole 16-byte
        // key.
        byte[] check = Arrays.copyOf(des(mac16, ZEROS), 3);
        // The last two arguments are the indexes for the left and right 8-byte halves, and each
        // half then works as a single-DES key.
        assertEquals(0, SEUtil.writeWorkKeyFor919(3, 16, des(MK, mac16), 1, check, 1, 10, 7, 8));
        assertArrayEquals(des(Arrays.copyOf(mac16, 8), ZEROS), seEncrypt(3, 7));
        assertArrayEquals(des(Arrays.copyOfRange(mac16, 8, 16), ZEROS), seEncrypt(3, 8));

        check[2] ^= 1;
        // A check mismatch gives -1 here, where the other work-key writers give 1001.
        assertEquals(-1, SEUtil.writeWorkKeyFor919(3, 16, des(MK, mac16), 1, check, 1, 10, 11, 12));
    }

    @Test
    public void calcDesEncryptsAndDecryptsWithDesAndSm4() throws Exception {
        // The data key goes to usage 1, index 4, decrypted with the master key at index 1.
        SEUtil.writeKey(1, 4, 1, des(MK, TDK), 16);
        byte[] data = hex("00112233445566778899AABBCCDDEEFF");
        byte[] out = new byte[16];
        byte[] back = new byte[16];
        // A sixth argument of 1 encrypts; ECB treats the 16 bytes as two independent blocks.
        assertEquals(0, SEUtil.calcDes(1, 4, 16, data, out, 1));
        assertArrayEquals(des(TDK, data), out);
        // The seven-argument form with 0, 0 decrypts with DES and brings the data back.
        assertEquals(0, SEUtil.calcDes(1, 4, 16, out, back, 0, 0));
        assertArrayEquals(data, back);

        byte[] smMaster = hex("0123456789ABCDEF0123456789ABCDEF");
        SEUtil.writeMKey(5, 16, smMaster);
        // With a last argument of 1, the SM4 master key at index 5 encrypts with SM4.
        assertEquals(0, SEUtil.calcDes(4, 5, 16, data, out, 1, 1));
        assertArrayEquals(sm4(smMaster, data), out);

        SEUtil.writeKey(2, 2, 1, des(MK, PIK), 16);
        byte[] block = new byte[8];
        // Urovo_PciGetPin encrypts the first 8 bytes of data with the PIN key at index 2.
        assertEquals(0, SEUtil.Urovo_PciGetPin(2, 8, data, block, (byte) 0));
        assertArrayEquals(des(PIK, Arrays.copyOf(data, 8)), block);
    }

    @Test
    public void calcMacInEachMode() {
        // The MAC slot is loaded with PIK's value here, so the expected values use PIK.
        SEUtil.writeKey(3, 3, 1, des(MK, PIK), 16);
        byte[] mac = new byte[8];
        // Mode 0 XORs the 8-byte blocks and runs one 3DES; modes 1 and 17 give the same CBC MAC,
        // 16 gives 8 ASCII hex characters and 2 is rejected with -2.
        assertEquals(0, SEUtil.calcMac(3, MESSAGE.length, MESSAGE, mac, 0));
        assertArrayEquals(des(PIK, xorBlocks(MESSAGE, 8)), mac);
        assertEquals(0, SEUtil.calcMac(3, MESSAGE.length, MESSAGE, mac, 1));
        assertArrayEquals(cbcMac(PIK, MESSAGE), mac);
        assertEquals(0, SEUtil.calcMac(3, MESSAGE.length, MESSAGE, mac, 17));
        assertArrayEquals(cbcMac(PIK, MESSAGE), mac);
        assertEquals(0, SEUtil.calcMac(3, MESSAGE.length, MESSAGE, mac, 16));
        assertEquals(cupMac(PIK, MESSAGE), new String(mac));
        assertEquals(-2, SEUtil.calcMac(3, MESSAGE.length, MESSAGE, mac, 2));
    }

    @Test
    public void encryptMacInEachMode() throws Exception {
        SEUtil.writeKey(3, 3, 1, des(MK, PIK), 16);
        short len = (short) MESSAGE.length;
        byte[] mac = new byte[8];
        // encryptMac takes the calcMac modes written in hex, where 0x11 is 17 and 0x10 is 16, and
        // gives the same results.
        assertEquals(0, EncryptionUtil.encryptMac((byte) 3, len, MESSAGE, mac, (byte) 0x00, context));
        assertArrayEquals(des(PIK, xorBlocks(MESSAGE, 8)), mac);
        assertEquals(0, EncryptionUtil.encryptMac((byte) 3, len, MESSAGE, mac, (byte) 0x01, context));
        assertArrayEquals(cbcMac(PIK, MESSAGE), mac);
        assertEquals(0, EncryptionUtil.encryptMac((byte) 3, len, MESSAGE, mac, (byte) 0x11, context));
        assertArrayEquals(cbcMac(PIK, MESSAGE), mac);
        assertEquals(0, EncryptionUtil.encryptMac((byte) 3, len, MESSAGE, mac, (byte) 0x10, context));
        assertEquals(cupMac(PIK, MESSAGE), new String(mac));
        assertEquals(-2, EncryptionUtil.encryptMac((byte) 3, len, MESSAGE, mac, (byte) 0x02, context));
        // no key at index 9: the secure element's error, in every mode
        for (byte mode : new byte[] {0x00, 0x01, 0x11, 0x10}) {
            assertEquals(SEManager.ERR_NO_KEY, EncryptionUtil.encryptMac((byte) 9, len, MESSAGE, mac, mode, context));
        }
    }

    @Test
    public void encryptPinGivesTheIsoFormat0Block() throws Exception {
        SEUtil.writeKey(2, 2, 1, des(MK, PIK), 16);
        // PIN 1234 with PAN 5432101234567891: 041234FFFFFFFFFF XOR 0000210123456789
        String block = EncryptionUtil.encryptPin("1234", "5432101234567891", context, 2);
        assertEquals(upperHex(des(PIK, hex("041215FEDCBA9876"))), block);
        // a card number of under 13 digits gives no block
        assertNull(EncryptionUtil.encryptPin("1234", "123456789012", context, 2));
    }

    @Test
    public void encryptTackEncryptsTheEightBytesBeforeTheLastTwoCharacters() throws Exception {
        SEUtil.writeKey(1, 4, 1, des(MK, TDK), 16);
        String track2 = "6222021234567890=25122011234567";
        String[] out = new String[1];
        assertEquals(0, EncryptionUtil.encryptTack(4, track2, out, 2, context));
        // odd length: a 0 is added; the 16 characters before the last two, '=' packed as D
        String encrypted = upperHex(des(TDK, hex(track2.substring(14, 30).replace('=', 'D'))));
        assertEquals(track2.substring(0, 14) + encrypted + "70", out[0]);

        // 16 characters leave only 14 before the last two, fewer than the 16 to encrypt, so the
        // result is -1.
        assertEquals(-1, EncryptionUtil.encryptTack(4, "62220212345=2512", out, 2, context));
    }

    @Test
    public void pinPadGivesTheSameBlockAsEncryptPin() throws Exception {
        SEUtil.writeKey(2, 2, 1, des(MK, PIK), 16);
        String cardNo = "6222021234567890123";
        BlockingQueue<String> blocks = new ArrayBlockingQueue<>(1);
        PinPadUtil pinPad = new PinPadUtil();
        // init accepts a null handler, and the block arrives through the callback instead.
        assertTrue(pinPad.init(null, context));

        SEManager.typePin("123456");
        assertTrue(pinPad.startInputPwd(cardNo, 2, 0, 5, "4,5,6", "", false,
                (result, pinBlock) -> blocks.add(result + ":" + upperHex(pinBlock))));
        // The PIN pad's block must equal encryptPin for the same PIN, card number and key index 2.
        assertEquals("0:" + EncryptionUtil.encryptPin("123456", cardNo, context, 2),
                blocks.poll(5, TimeUnit.SECONDS));

        // startInputPwd refuses at once for a null card number or a fourth argument of 0.
        assertFalse(pinPad.startInputPwd(null, 2, 0, 5, "4,5,6", "", false, (r, b) -> { }));
        assertFalse(pinPad.startInputPwd(cardNo, 2, 0, 0, "4,5,6", "", false, (r, b) -> { }));
        pinPad.close();
    }

    @Test
    public void lightsTurnOnAndAllGoOff() {
        // setLight with YELLOW drives LED 2 and cardLight with BLUE drives LED 3;
        // LEDLightConstrants_All with false turns both off.
        PdaHelper_Beer.setLight(PdaHelper_Beer.LEDLightConstrants_YELLOW, true);
        PdaHelper_Beer.getinstance().cardLight(PdaHelper_Beer.LEDLightConstrants_BLUE);
        assertEquals(1, MaxqManager.getIndicatorLED(2));
        assertEquals(1, MaxqManager.getIndicatorLED(3));
        PdaHelper_Beer.setLight(PdaHelper_Beer.LEDLightConstrants_All, false);
        assertEquals(0, MaxqManager.getIndicatorLED(2));
        assertEquals(0, MaxqManager.getIndicatorLED(3));
    }

    private static byte[] seEncrypt(int usage, int index) {
        // The call must return 0, so an empty slot fails the test here rather than returning
        // zeros.
        byte[] out = new byte[8];
        assertEquals(0, SEUtil.calcDes(usage, index, 8, ZEROS, out, 1));
        return out;
    }

    private static byte[] kcv(byte[] key) {
        // The check value is the first 4 bytes of the key's encryption of zeros.
        return Arrays.copyOf(des(key, ZEROS), 4);
    }

    // DES for an 8-byte key, 3DES (K1 K2 K1) for 16, ECB, with the JDK's own provider
    private static byte[] des(byte[] key, byte[] data) {
        try {
            boolean single = key.length == 8;
            byte[] k = single ? key : concat(key, Arrays.copyOf(key, 8));
            Cipher cipher = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, single ? "DES" : "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Wraps the checked JCA exceptions so callers need not declare them.
            throw new AssertionError(e);
        }
    }

    private static byte[] sm4(byte[] key, byte[] data) throws Exception {
        // A BouncyCastle provider instance is passed in, because the JDK's own providers have no
        // SM4.
        Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(data);
    }

    private static byte[] cbcMac(byte[] key, byte[] data) {
        // Uses a zero IV, and copyOfRange pads the last short block with zeros, so 37 bytes make 5
        // blocks.
        byte[] chain = new byte[8];
        for (int i = 0; i < data.length; i += 8) {
            chain = des(key, xor(chain, Arrays.copyOfRange(data, i, i + 8)));
        }
        return chain;
    }

    // the UnionPay ECB MAC: XOR of the blocks as 16 hex characters, DES of the first 8, XOR the
    // last 8, DES again; the first 8 hex characters of that
    private static String cupMac(byte[] key, byte[] data) {
        byte[] ascii = upperHex(xorBlocks(data, 8)).getBytes();
        byte[] first = des(key, Arrays.copyOf(ascii, 8));
        return upperHex(des(key, xor(first, Arrays.copyOfRange(ascii, 8, 16)))).substring(0, 8);
    }

    private static byte[] xorBlocks(byte[] data, int size) {
        byte[] out = new byte[size];
        // XORs into a zero-filled array, so a short final block acts as if padded with zeros.
        for (int i = 0; i < data.length; i++) {
            out[i % size] ^= data[i];
        }
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        // Clones a, so neither input changes, and the result has a's length.
        byte[] out = a.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= b[i];
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + p.length);
            System.arraycopy(p, 0, out, at, p.length);
        }
        return out;
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static String upperHex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }
}
