/*
 * Runs every test twice, once through BankCardManager and once through BankCardHelper, and the
 * private helpers pick the reader by the manager flag. Setting UROPElibJni.card presents a card,
 * and the reader posts its results to a Handler on the POS thread. Those messages are queued here,
 * and await takes them in order. A chip read runs present, then waits for 514, then calls
 * continueKernelTrade and endKernelTrade. setUp and tearDown clear the card and call fini, so no
 * read carries into the next test.
 */
package com.lib.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.device.MaxqManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jniexport.UROPElibJni;
import com.jniexport.UROPElibJni.Card;
import com.lib.utils.PdaHelper_Beer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Card reading through BankCardManager and BankCardHelper, as a POS app calls them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CardReadingTest {
    private static final String TRACK2 = "6222021234567890123=25122011234567890";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> readers() {
        return Arrays.asList(new Object[][] {{"BankCardManager"}, {"BankCardHelper"}});
    }

    private final boolean manager;
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private HandlerThread pos;
    private Handler handler;

    public CardReadingTest(String reader) {
        // True runs the BankCardManager calls and false the BankCardHelper ones; some assertions
        // hold for only one of them.
        manager = reader.equals("BankCardManager");
    }

    @Before
    public void setUp() {
        UROPElibJni.card = null;
        pos = new HandlerThread("POS");
        pos.start();
        handler = new Handler(pos.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles a Message once handleMessage returns, so a copy is queued to
                // keep what and obj for the test thread.
                messages.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() throws InterruptedException {
        // Ends any read the test left open, then removes the card so the next setUp starts with
        // none.
        fini();
        UROPElibJni.card = null;
        pos.quit();
    }

    @Test
    public void swipeGives256WithTheTracks() throws Exception {
        Card card = new Card(Card.SWIPED);
        card.track1 = "B6222021234567890123^ZHANG/SAN^2512201";
        card.track2 = TRACK2;
        card.track3 = "996222021234567890123=1561560000000000000";
        // Turns every light off first, so the LED check below sees only what this read did.
        PdaHelper_Beer.setLight(PdaHelper_Beer.LEDLightConstrants_All, false);
        UROPElibJni.card = card;
        init(0x100, 0);

        // cardNo, validTime and seviceCode are cut from track 2: the digits before '=', then the
        // next four characters, then the next three (201).
        JSONObject json = (JSONObject) await(256).obj;
        assertEquals("6222021234567890123", json.getString("cardNo"));
        assertEquals("2512", json.getString("validTime"));
        assertEquals("201", json.getString("seviceCode"));
        assertEquals(card.track1, json.getString("track1"));
        assertEquals(TRACK2, json.getString("track2"));
        assertEquals(card.track3, json.getString("track3"));
        if (manager) {
            // the card light: yellow, LED 2
            assertEquals(1, MaxqManager.getIndicatorLED(2));
        }
    }

    @Test
    public void chipCardFromInsertionToTheIssuersReply() throws Exception {
        Card card = chipCard(Card.INSERTED);
        card.cvmResult = 50;
        card.riskResult = 204;
        // Tag 57 on chipCard holds the same track with D for '=' and a trailing F, and the read
        // turns it back into TRACK2.
        JSONObject read = readChip(card);
        assertEquals("6222021234567890123", read.getString("cardNo"));
        assertEquals(TRACK2, read.getString("track2"));
        assertEquals("2512", read.getString("validTime"));

        TransInfo t = trans(0x200, 0);
        t.hasPwd = true;
        JSONObject online = continueKernelTrade(t);
        assertTrue(online.getBoolean("success"));
        // cardSeqNo is tag 5F34's 01 written with three digits, and balance is chipCard's tag
        // 9F79.
        assertEquals("001", online.getString("cardSeqNo"));
        assertEquals(TRACK2, online.getString("track2"));
        assertEquals("000000010000", online.getString("balance"));
        String f55 = online.getString("field55");
        // Field 55 is hex TLV: tag 9F26, length 08, then the value set on chipCard.
        assertTrue(f55, f55.startsWith("9F26081122334455667788"));
        // 9F02 carries the amount "12345" from trans() as six BCD bytes, 000000012345.
        assertTrue(f55, f55.contains("9F3403420300") && f55.contains("9F0206000000012345"));
        if (!manager) {
            // the terminal's parameters, set before the kernel starts
            assertTrue(f55, f55.contains("9F1A020156") && f55.contains("5F2A020156"));
        }

        // respField39 and respField38 hold ASCII text, while respField55 holds raw TLV bytes
        // rather than hex text.
        t.respField39 = "00".getBytes();
        t.respField38 = "123456".getBytes();
        t.respField55 = hex("910A11223344556677883030" + "720E9F18040000000186058424000000");
        JSONObject end = endKernelTrade(t);
        // The two readers report success differently: BankCardManager gives "1" or "0", and
        // BankCardHelper gives "true" or "false".
        assertEquals(manager ? "1" : "true", end.getString("success"));
        assertEquals("DF3105" + "2000000001", end.getString("retField55"));

        // Only the response code changes; 38 and 55 stay from the approved reply, so a code other
        // than "00" alone makes the trade fail with an empty retField55.
        t.respField39 = "05".getBytes();
        end = endKernelTrade(t);
        assertEquals(manager ? "0" : "false", end.getString("success"));
        assertEquals("", end.getString("retField55"));
    }

    @Test
    public void offlinePinIsCheckedByTheCard() throws Exception {
        Card card = chipCard(Card.INSERTED);
        card.cvmResult = 51;
        card.riskResult = 204;
        card.offlinePin = "1234";
        JSONObject read = readChip(card);
        // pwdCount 3 falls to pinTries 2 after one wrong PIN below, and drivePinpad repeats
        // cvmResult 51.
        assertEquals("3", read.getString("pwdCount"));
        assertEquals("51", read.getString("drivePinpad"));

        TransInfo t = trans(0x200, 0);
        t.pwd = "9999";
        JSONObject result = continueKernelTrade(t);
        assertEquals(2, card.pinTries);
        if (manager) {
            // 0x63C2 is compared as its decimal string, "25538"; after the failed offline PIN,
            // BankCardManager returns no field55.
            assertEquals(String.valueOf(0x63C2), result.getString("checkPasswordRet"));
            assertFalse(result.has("field55"));
        }
    }

    @Test
    public void certificateVerificationGivesTheCertificate() throws Exception {
        // Tag 9F61 holds the number's ASCII bytes as hex, and the read returns them as text; 9F62
        // comes back as certificateType.
        Card card = chipCard(Card.INSERTED).tag(0x9F62, "00")
                .tag(0x9F61, HexFormat.of().formatHex("110101199001011234".getBytes()));
        card.cvmResult = 49;
        JSONObject read = readChip(card);
        assertEquals("00", read.getString("certificateType"));
        assertEquals("110101199001011234", read.getString("certificateNo"));
        assertEquals("49", read.getString("drivePinpad"));
    }

    @Test
    public void readErrorsComeAsMessages() throws Exception {
        // Each step below expects one error message: 749 when the card is gone before
        // startKernelTrade, 742 for a card whose cvmResult is -1, and 737 for an application index
        // past the end of the list.
        UROPElibJni.card = chipCard(Card.INSERTED);
        init(0x200, 0);
        await(512);
        UROPElibJni.card = null;
        // startKernelTrade returns false here, and the reason still arrives as a message.
        assertFalse(startKernelTrade(trans(0x200, 0)));
        await(749);
        fini();

        Card card = chipCard(Card.INSERTED);
        card.cvmResult = -1;
        present(card, 0);
        await(742);
        fini();

        // The same card still has cvmResult -1, but with two applications the read first stops at
        // the choice, 745.
        card.apps = new String[] {"DEBIT", "CREDIT"};
        present(card, 0);
        await(745);
        // Index 5 lies past the two applications.
        selectApp(5);
        await(737);
    }

    @Test
    public void severalApplicationsWaitForTheChoice() throws Exception {
        Card card = chipCard(Card.INSERTED);
        card.apps = new String[] {"DEBIT", "CREDIT"};
        present(card, 0);
        Object list = await(745).obj;
        // The readers pass the list as byte[] or as String; either way the labels come separated
        // by newlines, in card order.
        assertTrue(new String(list instanceof byte[] ? (byte[]) list : ((String) list).getBytes())
                .startsWith("DEBIT\nCREDIT"));
        selectApp(1);
        // After the choice the read continues to 514, and the kernel then holds the chosen
        // application's tags, which both runs read through the static BankCardManager.GetTlv.
        await(514);
        // the application label of the selected application
        assertEquals(HexFormat.of().withUpperCase().formatHex("CREDIT".getBytes()),
                BankCardManager.GetTlv(0x50));
        fini();

        // the next card, with one application, is read from its first
        readChip(chipCard(Card.INSERTED));
    }

    @Test
    public void contactlessOnlineGives1029WithField55AndBalance() throws Exception {
        // On this contactless online path, the 9F5D value comes back as balance, not chipCard's
        // 9F79.
        Card card = chipCard(Card.TAPPED).tag(0x9F5D, "000000005000");
        card.qpbocResult = 204;
        present(card, 0x00);

        // The message carries a JSONObject in obj, as 256, 514, 1027 and 1028 do.
        JSONObject json = (JSONObject) await(1029).obj;
        assertEquals("000000005000", json.getString("balance"));
        assertEquals("001", json.getString("cardSeqNo"));
        assertEquals(TRACK2, json.getString("track2"));
        String f55 = json.getString("field55");
        assertTrue(f55, f55.startsWith("9F26081122334455667788"));
        if (!manager) {
            // The last entry of EmvProvider's TERM_CONFIG, checked only for BankCardHelper.
            assertTrue(f55, f55.contains("9F660426000000"));
        }
        // a purchase: transaction type 00
        assertTrue(f55, f55.contains("9C0100"));
    }

    @Test
    public void contactlessOfflineGives1027WithTheCardNumber() throws Exception {
        Card card = chipCard(Card.TAPPED);
        card.qpbocResult = 223;
        present(card, 0x00);

        JSONObject json = (JSONObject) await(1027).obj;
        // Offline, cardNo and track2 come from tag 57, as on the contact path.
        assertEquals("6222021234567890123", json.getString("cardNo"));
        assertEquals(TRACK2, json.getString("track2"));
    }

    @Test
    public void balanceQueryOnContactAndContactless() throws Exception {
        // 0x45 runs a contact balance inquiry, and the balance reported is tag 9F79.
        present(chipCard(Card.INSERTED), 0x45);
        assertEquals("000000010000", ((JSONObject) await(1028).obj).getString("balance"));
        fini();

        // A second tag call for 9F79 replaces chipCard's value, since 000000002000 is what comes
        // back.
        present(chipCard(Card.TAPPED).tag(0x9F79, "000000002000"), 0x44);
        assertEquals("000000002000", ((JSONObject) await(1028).obj).getString("balance"));
        // the kernel ran a balance inquiry, transaction type 31
        assertEquals("31", BankCardManager.GetTlv(0x9C));
    }

    @Test
    public void readTimesOutAfterTimeOutSeconds() throws Exception {
        // The timeout runs on the Robolectric SystemClock, so the test moves that clock forward
        // instead of waiting two real seconds.
        init(0x200, 2);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1900));
        // At 1900 ms nothing may arrive; the 300 ms real wait gives the reader thread time to run.
        assertEquals(null, messages.poll(300, TimeUnit.MILLISECONDS));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // At 2000 ms the timeout message 65518 must come.
        await(65518);
    }

    @Test
    public void cardTypeAndEmvLogCanBeChangedWhileReading() throws Exception {
        // At first only swipes are read, so the insertion below is reported only if setCardType
        // takes effect in the running read.
        init(0x100, 0);
        for (boolean on : new boolean[] {true, false}) {
            if (manager) {
                BankCardManager.getInstance().setEMVLog(on);
            } else {
                BankCardHelper.getInstance().setEMVLog(on);
            }
            // Both values of setEMVLog must show up in UROPElibJni.emvLog.
            assertEquals(on, UROPElibJni.emvLog);
        }
        if (manager) {
            BankCardManager.getInstance().setCardType(0x200);
        } else {
            BankCardHelper.getInstance().setCardType(0x200);
        }
        UROPElibJni.card = chipCard(Card.INSERTED);
        await(512);
    }

    @Test
    public void noReaderThreadOutlivesFini() throws Exception {
        // a swipe read, a new read over it, then fini
        Card card = new Card(Card.SWIPED);
        card.track2 = TRACK2;
        UROPElibJni.card = card;
        init(0x100, 0);
        await(256);
        // A second init while the first read is still set up, followed by fini, must not leave
        // either read's thread behind.
        init(0x700, 0);
        fini();
        // Polls up to 20 times at 100 ms, because threads may need a moment to end after fini.
        long left = readerThreads();
        for (int i = 0; i < 20 && left > 0; i++) {
            Thread.sleep(100);
            left = readerThreads();
        }
        assertEquals(0, left);
    }

    // the worker threads ("CARD") and the reader threads that are still alive
    private static long readerThreads() {
        // getAllStackTraces lists only live threads, so the count covers threads still running.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("CARD") || t.getClass().getName().endsWith("MSRCardThread"))
                .count();
    }

    private static Card chipCard(int presented) {
        // INSERTED or TAPPED also serves as the cardType that present passes to init. The tags
        // give the track, the sequence number, the balance and the 9F26 value that field 55 must
        // begin with.
        return new Card(presented)
                .tag(0x57, "6222021234567890123D25122011234567890F")
                .tag(0x5F34, "01")
                .tag(0x9F79, "000000010000")
                .tag(0x9F26, "1122334455667788")
                .tag(0x9F36, "0001");
    }

    // a chip card inserted and read up to message 514, whose data it returns
    private JSONObject readChip(Card card) throws Exception {
        present(card, 0);
        return (JSONObject) await(514).obj;
    }

    // the card inserted or tapped, seen (512, 1024), and its read started
    private void present(Card card, int transType) throws InterruptedException {
        // The card is in place before init, so it is there as soon as reading starts.
        UROPElibJni.card = card;
        init(card.presented, 0);
        // 512 and 1024 equal the cardType bits 0x200 and 0x400, just as a swipe under 0x100 gives
        // 256.
        await(card.presented == Card.INSERTED ? 512 : 1024);
        assertTrue(startKernelTrade(trans(card.presented, transType)));
    }

    private TransInfo trans(int cardType, int transType) {
        TransInfo t = new TransInfo();
        t.cardType = cardType;
        t.transType = transType;
        // Every trade carries this amount, which field 55 shows as 9F02 000000012345.
        t.amount = "12345";
        return t;
    }

    private Message await(int what) throws InterruptedException {
        // Each wait is capped at five seconds, and the failure message names the expected code
        // when nothing came.
        Message msg = messages.poll(5, TimeUnit.SECONDS);
        assertNotNull("no message, expected " + what, msg);
        assertEquals(what, msg.what);
        return msg;
    }

    private void init(int cardType, long timeOut) {
        TransInfo t = trans(cardType, 0);
        t.timeOut = timeOut;
        // init must accept the TransInfo; every read in these tests starts here.
        assertTrue(manager ? BankCardManager.getInstance().init(handler, context, t)
                : BankCardHelper.getInstance().init(handler, context, t));
    }

    private boolean startKernelTrade(TransInfo t) {
        return manager ? BankCardManager.getInstance().startKernelTrade(t)
                : BankCardHelper.getInstance().startKernelTrade(t);
    }

    private JSONObject continueKernelTrade(TransInfo t) throws Exception {
        return manager ? BankCardManager.getInstance().continueKernelTrade(t)
                : BankCardHelper.getInstance().continueKernelTrade(t);
    }

    private JSONObject endKernelTrade(TransInfo t) {
        return manager ? BankCardManager.getInstance().endKernelTrade(t)
                : BankCardHelper.getInstance().endKernelTrade(t);
    }

    private void selectApp(int index) {
        if (manager) {
            // The two readers name the application choice differently.
            BankCardManager.getInstance().selectAppIndex(index);
        } else {
            BankCardHelper.getInstance().applistcontinue(index);
        }
    }

    private void fini() throws InterruptedException {
        if (manager) {
            BankCardManager.getInstance().fini();
        } else {
            BankCardHelper.getInstance().fini();
        }
        // lets a reader thread still polling see that reading has ended
        Thread.sleep(300);
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }
}
