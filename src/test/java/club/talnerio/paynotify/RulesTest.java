/*
 * The rules the jobs rest on: Expect.check's choice between phone and board amounts, Today's
 * day roll, PayLog's daily totals, Board's messages and Finder.pick.
 */
package club.talnerio.paynotify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Exercises the app's stored-state rules against the Robolectric application context: Expect,
 * Today and Finder keep state seen through Board.prefs, PayLog reads and writes paylog.tsv in the
 * files directory, and Board.sendPaid is run against Host.board(). Within each test the order of
 * calls matters, since each step reads what the step before it stored.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Context ctx;
    private SharedPreferences prefs;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = Board.prefs(ctx);
    }

    @Test public void expectPrefersExactMatchesPhoneFirstAndConsumesOnlyAnExactPhone() {
        // Setting the deadline LEAVE_MS ahead keeps the phone amount live for the whole test; a
        // deadline already past makes check return null, as the next test shows.
        long later = System.currentTimeMillis() + Expect.LEAVE_MS;
        Expect.phone(ctx, 5000, later);
        Expect.board(ctx, "30.00");
        Expect.Match m = Expect.check(ctx, 3000, "10:00");
        assertTrue(m.ok() && !m.phone);
        // 4000 matches neither amount, so the phone amount 5000 is reported, and the shortfall
        // 5000 - 4000 = 1000 hundredths is worded as 10.
        m = Expect.check(ctx, 4000, "10:01");
        assertTrue(m.phone && !m.ok());
        assertEquals("ยอดไม่ครบ ขาดอีก 10 บาท", m.speech());
        assertEquals("⚠ ไม่ตรงกับQR บนมือถือ (50.00 บาท) · ขาด 10.00 บาท", m.note());
        // An exact phone match removes exp_phone, so the next check falls back to the board amount
        // 3000 and words 5000 - 3000 = 2000 as an excess of 20.
        m = Expect.check(ctx, 5000, "10:02");
        assertTrue(m.phone && m.ok());
        assertFalse(prefs.contains("exp_phone"));
        m = Expect.check(ctx, 5000, "10:03");
        assertTrue(!m.phone && !m.ok());
        assertEquals("ยอดเกิน 20 บาท", m.speech());
        // The stored last result ends with the expected 3000, the paid 5000, a 0 and the time
        // passed in.
        assertTrue(prefs.getString(Expect.LAST, "").endsWith("|3000|5000|0|10:03"));
    }

    @Test public void expiredPhoneAmountIsNoExpectation() {
        Expect.phone(ctx, 5000, System.currentTimeMillis() - 1);
        assertNull(Expect.check(ctx, 5000, ""));
    }

    @Test public void todayRollsOverOnANewDayAndIgnoresBadAmounts() {
        prefs.edit().putString("today_day", "2000-01-01").putLong("today_sum", 99900)
                .putInt("today_cnt", 3).apply();
        // A stored day other than today resets the total, so the old 99900 and count 3 read back
        // as 0.00.
        assertEquals("0.00", Today.total(ctx));
        // Unparsable, negative and zero amounts are skipped, so the count stays 0.
        for (String bad : new String[]{"abc", "-5", "0"}) Today.add(ctx, bad);
        assertEquals(0, Today.count(ctx));
        Today.add(ctx, "1,234.5");
        assertEquals("1,234.50", Today.total(ctx));
        assertEquals(1, Today.count(ctx));
    }

    @Test public void payLogSumsPaymentsPerDay() throws Exception {
        try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "paylog.tsv"))) {
            // A row one day back, 86,400,000 ms, holding 70000 hundredths stands for yesterday;
            // fields are tab-separated.
            w.write((System.currentTimeMillis() - 86_400_000L) + "\t70000\tก\tข\n");
        }
        PayLog.add(ctx, "1,000", "ก", "ข");
        PayLog.add(ctx, "250.50", "ก", "ข");
        PayLog.add(ctx, "abc", "ก", "ข");
        // Three days come back oldest first: none two days back, 700.00 yesterday, and 1,000 +
        // 250.50 = 125050 today, with abc dropped.
        assertArrayEquals(new long[]{0, 70000, 125050}, PayLog.daily(ctx, 3));
        assertEquals(3, PayLog.labels(3).length);
        assertEquals("1,250.50", PayLog.money(125050));
        assertEquals("0.05", PayLog.money(5));
    }

    private String sendPaid(String board, String pin) throws InterruptedException {
        // commit writes synchronously, so sendPaid reads the new address and pin.
        prefs.edit().putString("board", board).putString("pin", pin).commit();
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        Board.sendPaid(ctx, "10", "ก", "ข", (ok, msg) -> got.add(ok + " " + msg));
        // Gives null if no callback arrives within 30 seconds.
        return got.poll(30, TimeUnit.SECONDS);
    }

    @Test public void boardSaysWhyAPaymentDidNotArrive() throws Exception {
        Host.board();
        // A blank address fails before any connection, a wrong PIN gets the board's refusal, and
        // an unreachable port gives a connection error.
        assertEquals("false ยังไม่ได้ตั้งที่อยู่บอร์ด", sendPaid(" ", Host.PIN));
        assertEquals("false PIN ไม่ถูกต้อง (ดู PIN บนจอบอร์ด หน้าตั้งค่า)", sendPaid(Host.BOARD, "0000"));
        assertTrue(sendPaid("127.0.0.5:9", Host.PIN).startsWith("false ต่อบอร์ดไม่ได้"));
    }

    @Test public void pickTakesTheSavedBoardElseTheOnlyOne() {
        Finder.Found a = new Finder.Found("127.0.0.5", 8080, "a1", "A");
        Finder.Found b = new Finder.Found("127.0.0.6", 80, "b2", "B");
        // pick returns the only board found when none is saved, null for several, the saved one
        // when found, and null when the saved one is absent.
        assertSame(a, Finder.pick(ctx, Collections.singletonList(a)));
        assertNull(Finder.pick(ctx, Arrays.asList(a, b)));
        Finder.save(ctx, b);
        assertEquals("127.0.0.6", prefs.getString("board", ""));
        assertSame(b, Finder.pick(ctx, Arrays.asList(a, b)));
        assertNull(Finder.pick(ctx, Collections.singletonList(a)));
    }
}
