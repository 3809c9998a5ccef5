/*
 * Checks two features that only BankCardManager has: isICCard, which judges a track 2 string by
 * its service code, and finiPiccAndMSG, after which only an inserted card is reported. Reader
 * messages arrive on a HandlerThread, and only msg.what is kept, so no copy of the Message is
 * needed.
 */
package com.lib.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jniexport.UROPElibJni;
import com.jniexport.UROPElibJni.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What only BankCardManager offers. */
@RunWith(RobolectricTestRunner.class)
public class BankCardManagerTest {
    private final BankCardManager manager = BankCardManager.getInstance();

    @Test
    public void isICCardReadsTheServiceCode() {
        // As these asserts show, the service code is the three digits that follow the four after
        // '='. A first digit of 2 or 6 counts as chip and 1 does not, and a string without '='
        // gives false.
        assertTrue(manager.isICCard("6222021234567890123=2512201123"));
        assertTrue(manager.isICCard("6222021234567890123=2512601123"));
        assertFalse(manager.isICCard("6222021234567890123=2512101123"));
        assertFalse(manager.isICCard("6222021234567890123"));
        assertFalse(manager.isICCard(""));
    }

    @Test
    public void finiPiccAndMSGLeavesOnlyTheChipReader() throws Exception {
        BlockingQueue<Integer> messages = new LinkedBlockingQueue<>();
        HandlerThread pos = new HandlerThread("POS");
        pos.start();
        Handler handler = new Handler(pos.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        TransInfo t = new TransInfo();
        // 0x700 is 0x100 | 0x200 | 0x400, so all three readers start, and the swipe below would be
        // reported if finiPiccAndMSG left swiping on.
        t.cardType = 0x700;
        manager.init(handler, RuntimeEnvironment.getApplication(), t);
        manager.finiPiccAndMSG();

        Card swipe = new Card(Card.SWIPED);
        swipe.track2 = "6222021234567890123=2512101";
        UROPElibJni.card = swipe;
        // Leaves the swipe in place long enough for it to be seen before the card is swapped for
        // an inserted one.
        Thread.sleep(300);
        UROPElibJni.card = new Card(Card.INSERTED);
        // The first message must be 512, the insertion; a message from the swipe would have
        // arrived first and failed this check.
        assertEquals(Integer.valueOf(512), messages.poll(5, TimeUnit.SECONDS));

        manager.fini();
        UROPElibJni.card = null;
        pos.quit();
    }
}
