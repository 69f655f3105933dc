/*
 * Keeps every announced payment as one tab-separated line (time ms, amount in hundredths, payer,
 * bank) in a small file of the app's own storage. daily sums the lines per local day for the last
 * n days, oldest first and today last, and labels gives those days' "d/M" captions. money formats
 * hundredths the way Today.total formats its sum. All file access locks the class.
 */
package club.talnerio.paynotify;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** บันทึกรายการเงินเข้า + ยอดรายวันสำหรับกราฟ */
public final class PayLog {
    private PayLog() {}

    private static final String FILE = "paylog.tsv";

    // 125050 → "1,250.50"
    public static String money(long hundredths) {
        return String.format(Locale.US, "%,.2f", hundredths / 100.0);
    }

    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[\\t\\n\\r]", " ");
    }

    // เวลา|ยอด(สตางค์)|ผู้โอน|ธนาคาร ต่อท้ายไฟล์
    public static synchronized void add(Context ctx, String amount, String payer, String bank) {
        long satang = Expect.satang(amount);
        if (satang <= 0) return;
        try (Writer w = new FileWriter(new File(ctx.getFilesDir(), FILE), true)) {
            w.write(System.currentTimeMillis() + "\t" + satang + "\t" + clean(payer) + "\t"
                    + clean(bank) + "\n");
        } catch (IOException ignored) { // บันทึกไม่ได้ ไม่ขวางการประกาศ
        }
    }

    // วันที่ของ n วันล่าสุด (เก่า → วันนี้)
    private static String[] days(int n, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -(n - 1));
        String[] out = new String[n];
        for (int i = 0; i < n; i++, c.add(Calendar.DAY_OF_YEAR, 1)) out[i] = f.format(c.getTime());
        return out;
    }

    public static String[] labels(int n) {
        return days(n, "d/M");
    }

    // ยอดรวม (สตางค์) ต่อวัน n วันล่าสุด
    public static synchronized long[] daily(Context ctx, int n) {
        String[] keys = days(n, "yyyy-MM-dd");
        long[] out = new long[n];
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        File file = new File(ctx.getFilesDir(), FILE);
        if (!file.exists()) return out;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            for (String l; (l = r.readLine()) != null; ) {
                String[] c = l.split("\t", -1);
                if (c.length < 2) continue;
                String day = f.format(new Date(Long.parseLong(c[0])));
                for (int i = 0; i < n; i++) if (keys[i].equals(day)) out[i] += Long.parseLong(c[1]);
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return out;
    }
}
