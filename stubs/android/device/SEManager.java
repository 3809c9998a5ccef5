/*
 * Stand-in for the terminal's secure element and PIN pad, devices this machine lacks. Keys are
 * kept in memory by key usage (0 SN key, 1 data key, 2 PIN key, 3 MAC key, 4 master key) and
 * index; work keys arrive encrypted under a master key and are kept decrypted. Ciphers are ECB:
 * algorithm 1 is DES (8-byte key) or 3DES (16 or 24), algorithm 3 is SM4. The PIN pad's keypad
 * is typePin: what is typed there is what getPinBlockEx reads.
 */
package android.device;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SEManager {
    public static final int ERR_NO_KEY = -1;
    public static final int ERR_DATA = -2;
    public static final int ERR_PIN_TIMEOUT = -3;
    public static final int ERR_PIN_LENGTH = -4;

    private static final Provider BC = new BouncyCastleProvider();
    private static final BlockingQueue<String> KEYPAD = new LinkedBlockingQueue<>();

    private final Map<String, byte[]> keys = new HashMap<>();

    /** The PIN pad's result: 0 and the encrypted PIN block, or an error code and null. */
    public interface PedInputListener {
        void onPinBlock(int result, byte[] pinBlock);
    }

    /** The cardholder types a PIN on the PIN pad's keypad. */
    public static void typePin(String pin) {
        KEYPAD.add(pin);
    }

    public void open() {
    }

    public void close() {
    }

    public synchronized int deleteKey(int usage, int index, byte[] response, byte[] reslen) {
        return keys.remove(usage + ":" + index) == null ? ERR_NO_KEY : 0;
    }

    public synchronized int clearKey(byte[] response, byte[] reslen) {
        keys.clear();
        return 0;
    }

    public int downloadKey(int usage, int index, int parentIndex, byte[] data, int len,
            byte[] response, byte[] reslen) {
        return downloadKeyEx(usage, index, 4, parentIndex, 1, data, len, 0, null, 0, response, reslen);
    }

    // A master key (usage 4) and usage 0 are kept as given; other keys are decrypted under the
    // parent key. The check value is left to the caller.
    public synchronized int downloadKeyEx(int usage, int index, int parentUsage, int parentIndex,
            int algorithm, byte[] data, int len, int checkMode, byte[] checkValue, int checkLen,
            byte[] response, byte[] reslen) {
        byte[] key;
        if (usage == 4 || usage == 0) {
            key = Arrays.copyOf(data, len);
        } else {
            byte[] parent = keys.get(parentUsage + ":" + parentIndex);
            if (parent == null) {
                return ERR_NO_KEY;
            }
            key = crypt(Cipher.DECRYPT_MODE, algorithm, parent, data, len);
            if (key == null) {
                return ERR_DATA;
            }
        }
        keys.put(usage + ":" + index, key);
        return 0;
    }

    public int encryptData(int usage, int index, int algorithm, byte[] iv, int ivLen, int mode,
            byte[] in, int inLen, byte[] out, byte[] reslen) {
        return cipher(Cipher.ENCRYPT_MODE, usage, index, algorithm, in, inLen, out, reslen);
    }

    public int decryptData(int usage, int index, int algorithm, byte[] iv, int ivLen, int mode,
            byte[] in, int inLen, byte[] out, byte[] reslen) {
        return cipher(Cipher.DECRYPT_MODE, usage, index, algorithm, in, inLen, out, reslen);
    }

    /**
     * Waits on its own thread for the PIN typed on the keypad (timeout in seconds), checks its
     * length against acceptLength ("4,5,6"), forms the ISO 9564 format-0 block with the PAN and
     * hands it to the listener encrypted under the key at usage and index.
     */
    public int getPinBlockEx(int usage, int index, byte[] pan, int panLen, String prompt,
            long timeout, String acceptLength, PedInputListener listener) {
        String account = new String(pan, 0, panLen);
        new Thread(() -> {
            String pin = null;
            try {
                pin = KEYPAD.poll(timeout, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (pin == null) {
                listener.onPinBlock(ERR_PIN_TIMEOUT, null);
                return;
            }
            if (!Arrays.asList(acceptLength.split(",")).contains(String.valueOf(pin.length()))) {
                listener.onPinBlock(ERR_PIN_LENGTH, null);
                return;
            }
            // 0, the PIN's length, the PIN, F padding; XORed with 0000 and the 12 digits of the
            // PAN left of its check digit
            byte[] block = HexFormat.of().parseHex(("0" + Integer.toHexString(pin.length()) + pin
                    + "FFFFFFFFFFFFFF").substring(0, 16));
            byte[] panBlock = HexFormat.of().parseHex("0000"
                    + account.substring(account.length() - 13, account.length() - 1));
            for (int i = 0; i < 8; i++) {
                block[i] ^= panBlock[i];
            }
            byte[] out = new byte[8];
            int ret = encryptData(usage, index, 1, null, 0, 0, block, 8, out, new byte[1]);
            listener.onPinBlock(ret, ret == 0 ? out : null);
        }).start();
        return 0;
    }

    private int cipher(int mode, int usage, int index, int algorithm, byte[] in, int inLen,
            byte[] out, byte[] reslen) {
        byte[] key;
        synchronized (this) {
            key = keys.get(usage + ":" + index);
        }
        if (key == null) {
            return ERR_NO_KEY;
        }
        byte[] result = crypt(mode, algorithm, key, in, inLen);
        if (result == null) {
            return ERR_DATA;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        reslen[0] = (byte) result.length;
        return 0;
    }

    // ECB over len bytes, null for a key or length the cipher refuses
    private static byte[] crypt(int mode, int algorithm, byte[] key, byte[] data, int len) {
        String name = algorithm == 3 ? "SM4" : key.length == 8 ? "DES" : "DESede";
        try {
            Cipher cipher = Cipher.getInstance(name + "/ECB/NoPadding", BC);
            cipher.init(mode, new SecretKeySpec(key, name));
            return cipher.doFinal(data, 0, len);
        } catch (Exception e) {
            return null;
        }
    }
}
