/*
 * Walks one POS flow in order and prints each result instead of asserting it. SEUtil loads the
 * master key at index 1, then sign-on writes the PIN, MAC and data keys at indexes 2, 3 and 4. The
 * PIN pad and the MAC later use indexes 2 and 3, so the keys must be loaded first. BankCardManager
 * posts the swipe to the handler, the PIN pad returns its block through a callback, and encryptMac
 * covers a message built from the card number.
 */
package com.lib.example;

import android.content.Context;
import android.device.SEManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jniexport.UROPElibJni;
import com.jniexport.UROPElibJni.Card;
import com.lib.card.BankCardManager;
import com.lib.card.TransInfo;
import com.lib.utils.ByteUtils;
import com.lib.utils.EncryptionUtil;
import com.lib.utils.PinPadUtil;
import com.lib.utils.SEUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library as a POS app uses it, on the stand-ins in stubs/: sign on, read a swiped card,
 * take the PIN on the PIN pad, MAC a message. Not a test: run it with
 * mvn -q test -Dtest=PosExample
 */
@RunWith(RobolectricTestRunner.class)
public class PosExample {
    private static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
    // the host's sign-on reply: PIN key, MAC key and data key under the master key, each with
    // its check value
    private static final String FIELD_62 = "41B1F3D154C3079AFF42DE6476A95E24F11357B0"
            + "312F9C9FF71991DC00000000000000007F46A44B"
            + "2A132955BF5674B8702B7B79B8DE21999EB32690";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // sign-on: the master key, then the work keys of field 62
        SEUtil.init();
        byte[] masterKey = new byte[16];
        // 32 hex characters pack into the 16 bytes that writeMKey is told to expect.
        ByteUtils.asc2Bcd(masterKey, MASTER_KEY.getBytes(), 32);
        System.out.println("master key loaded: " + SEUtil.writeMKey(1, 16, masterKey));
        // After the context come the master index 1 and the target indexes 2, 3 and 4, as in
        // SecureElementTest; 0 means the keys loaded.
        System.out.println("sign-on: " + SEUtil.LogonDivKey(FIELD_62.getBytes(), context, 1, 2, 3, 4, 10, 1));

        // read a swiped card; the reader's results come to this handler
        BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        HandlerThread pos = new HandlerThread("POS");
        pos.start();
        Handler handler = new Handler(pos.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied, because the Looper recycles the Message after handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        TransInfo trans = new TransInfo();
        // 0x100 reads swipes only, and timeOut is in seconds.
        trans.cardType = 0x100;
        trans.timeOut = 60;
        BankCardManager reader = BankCardManager.getInstance();
        reader.init(handler, context, trans);

        Card card = new Card(Card.SWIPED);
        card.track2 = "6222021234567890123=25122011234567890";
        UROPElibJni.card = card; // the cardholder swipes
        // The swipe's message carries a JSONObject with cardNo, validTime and seviceCode.
        Message read = messages.poll(10, TimeUnit.SECONDS);
        JSONObject json = (JSONObject) read.obj;
        System.out.println("card read, message " + read.what + ": card " + json.getString("cardNo")
                + ", valid to " + json.getString("validTime") + ", service code " + json.getString("seviceCode"));

        // the PIN, typed on the PIN pad, comes back as an encrypted PIN block
        PinPadUtil pinPad = new PinPadUtil();
        pinPad.init(handler, context);
        BlockingQueue<String> pinBlock = new LinkedBlockingQueue<>();
        SEManager.typePin("123456"); // the cardholder types the PIN
        // Key index 2 is the PIN key from sign-on.
        pinPad.startInputPwd(json.getString("cardNo"), 2, 0, 60, "4,5,6", "", false,
                (result, block) -> pinBlock.add(result == 0 ? ByteUtils.bytes2HexString(block) : "error " + result));
        System.out.println("PIN block: " + pinBlock.poll(10, TimeUnit.SECONDS));

        // the MAC of the message to the host
        byte[] message = ("0200" + json.getString("cardNo") + "000000010000").getBytes();
        byte[] mac = new byte[8];
        // Key index 3 is the MAC key from sign-on; mode 0x10 fills mac with 8 ASCII hex
        // characters, so it is printed with new String.
        EncryptionUtil.encryptMac((byte) 3, (short) message.length, message, mac, (byte) 0x10, context);
        System.out.println("MAC: " + new String(mac));

        // Stops reading first, then releases the PIN pad and the POS thread.
        reader.fini();
        pinPad.close();
        pos.quit();
    }
}
