/*
 * The one screen of the app, its views built in code. From top to bottom: the board address and
 * PIN with test and find buttons, the chime / speech / duck switches, the speech rate with a
 * preview, today's total with a reset, the expected amount (QR on phone or on board) with the last
 * comparison, the daily chart, and the way to the notification-access settings. Board answers
 * arrive on worker threads and are shown through runOnUiThread. The screen listens to Board.prefs,
 * which every payment writes, and refreshes once the change has settled.
 */
package club.talnerio.paynotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** หน้าจอหลัก: ตั้งค่าบอร์ด / เสียง / ยอดวันนี้ / ยอดคาดหวัง / กราฟรายวัน */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final int DAYS = 14;
    static final String SAMPLE = "เงินเข้า 1,250.50 บาท จาก ลูกค้าทดสอบ";

    private LinearLayout box;
    private EditText board, pin, expect;
    private TextView status, rateText, today, qrMsg, last, picked;
    private BarChart chart;
    private long[] totals = new long[0];
    private String[] labels = new String[0];
    private final Runnable refresh = this::refresh;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        SharedPreferences p = Board.prefs(this);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        box.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);

        // บอร์ด
        board = field("ที่อยู่บอร์ด (IP หรือ IP:พอร์ต)", p.getString("board", ""), InputType.TYPE_CLASS_TEXT);
        pin = field("PIN บอร์ด", p.getString("pin", ""), InputType.TYPE_CLASS_NUMBER);
        button("ทดสอบส่งไปบอร์ด", v -> {
            saveBoard();
            status.setText("กำลังส่ง…");
            Board.sendPaid(this, "1.00", "ทดสอบ", "PayNotify", true,
                    (ok, msg) -> runOnUiThread(() -> status.setText(msg)));
        });
        button("ค้นหาบอร์ด", v -> {
            status.setText("กำลังค้นหาบอร์ดใน Wi-Fi…");
            Finder.find(this, this::found);
        });
        status = text("");

        // เสียง
        toggle("เสียงกริ่ง", "chime");
        toggle("อ่านออกเสียง", "speech");
        toggle("ลดเสียงแอปอื่นขณะประกาศ", "duck");
        rateText = text("");
        SeekBar rate = new SeekBar(this);
        rate.setMax(Math.round((Speaker.RATE_MAX - Speaker.RATE_MIN) * 10));
        rate.setProgress(Math.round((Speaker.rate(this) - Speaker.RATE_MIN) * 10));
        showRate();
        rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean user) {
                Board.prefs(MainActivity.this).edit()
                        .putFloat("speech_rate", Speaker.RATE_MIN + v / 10f).apply();
                showRate();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        box.addView(rate);
        button("ฟังตัวอย่าง", v -> Speaker.preview(this, Speaker.rate(this), Parser.speech(SAMPLE)));

        // ยอดวันนี้
        today = text("");
        button("ล้างยอดวันนี้", v -> { Today.reset(this); refresh(); });

        // ยอดคาดหวัง
        expect = field("ยอดที่ต้องจ่าย (บาท)", "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        button("QR บนมือถือ", v -> {
            long s = Expect.satang(expect.getText().toString());
            Expect.phone(this, s, System.currentTimeMillis() + Expect.LEAVE_MS);
            qrMsg.setText(s > 0 ? "รอยอด " + PayLog.money(s) + " บาท (QR บนมือถือ)" : "ล้างยอด QR บนมือถือแล้ว");
        });
        button("QR บนบอร์ด", v -> {
            saveBoard();
            Board.api(this, "/api/qr",
                    Collections.singletonMap("amount", expect.getText().toString().trim()),
                    (ok, body, msg) -> {
                        if (ok) Expect.board(this, body);
                        runOnUiThread(() -> qrMsg.setText(msg));
                    });
        });
        qrMsg = text("");
        last = text("");

        // กราฟรายวัน
        chart = new BarChart(this);
        box.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));
        chart.setOnPick(i -> picked.setText(labels[i] + " · " + PayLog.money(totals[i]) + " บาท"));
        picked = text("");

        button("เปิดสิทธิ์อ่านการแจ้งเตือน",
                v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
    }

    @Override protected void onResume() {
        super.onResume();
        Board.prefs(this).registerOnSharedPreferenceChangeListener(this);
        refresh();
    }

    @Override protected void onPause() {
        super.onPause();
        Board.prefs(this).unregisterOnSharedPreferenceChangeListener(this);
        saveBoard();
    }

    // เงินเข้าเขียน prefs หลายครั้ง: รอให้ครบแล้วค่อยวาดใหม่ครั้งเดียว
    @Override public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        box.removeCallbacks(refresh);
        box.post(refresh);
    }

    private void refresh() {
        today.setText("วันนี้ " + Today.total(this) + " บาท · " + Today.count(this) + " รายการ");
        // เวลา|ยอดคาดหวัง|ยอดจ่าย|ทาง(1=มือถือ)|เวลาสลิป
        String[] l = Board.prefs(this).getString(Expect.LAST, "").split("\\|");
        last.setText(l.length < 4 ? "" : new Expect.Match(Long.parseLong(l[1]), Long.parseLong(l[2]),
                "1".equals(l[3])).note());
        totals = PayLog.daily(this, DAYS);
        labels = PayLog.labels(DAYS);
        chart.setData(totals, null, labels, -1);
        picked.setText("");
    }

    private void found(List<Finder.Found> hits) {
        if (hits.isEmpty()) { status.setText("ไม่พบบอร์ดใน Wi-Fi นี้"); return; }
        Finder.Found f = Finder.pick(this, hits);
        if (f != null) { use(f); return; }
        String[] items = new String[hits.size()];
        for (int i = 0; i < items.length; i++) items[i] = hits.get(i).label();
        new AlertDialog.Builder(this).setTitle("เลือกบอร์ด")
                .setItems(items, (d, i) -> use(hits.get(i))).show();
    }

    private void use(Finder.Found f) {
        Finder.save(this, f);
        board.setText(f.address());
        status.setText("ใช้บอร์ด " + f.label());
    }

    private void saveBoard() {
        Board.prefs(this).edit().putString("board", board.getText().toString().trim())
                .putString("pin", pin.getText().toString().trim()).apply();
    }

    private void showRate() {
        rateText.setText(String.format(Locale.US, "ความเร็วเสียง %.1fx", Speaker.rate(this)));
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        box.addView(t);
        return t;
    }

    private EditText field(String hint, String value, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setText(value);
        box.addView(e);
        return e;
    }

    private void button(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(click);
        box.addView(b);
    }

    // สวิตช์เปิด/ปิด เก็บใน Board.prefs (ค่าเริ่มต้น = เปิด)
    private void toggle(String label, String key) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setChecked(Board.prefs(this).getBoolean(key, true));
        s.setOnCheckedChangeListener((b, on) -> Board.prefs(this).edit().putBoolean(key, on).apply());
        box.addView(s);
    }
}
