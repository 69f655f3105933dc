/*
 * Keeps an expected payment amount in satang from two sources in shared preferences: a phone
 * amount with an expiry time and a board amount with none. It then compares a paid amount against
 * them. phone and board write the amounts. check reads them, prefers an exact match (phone before
 * board), otherwise falls back to phone then board, and records the outcome under LAST. Match
 * turns the comparison into a display note and a short Thai spoken message.
 */
package club.talnerio.paynotify;

import android.content.Context;
import android.content.SharedPreferences;

// ยอดคาดหวัง (ยอดจาก QR ที่เพิ่งสร้าง): มาได้ 2 ทาง = QR บนมือถือ / QR บนบอร์ด.
// ใช้เทียบกับยอดที่จ่ายจริง: ตรง / ขาด / เกิน. ยอดมือถือมีเวลาหมดอายุ และถ้าตรงแล้วใช้แล้วทิ้ง.

public final class Expect {
    private Expect() {}

    static final long LEAVE_MS = 120_000L;
    static final long SHARED_MS = 60 * 60_000L; // 60 นาที

    /**
     * Preference key whose value is a pipe-separated record of the most recent comparison, written
     * by check.
     */
    static final String LAST = "match_last";

    public static final class Match {
        public final long expect, paid; // สตางค์
        public final boolean phone;     // true=QR บนมือถือ / false=QR บนบอร์ด

        Match(long expect, long paid, boolean phone) {
            this.expect = expect;
            this.paid = paid;
            this.phone = phone;
        }

        public boolean ok() {
            return paid == expect;
        }

        private String where() {
            return phone ? "QR บนมือถือ" : "QR บนบอร์ด";
        }

        public String note() {
            if (ok()) return "✓ ตรงกับ" + where() + " " + PayLog.money(expect) + " บาท";
            return "⚠ ไม่ตรงกับ" + where() + " (" + PayLog.money(expect) + " บาท) · "
                    + (paid < expect ? "ขาด " : "เกิน ") + PayLog.money(Math.abs(paid - expect)) + " บาท";
        }

        public String speech() { // คำไทย สั้น — เฉพาะกรณีไม่ตรง
            if (ok()) return "";
            long d = Math.abs(paid - expect);
            // Splits the difference into baht and satang, e.g. d = 1250 gives 12 baht then 50
            // satang, while d = 300 leaves out the satang part.
            String diff = (d / 100) + " บาท" + (d % 100 > 0 ? " " + (d % 100) + " สตางค์" : "");
            return paid < expect ? "ยอดไม่ครบ ขาดอีก " + diff : "ยอดเกิน " + diff;
        }
    }

    static long satang(String s) { // แปลง "12,345.50" → 1234550 สตางค์; รูปแบบผิด → 0
        try {
            // Rounding rather than casting keeps "0.29" at 29, since 0.29 * 100 is slightly below
            // 29 as a double; null, empty or non-numeric input throws and becomes 0.
            return Math.round(Double.parseDouble(s.trim().replace(",", "")) * 100);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void phone(Context ctx, long satang, long untilMs) {
        SharedPreferences.Editor e = Board.prefs(ctx).edit();
        // Zero or negative removes both keys, so check sees no phone amount at all.
        if (satang > 0)
            e.putLong("exp_phone", satang).putLong("exp_phone_until", untilMs);
        else e.remove("exp_phone").remove("exp_phone_until");
        e.apply();
    }

    public static void board(Context ctx, String amountStr) {
        // A null amount becomes an empty string that fails parsing, storing 0, which check treats
        // as no board amount.
        Board.prefs(ctx).edit().putLong("exp_board", satang(amountStr == null ? "" : amountStr)).apply();
    }

    // เทียบยอดที่จ่ายกับยอดคาดหวัง (ยอดที่ตรงก่อน มือถือก่อนบอร์ด); คืน null=ไม่มียอดคาดหวัง
    public static synchronized Match check(Context ctx, long paidSatang, String slipTime) {
        // The lock keeps two concurrent calls from both matching and consuming the same phone
        // amount.
        SharedPreferences p = Board.prefs(ctx);
        long phoneAmt = p.getLong("exp_phone", 0);
        // A missing expiry key reads as 0, so a stored phone amount without one counts as expired.
        if (phoneAmt > 0 && System.currentTimeMillis() > p.getLong("exp_phone_until", 0))
            phoneAmt = 0; // หมดอายุ
        long boardAmt = p.getLong("exp_board", 0);
        Match m = null;
        // Example: phone 5000, board 3000, paid 3000 gives an ok board match; paid 4000 matches
        // neither and falls to the phone amount with a 1000 shortfall.
        if (phoneAmt > 0 && phoneAmt == paidSatang) m = new Match(phoneAmt, paidSatang, true);
        else if (boardAmt > 0 && boardAmt == paidSatang)
            m = new Match(boardAmt, paidSatang, false);
        else if (phoneAmt > 0) m = new Match(phoneAmt, paidSatang, true);
        else if (boardAmt > 0) m = new Match(boardAmt, paidSatang, false);
        if (m == null) return null;
        SharedPreferences.Editor e = p.edit();
        // Only an exact phone match is consumed; the board amount and a mismatched phone amount
        // stay for later payments.
        if (m.phone && m.ok()) e.remove("exp_phone").remove("exp_phone_until"); // ใช้แล้วทิ้ง: ยอดมือถือตรง
        // เก็บผลล่าสุด: เวลา|ยอดคาดหวัง|ยอดจ่าย|ทาง(1=มือถือ)|เวลาสลิป
        e.putString(LAST, System.currentTimeMillis() + "|" + m.expect + "|" + m.paid + "|"
                + (m.phone ? 1 : 0) + "|" + (slipTime == null ? "" : slipTime)).apply();
        return m;
    }
}
