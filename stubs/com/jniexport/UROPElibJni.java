/*
 * Stand-in for the terminal's native card readers (magnetic, contact, contactless) and its EMV
 * (PBOC) kernel, which this machine lacks. It acts on one simulated card, UROPElibJni.card, that
 * the example and the tests present: a swipe with its tracks, or a chip card inserted or tapped
 * with its data objects by tag, its applications and its offline PIN. The kernel's decisions are
 * not rebuilt: CVMStart, ProcRiskActAnalyse and QPbocFDDA answer what the card says they decide.
 */
package com.jniexport;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UROPElibJni {

    /** The one simulated card: swiped, inserted or tapped; null when there is none. */
    public static volatile Card card;

    public static class Card {
        public static final int SWIPED = 0x100;
        public static final int INSERTED = 0x200;
        public static final int TAPPED = 0x400;

        public final int presented;
        public String track1, track2, track3;
        public final Map<Integer, byte[]> tags = new HashMap<>();
        public String[] apps = {"DEBIT"};
        public String offlinePin;
        public int pinTries = 3;
        // the kernel's decisions for this card
        public int cvmResult, riskResult, qpbocResult;

        public Card(int presented) {
            this.presented = presented;
        }

        public Card tag(int tag, String hex) {
            tags.put(tag, HexFormat.of().parseHex(hex));
            return this;
        }
    }

    // the state the open/close and setting calls keep
    public static boolean deviceOpen, iccOpen, magOpen, piccOpen, emvLog, sleepEnabled, emvDataReady;

    private static final Map<Integer, byte[]> terminal = new HashMap<>();
    private static final Map<Integer, byte[]> trans = new HashMap<>();
    private static final ByteArrayOutputStream scriptResults = new ByteArrayOutputStream();
    private static int selectedApp = -1;

    public static int GMax3250Open() { deviceOpen = true; return 0; }
    public static int GMax3250Close() { deviceOpen = false; return 0; }
    public static int ICCOpen() { iccOpen = true; return 0; }
    public static int ICCClose() { iccOpen = false; return 0; }
    public static int MagCardOpen() { magOpen = true; return 0; }
    public static int MagCardClose() { magOpen = false; return 0; }
    public static int PIccOpen() { piccOpen = true; return 0; }
    public static int PIccClose() { piccOpen = false; return 0; }
    public static int SleepEnableSuspend(int enable) { sleepEnabled = enable != 0; return 0; }
    public static int LogOutEnable(int enable) { emvLog = enable != 0; return 0; }

    public static synchronized int PEDatasInit() {
        trans.clear();
        selectedApp = -1;
        emvDataReady = true;
        return 0;
    }

    /** The terminal's parameters as TLV data objects; they go into field 55. */
    public static synchronized int SetTermConfig(byte[] tlv, int len) {
        for (Map.Entry<Integer, byte[]> e : parse(tlv, 0, len)) {
            terminal.put(e.getKey(), e.getValue());
        }
        return 0;
    }

    // ---------- magnetic stripe ----------

    public static int MagCardCheck(byte[] strip) {
        if (!deviceOpen || !magOpen) {
            return -1;
        }
        Card c = card;
        strip[0] = (byte) (c != null && c.presented == Card.SWIPED ? 1 : 0);
        return 0;
    }

    /** 0xD1, 0xD2, 0xD3 each with a length byte and the track; takes the swipe. */
    public static int MagCardGetTracks(byte[] tracks) {
        Card c = card;
        if (!deviceOpen || !magOpen || c == null || c.presented != Card.SWIPED) {
            return -1;
        }
        Arrays.fill(tracks, (byte) 0);
        int p = 0;
        String[] data = {c.track1, c.track2, c.track3};
        for (int i = 0; i < 3; i++) {
            if (data[i] != null) {
                tracks[p++] = (byte) (0xD1 + i);
                tracks[p++] = (byte) data[i].length();
                System.arraycopy(data[i].getBytes(), 0, tracks, p, data[i].length());
                p += data[i].length();
            }
        }
        card = null;
        return 0;
    }

    // ---------- card presence ----------

    public static int ICCCheck(byte[] flags) {
        Card c = card;
        if (deviceOpen && iccOpen && c != null && c.presented == Card.INSERTED) {
            flags[0] = 1;
            return 0;
        }
        return -1;
    }

    public static int PIccCheck() {
        Card c = card;
        return deviceOpen && piccOpen && c != null && c.presented == Card.TAPPED ? 0 : -1;
    }

    // the chip card in a reader, or null
    private static Card chip() {
        Card c = card;
        if (c == null || !deviceOpen) {
            return null;
        }
        return c.presented == Card.INSERTED && iccOpen || c.presented == Card.TAPPED && piccOpen ? c : null;
    }

    // ---------- the EMV kernel ----------

    public static synchronized int initTrans(byte cardMode, byte flow, byte ectsi, byte cardisSM,
            byte transType, byte forceOnline, byte[] amount, long transNo) {
        String amt = new String(amount);
        if (chip() == null || !amt.matches("\\d{1,12}")) {
            return -1;
        }
        selectedApp = -1;
        trans.put(0x9F02, HexFormat.of().parseHex(String.format("%12s", amt).replace(' ', '0')));
        trans.put(0x9C, new byte[] {transType});
        trans.put(0x9F41, HexFormat.of().parseHex(String.format("%08d", transNo % 100000000)));
        trans.put(0x9A, HexFormat.of().parseHex(new SimpleDateFormat("yyMMdd").format(new Date())));
        byte[] unpredictable = new byte[4];
        new Random().nextBytes(unpredictable);
        trans.put(0x9F37, unpredictable);
        trans.put(0x95, new byte[5]);
        return 0;
    }

    public static int CreateAppLists() {
        Card c = chip();
        return c == null || c.apps.length == 0 ? -1 : 0;
    }

    /** The number of applications; their names, one a line, in out. */
    public static int GetManyApps(byte[] out) {
        Card c = chip();
        if (c == null) {
            return -1;
        }
        byte[] names = String.join("\n", c.apps).getBytes();
        System.arraycopy(names, 0, out, 0, Math.min(names.length, out.length));
        return c.apps.length;
    }

    public static synchronized int AppSel(int index) {
        Card c = chip();
        if (c == null || index < 0 || index >= c.apps.length) {
            return -1;
        }
        selectedApp = index;
        trans.put(0x50, c.apps[index].getBytes());
        return 0;
    }

    public static int ReadApp() {
        return chip() == null || selectedApp < 0 ? -1 : 0;
    }

    public static int CardAuth() {
        return chip() == null ? -1 : 0;
    }

    public static int ProcRestric() {
        return chip() == null ? -1 : 0;
    }

    public static int CVMStart() {
        Card c = chip();
        return c == null ? -1 : c.cvmResult;
    }

    public static int ProcRiskActAnalyse() {
        Card c = chip();
        return c == null ? -1 : c.riskResult;
    }

    public static int QPbocFDDA() {
        Card c = chip();
        return c == null ? -1 : c.qpbocResult;
    }

    /** The value of a data object (the transaction's, the card's or the terminal's); its length. */
    public static int GetTlv(int tag, byte[] out) {
        byte[] v = value(tag);
        if (v == null) {
            return 0;
        }
        System.arraycopy(v, 0, out, 0, v.length);
        return v.length;
    }

    /** GET DATA from the card: tag, length and value; its length. */
    public static int GetDataCmd(int tag, byte[] out) {
        Card c = chip();
        byte[] v = c == null ? null : c.tags.get(tag);
        if (v == null) {
            return -1;
        }
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        putTlv(tlv, tag, v);
        System.arraycopy(tlv.toByteArray(), 0, out, 0, tlv.size());
        return tlv.size();
    }

    private static final int[] F55_TAGS = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A,
            0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F33, 0x9F34, 0x9F35, 0x84, 0x9F66, 0x9F41};

    /** The transaction's data objects for field 55, TLV-encoded; len[0] their length. */
    public static int GetF55ForOnlineTx(byte[] out, int[] len) {
        ByteArrayOutputStream f55 = new ByteArrayOutputStream();
        for (int tag : F55_TAGS) {
            byte[] v = value(tag);
            if (v != null) {
                putTlv(f55, tag, v);
            }
        }
        System.arraycopy(f55.toByteArray(), 0, out, 0, f55.size());
        len[0] = f55.size();
        return 0;
    }

    // ---------- cardholder verification ----------

    public static int CheckPinCnt() {
        Card c = chip();
        return c == null ? -1 : c.pinTries;
    }

    public static int ProcOfflinePlantPin(byte[] pin, int len) {
        return verifyPin(pin, len);
    }

    public static int ProcEncryptPin(byte[] pin, int len) {
        return verifyPin(pin, len);
    }

    // the card's answer to VERIFY: 0, 0x63Cn with n tries left, or 0x6983 when blocked
    private static synchronized int verifyPin(byte[] pin, int len) {
        Card c = chip();
        if (c == null) {
            return -1;
        }
        if (c.pinTries <= 0) {
            return 0x6983;
        }
        if (new String(pin, 0, len).equals(c.offlinePin)) {
            return 0;
        }
        c.pinTries--;
        return 0x63C0 | c.pinTries;
    }

    /** CVM results: online PIN when mode is 1, no CVM when 0. */
    public static synchronized int SetPinCVR(int mode) {
        trans.put(0x9F34, mode != 0 ? new byte[] {0x42, 0x03, 0x00} : new byte[] {0x1F, 0x00, 0x02});
        return 0;
    }

    /** The cardholder's certificate: its type (9F62) in hex digits and number (9F61). */
    public static int GetCert(byte[] certType, byte[] certNo) {
        Card c = chip();
        byte[] type = c == null ? null : c.tags.get(0x9F62);
        byte[] no = c == null ? null : c.tags.get(0x9F61);
        if (type == null || no == null) {
            return -1;
        }
        byte[] typeDigits = HexFormat.of().withUpperCase().formatHex(type).getBytes();
        System.arraycopy(typeDigits, 0, certType, 0, typeDigits.length);
        System.arraycopy(no, 0, certNo, 0, no.length);
        return 0;
    }

    // ---------- the issuer's reply ----------

    public static synchronized int SetRspCodeEmvData(byte[] code, int len) {
        trans.put(0x8A, Arrays.copyOf(code, len));
        return 0;
    }

    public static synchronized int SetAuthCodeEmvData(byte[] code, int len) {
        trans.put(0x89, Arrays.copyOf(code, len));
        return 0;
    }

    /**
     * The issuer's field 55: -225 without the ARPC (tag 91), -1 unless the response code is
     * "00"; each issuer script (71, 72) then runs and leaves its result (DF31: 0x20 and its ID).
     */
    public static synchronized int SetProcF55(byte[] f55, int len) {
        scriptResults.reset();
        if (chip() == null) {
            return -1;
        }
        List<Map.Entry<Integer, byte[]>> objects = parse(f55, 0, len);
        if (objects.stream().noneMatch(e -> e.getKey() == 0x91)) {
            return -225;
        }
        if (!Arrays.equals(trans.get(0x8A), "00".getBytes())) {
            return -1;
        }
        for (Map.Entry<Integer, byte[]> e : objects) {
            if (e.getKey() == 0x71 || e.getKey() == 0x72) {
                byte[] id = new byte[4];
                for (Map.Entry<Integer, byte[]> inner : parse(e.getValue(), 0, e.getValue().length)) {
                    if (inner.getKey() == 0x9F18) {
                        id = inner.getValue();
                    }
                }
                scriptResults.write(0x20);
                scriptResults.write(id, 0, 4);
            }
        }
        return 0;
    }

    public static synchronized int GetScriptOK() {
        return scriptResults.size() > 0 ? 0 : -1;
    }

    /** The script results as DF31, len[1] their length; -1 when no script ran. */
    public static synchronized int GetF55ForScript(byte[] out, int[] len) {
        if (scriptResults.size() == 0) {
            return -1;
        }
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        putTlv(tlv, 0xDF31, scriptResults.toByteArray());
        System.arraycopy(tlv.toByteArray(), 0, out, 0, tlv.size());
        len[1] = tlv.size();
        return 0;
    }

    // ---------- BER-TLV ----------

    private static synchronized byte[] value(int tag) {
        Card c = chip();
        if (trans.containsKey(tag)) {
            return trans.get(tag);
        }
        if (c != null && c.tags.containsKey(tag)) {
            return c.tags.get(tag);
        }
        return terminal.get(tag);
    }

    private static void putTlv(ByteArrayOutputStream out, int tag, byte[] v) {
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (v.length > 0x7F) {
            out.write(0x81);
        }
        out.write(v.length);
        out.write(v, 0, v.length);
    }

    private static List<Map.Entry<Integer, byte[]>> parse(byte[] data, int off, int len) {
        List<Map.Entry<Integer, byte[]>> objects = new ArrayList<>();
        int p = off;
        while (p < off + len) {
            int tag = data[p++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                tag = tag << 8 | data[p++] & 0xFF;
            }
            int l = data[p++] & 0xFF;
            if (l == 0x81) {
                l = data[p++] & 0xFF;
            }
            objects.add(new SimpleEntry<>(tag, Arrays.copyOfRange(data, p, p + l)));
            p += l;
        }
        return objects;
    }
}
