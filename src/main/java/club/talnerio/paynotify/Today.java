/*
 * Keeps a per-day running total and count of amounts in the preferences from Board.prefs. Every
 * read and add first calls roll, which compares the stored day string with the current local date
 * and zeroes sum and count when they differ. The sum is kept in hundredths as a long and formatted
 * only when read, and all public methods lock the class.
 */
package club.talnerio.paynotify;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// A running sum for "today".
//
// The current day is stored beside the sum, so a new day replaces rather than
// adds — the phone need not be awake at midnight.
public final class Today {
    private Today() { }

    private static String day() {
        // Uses the default time zone; Locale.US keeps the digits ASCII so stored and fresh strings
        // compare reliably.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static void roll(SharedPreferences p) {
        String today = day();
        // The empty default makes first use store today and zero both values.
        if (!today.equals(p.getString("today_day", ""))) {
            p.edit().putString("today_day", today)
                    .putLong("today_sum", 0).putInt("today_cnt", 0).apply();
        }
    }

    // Amounts are stored in hundredths as a long; unparsable or non-positive
    // amounts are ignored.
    public static synchronized void add(Context ctx, String amount) {
        final long scaled;
        try {
            // Commas are stripped and the product rounded, e.g. "1,234.5" becomes 1234.5 and then
            // 123450.
            scaled = Math.round(Double.parseDouble(amount.replace(",", "")) * 100);
        } catch (NumberFormatException e) { return; }
        if (scaled <= 0) return;
        SharedPreferences p = Board.prefs(ctx);
        roll(p);
        // apply writes to disk asynchronously, but the in-memory values update at once, so a
        // following read sees the new sum.
        p.edit().putLong("today_sum", p.getLong("today_sum", 0) + scaled)
                .putInt("today_cnt", p.getInt("today_cnt", 0) + 1).apply();
    }

    // Zeroing starts the count from now rather than from midnight.
    public static synchronized void reset(Context ctx) {
        Board.prefs(ctx).edit().putString("today_day", day())
                .putLong("today_sum", 0).putInt("today_cnt", 0).apply();
    }

    // Today's sum with grouping separators and two decimals, e.g. "2,500.00".
    public static synchronized String total(Context ctx) {
        SharedPreferences p = Board.prefs(ctx);
        roll(p);
        // E.g. a stored 250000 becomes 2500.0 and then "2,500.00".
        return String.format(Locale.US, "%,.2f", p.getLong("today_sum", 0) / 100.0);
    }

    public static synchronized int count(Context ctx) {
        SharedPreferences p = Board.prefs(ctx);
        roll(p);
        return p.getInt("today_cnt", 0);
    }
}
