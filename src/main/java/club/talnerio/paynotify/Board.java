/*
 * Sends form-encoded HTTP POST requests to a device whose host is saved in shared preferences
 * under "board", always sending the saved "pin" as the first field. api posts arbitrary parameters
 * to any path and hands back the response body on HTTP 200. sendPaid posts a payment record to
 * /paid and retries on transient failures. Both do the network work on a new thread and turn the
 * status code into a Thai message for the caller. Their callbacks run on that worker thread, not
 * on the caller's thread.
 */
package club.talnerio.paynotify;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * ส่งข้อมูลไปบอร์ดด้วย HTTP POST (แนบ PIN จากตั้งค่า)
 * บอร์ดตอบ 200 = สำเร็จ, 403 = PIN ผิด, 429 = ล็อก, 409 = กำลังต่อ Wi-Fi
 */
public final class Board {
    /**
     * Name of the preferences file that holds the "board" host and the "pin".
     */
    public static final String PREFS = "paynotify";

    /** รายงานผล + ข้อความ (HTTP code หรือ error) */
    public interface Done { void result(boolean ok, String msg); }
    private Board() {}

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** ที่อยู่บอร์ด (host/IP) → http://<host>/paid (ว่าง = null) */
    static String paidUrl(String base) {
        String u = base.trim();
        if (u.isEmpty()) return null;
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u + "/paid";
    }

    private static String enc(String s) {
        // Null becomes an empty field instead of failing, so missing values are still sent as an
        // empty key=value pair.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** URL เต็มของ endpoint นี้ (= paidUrl ตัด /paid ท้าย + path) */
    static String url(Context c, String path) {
        String pu = paidUrl(prefs(c).getString("board", ""));
        return pu == null ? null : pu.substring(0, pu.length() - 5) + path;
    }

    /** ผลจาก api(): ok = true พร้อม body เมื่อบอร์ดตอบ 200 */
    public interface Reply { void result(boolean ok, String body, String msg); }

    public static void api(Context c, String path, Map<String, String> params, Reply cb) {
        String url = url(c, path);
        // A missing host is reported synchronously on the caller's thread, unlike every other
        // result.
        if (url == null) { cb.result(false, null, "ยังไม่ได้ตั้งที่อยู่บอร์ด (กด ⚙ ตั้งค่า)"); return; }
        // The body is built before the thread starts, so the PIN and params are read at call time;
        // null params send only the PIN.
        StringBuilder body = new StringBuilder("pin=").append(enc(prefs(c).getString("pin", "")));
        if (params != null)
            for (Map.Entry<String, String> e : params.entrySet())
                body.append('&').append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(5000);
                // Redirects are not followed, so a 302 from the device surfaces as a status code
                // and is reported below as an unsupported device.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                if (code == 200) {
                    // Only a 200 response has its body read; it is buffered in full and decoded as
                    // UTF-8 before the callback.
                    try (InputStream is = conn.getInputStream()) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] buf = new byte[2048]; int n;
                        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                        cb.result(true, bo.toString("UTF-8"), "เชื่อมต่อบอร์ดแล้ว");
                    }
                } else if (code == 403) {
                    cb.result(false, null, "PIN ไม่ถูกต้อง (ดู PIN บนจอบอร์ด หน้าตั้งค่า)");
                } else if (code == 429) {
                    cb.result(false, null, "ใส่ PIN ผิดหลายครั้ง บอร์ดล็อก 1 นาที");
                } else if (code == 409) {
                    cb.result(false, null, "บอร์ดกำลังลองต่อ Wi-Fi อยู่ รอสักครู่");
                } else if (code == 404 || code == 302) {
                    cb.result(false, null, "บอร์ดยังไม่รองรับการตั้งค่าจากแอป (เบิร์นเทมเพลตรุ่นใหม่)");
                } else {
                    cb.result(false, null, "บอร์ดตอบ HTTP " + code);
                }
            } catch (Exception e) {
                // Any connection, timeout or I/O failure ends in this single message; there is no
                // retry here, unlike sendPaid.
                cb.result(false, null, "ต่อบอร์ดไม่ได้ (มือถือกับบอร์ดต้องอยู่ Wi-Fi เดียวกัน)");
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /** แจ้งบอร์ดว่าจ่ายแล้ว */
    public static void sendPaid(Context c, String amount, String customer, String bank, Done cb) {
        // Same as the full overload with test set to false, so no test flag is sent.
        sendPaid(c, amount, customer, bank, false, cb);
    }

    /** ส่งรายการ (test=true = ส่ง &test=1 ไปด้วย) */
    public static void sendPaid(Context c, String amount, String customer, String bank,
                                 boolean test, Done cb) {
        SharedPreferences sp = prefs(c);
        String url = paidUrl(sp.getString("board", ""));
        String pin = sp.getString("pin", "");
        if (url == null) {
            // A null callback is allowed, in which case the result is dropped.
            if (cb != null) cb.result(false,
                    "ยังไม่ได้ตั้งที่อยู่บอร์ด");
            return;
        }
        // pin,amount,from,time,date,bank
        Date now = new Date();
        // Time and date are captured once before the thread starts, so each retry sends the same
        // timestamp; Locale.US keeps the digits ASCII whatever the phone's language.
        String tm = new SimpleDateFormat("HH:mm", Locale.US).format(now);
        String dt = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String body = "pin=" + enc(pin)
                + "&amount=" + enc(Parser.display(amount))
                + "&from=" + enc(customer) + "&time=" + enc(tm)
                + "&date=" + enc(dt) + "&bank=" + enc(bank)
                + (test ? "&test=1" : "");
        new Thread(() -> {
            String msg = "";
            boolean ok = false;
            // ยิงซ้ำสูงสุด 3 ครั้ง; PIN ผิด/ล็อก/ไม่มีหน้า /paid หยุดทันที
            for (int attempt = 0; attempt < 3 && !ok; attempt++) {
                if (attempt > 0) {
                    try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                }
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int code = conn.getResponseCode();
                    if (code == 200) { msg = "บอร์ดแสดง \"จ่ายแล้ว\""; ok = true; }
                    else if (code == 403) { msg = "PIN ไม่ถูกต้อง (ดู PIN บนจอบอร์ด หน้าตั้งค่า)"; break; }
                    else if (code == 429) { msg = "ใส่ PIN ผิดหลายครั้ง บอร์ดล็อก 1 นาที"; break; }
                    else if (code == 404 || code == 302) { msg = "บอร์ดไม่มีหน้าจ่ายแล้ว (เบิร์นเทมเพลตสแกนจ่ายด้วย QR รุ่นใหม่)"; break; }
                    else msg = "บอร์ดตอบ HTTP " + code;
                    // ปิด error stream ก่อนยิงรอบถัดไป
                    InputStream es = conn.getErrorStream();
                    if (es != null) es.close();
                } catch (Exception e) {
                    msg = "ต่อบอร์ดไม่ได้: " + e.getClass().getSimpleName()
                            + " (มือถือกับบอร์ดต้องอยู่ Wi-Fi เดียวกัน)";
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
            // Runs once after the loop, so the caller gets a single result whether the first or
            // third try succeeded.
            if (cb != null) cb.result(ok, msg);
        }).start();
    }

}
