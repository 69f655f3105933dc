/*
 * One test a job of the app, through MainActivity and PayListener as the app joins them,
 * against the board stand-in of stubs/ on a loopback address.
 */
package club.talnerio.paynotify;

import static club.talnerio.paynotify.Host.speaker;
import static club.talnerio.paynotify.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Context ctx;
    private SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        Host.board();
        ctx = RuntimeEnvironment.getApplication();
        prefs = Board.prefs(ctx);
    }

    private MainActivity screen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    private static void click(MainActivity a, String label) {
        view(root(a), Button.class, label).performClick();
    }

    private static TextView shown(MainActivity a, String start) throws InterruptedException {
        Host.until(() -> view(root(a), TextView.class, start) != null);
        return view(root(a), TextView.class, start);
    }

    @Test public void paymentIsCountedRecordedComparedAnnouncedAndSentToTheBoard() throws Exception {
        prefs.edit().putString("board", Host.BOARD).putString("pin", Host.PIN).apply();
        PackageInfo bank = new PackageInfo();
        bank.packageName = "th.example.bank";
        bank.applicationInfo = new ApplicationInfo();
        bank.applicationInfo.packageName = bank.packageName;
        bank.applicationInfo.nonLocalizedLabel = "ธนาคารตัวอย่าง";
        shadowOf(ctx.getPackageManager()).installPackage(bank);
        Expect.phone(ctx, 130000, System.currentTimeMillis() + Expect.LEAVE_MS);

        Host.post(ctx, "th.example.bank", "เงินเข้าบัญชี",
                "รับเงิน 1,250.50 บาท จาก นายสมชาย ใจดี เวลา 14:30");

        assertEquals("1,250.50", Today.total(ctx));
        assertEquals(125050, PayLog.daily(ctx, 1)[0]);
        assertTrue(prefs.getString(Expect.LAST, "").endsWith("|130000|125050|1|14:30"));
        assertEquals("เงินเข้า 1250 บาท 50 สตางค์ จาก นายสมชาย ใจดี ยอดไม่ครบ ขาดอีก 49 บาท 50 สตางค์",
                Host.spoken());
        assertTrue(Host.boardSaid("paid").matches("paid \\{amount=1,250.50, from=นายสมชาย ใจดี,"
                + " time=\\d\\d:\\d\\d, date=[-\\d]+, bank=ธนาคารตัวอย่าง}"));
    }

    @Test public void speechSwitchedOffOnScreenIsNotSpokenAndOtherNotificationsAreIgnored()
            throws Exception {
        MainActivity a = screen();
        view(root(a), Switch.class, "อ่านออกเสียง").setChecked(false);
        Host.post(ctx, "th.example.chat", "สมชาย", "พรุ่งนี้เจอกัน 10:00 เงินเข้า 50");
        assertEquals(0, Today.count(ctx));
        Host.post(ctx, "th.example.bank", "เงินเข้า", "77.00 บาท");
        assertEquals(1, Today.count(ctx));
        assertTrue(!String.valueOf(Host.spoken()).contains("77 บาท"));
    }

    @Test public void testButtonSendsToTheBoardAndShowsItsAnswer() throws Exception {
        MainActivity a = screen();
        view(root(a), EditText.class, "ที่อยู่บอร์ด").setText(Host.BOARD);
        view(root(a), EditText.class, "PIN").setText(Host.PIN);
        click(a, "ทดสอบส่งไปบอร์ด");
        shown(a, "บอร์ดแสดง \"จ่ายแล้ว\"");
        assertEquals(Host.BOARD, prefs.getString("board", ""));
        assertTrue(Host.boardSaid("paid").endsWith("bank=PayNotify, test=1}"));
    }

    @Test public void findSavesTheOnlyBoardOnTheWifi() throws Exception {
        Host.loopbackWifi(ctx);
        MainActivity a = screen();
        click(a, "ค้นหาบอร์ด");
        shown(a, "ใช้บอร์ด ShopBoard (a1b2)");
        assertEquals(Host.BOARD, prefs.getString("board", ""));
        assertEquals(Host.BOARD_ID, prefs.getString("board_id", ""));
        assertEquals(Host.BOARD, view(root(a), EditText.class, "127").getText().toString());
    }

    @Test public void speechRateIsStoredAndPreviewed() throws Exception {
        MainActivity a = screen();
        view(root(a), SeekBar.class, null).setProgress(15);
        assertEquals(Speaker.RATE_MAX, prefs.getFloat("speech_rate", 0), 0.001);
        assertNotNull(view(root(a), TextView.class, "ความเร็วเสียง 2.0x"));
        // A preview is spoken only once the engine is ready, whatever an earlier test left.
        Speaker.init(ctx);
        Host.spoken();
        click(a, "ฟังตัวอย่าง");
        assertEquals("เงินเข้า 1250 บาท 50 สตางค์ จาก ลูกค้าทดสอบ", Host.spoken());
    }

    /** Speaker's engine and count start afresh, so the engine's callbacks can be given by hand. */
    private static void freshSpeaker() throws Exception {
        speaker("tts").set(null, null);
        speaker("pending").set(null, null);
        speaker("ready").set(null, false);
        speaker("speaking").set(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void otherAudioStaysDuckedUntilTheLastAnnouncedLineIsRead() throws Exception {
        freshSpeaker();
        ShadowAudioManager audio = shadowOf(ctx.getSystemService(AudioManager.class));
        // Two payments while the engine binds: the later line replaces the first, and its count.
        Speaker.announce(ctx, "฿1.00", false, true, true);
        Speaker.announce(ctx, "฿2.00", false, true, true);
        idle(1000);
        TextToSpeech tts = (TextToSpeech) speaker("tts").get(null);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
        tts.setOnUtteranceProgressListener(null);
        engine.onDone("pay");
        assertEquals(0, speaker("speaking").getInt(null));
        // A chime alone while a line is being read keeps focus past the chime.
        Speaker.announce(ctx, "฿3.00", false, true, true);
        idle(500);
        Speaker.announce(ctx, "฿4.00", true, false, true);
        idle(Chime.durationMs() + 1000);
        assertNull(audio.getLastAbandonedAudioFocusRequest());
        // A preview flushes the line being read, and its own end is not an announced line's.
        Speaker.announce(ctx, "฿5.00", true, true, true);
        Speaker.preview(ctx, 1f, "ตัวอย่าง");
        engine.onStop("pay", true);
        assertEquals(1, speaker("speaking").getInt(null));
        engine.onDone("preview");
        assertEquals(1, speaker("speaking").getInt(null));
        idle(2000);
        freshSpeaker();
    }

    @Test public void todaysTotalFollowsPaymentsAndResets() throws Exception {
        MainActivity a = screen();
        Host.post(ctx, "th.example.bank", "เงินเข้า", "฿500.00 จาก ร้านข้าง");
        shown(a, "วันนี้ 500.00 บาท · 1 รายการ");
        click(a, "ล้างยอดวันนี้");
        shown(a, "วันนี้ 0.00 บาท · 0 รายการ");
    }

    @Test public void expectedAmountFromPhoneAndBoardIsComparedAndShown() throws Exception {
        prefs.edit().putString("board", Host.BOARD).putString("pin", Host.PIN).apply();
        MainActivity a = screen();
        EditText amount = view(root(a), EditText.class, "ยอดที่ต้องจ่าย");
        amount.setText("250");
        click(a, "QR บนมือถือ");
        assertEquals(25000, prefs.getLong("exp_phone", 0));
        amount.setText("99.50");
        click(a, "QR บนบอร์ด");
        shown(a, "เชื่อมต่อบอร์ดแล้ว");
        assertEquals("qr 99.50", Host.boardSaid("qr"));
        assertEquals(9950, prefs.getLong("exp_board", 0));
        Host.post(ctx, "th.example.bank", "โอนเงินเข้า", "99.50 THB");
        shown(a, "✓ ตรงกับQR บนบอร์ด 99.50 บาท");
        assertTrue(Host.boardSaid("paid").startsWith("paid {amount=99.50,"));
    }

    @Test public void chartShowsDailyTotalsAndThePickedDay() throws Exception {
        PayLog.add(ctx, "1,000", "ก", "ข");
        PayLog.add(ctx, "250.50", "ก", "ข");
        MainActivity a = screen();
        BarChart chart = view(root(a), BarChart.class, null);
        chart.layout(0, 0, 280, 160);
        long t = SystemClock.uptimeMillis();
        chart.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 279, 80, 0));
        assertNotNull(view(root(a), TextView.class,
                PayLog.labels(1)[0] + " · 1,250.50 บาท"));
    }

    @Test public void buttonOpensNotificationAccessSettings() {
        MainActivity a = screen();
        click(a, "เปิดสิทธิ์อ่านการแจ้งเตือน");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
    }
}
