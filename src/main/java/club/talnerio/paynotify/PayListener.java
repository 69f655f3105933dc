/*
 * The notification listener that Android binds once the user grants notification access. Each
 * posted notification goes to Parser; a payment is added to today's total, recorded in PayLog,
 * compared with the expected amount, announced, and sent to the board. The board's answer arrives
 * on Board's worker thread and is only logged, as a service has no screen.
 */
package club.talnerio.paynotify;

import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/** รับแจ้งเตือนเงินเข้า → ยอดวันนี้ / บันทึก / เทียบยอด / ประกาศ / บอร์ด */
public class PayListener extends NotificationListenerService {
    static final String TAG = "PayNotify";

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        Parser.Pay pay = Parser.read(this, sbn);
        if (pay == null) return; // ไม่ใช่เงินเข้า
        Today.add(this, pay.amount);
        PayLog.add(this, pay.amount, pay.payer, pay.bank);
        Expect.Match match = Expect.check(this, Expect.satang(pay.amount), pay.slipTime);
        SharedPreferences p = Board.prefs(this);
        Speaker.announce(this, pay.line(), p.getBoolean("chime", true), p.getBoolean("speech", true),
                p.getBoolean("duck", true), match == null ? "" : match.speech());
        Board.sendPaid(this, pay.amount, pay.payer, pay.bank,
                (ok, msg) -> Log.i(TAG, "board: " + msg));
    }
}
