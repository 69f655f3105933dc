/*
 * Parser's rules: which notifications are payments and what is read from them, and how amounts
 * are worded for the board and for speech.
 */
package club.talnerio.paynotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/**
 * Checks Parser.read on sample notifications, which takes a source, title, text and post time and
 * returns a Pay of amount, payer, bank and slip time, or null when it is not taken as a payment;
 * display and speech are checked as plain string functions.
 */
public class ParserTest {
    @Test public void readsPaymentsWithAndWithoutCommas() {
        Parser.Pay p = Parser.read("KBank", "เงินเข้าบัญชี",
                "รับโอนจาก นาย ก ขาว 1,250.50 บาท เวลา 09:05 ยอดคงเหลือ 20,000.00 บาท", 0);
        // The amount loses its thousands comma, 1,250.50 becoming 1250.50, and the time written in
        // the text, 09:05, wins over the post time 0.
        assertEquals("1250.50|นาย ก ขาว|KBank|09:05",
                p.amount + "|" + p.payer + "|" + p.bank + "|" + p.slipTime);

        long t = System.currentTimeMillis();
        p = Parser.read("th.bank.app", "โอนเงินเข้า", "฿500 จาก สมหญิง", t);
        // With no time in the text, slipTime is the post time t as HH:mm, so the expected value is
        // built from t itself.
        assertEquals("500|สมหญิง|th.bank.app|" + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(t)),
                p.amount + "|" + p.payer + "|" + p.bank + "|" + p.slipTime);
        // line() pads the amount, so 500 is worded as 500.00.
        assertEquals("เงินเข้า 500.00 บาท จาก สมหญิง", p.line());
    }

    @Test public void otherNotificationsAreNotPayments() {
        assertNull(Parser.read("KBank", "โอนเงินออก", "โอน 500.00 บาท ให้ สมชาย", 0));
        assertNull(Parser.read("Chat", "เงินเข้าแล้วนะ", "บัญชี 123-4-56789 เวลา 10:00", 0));
        assertNull(Parser.read("KBank", "เงินเข้า", "0.00 บาท", 0));
    }

    @Test public void amountsAreWordedForTheBoardAndForSpeech() {
        assertEquals("1,250.50", Parser.display("1250.5"));
        assertEquals("1,250.50", Parser.display("1,250.50"));
        assertEquals("เงินเข้า 1250 บาท 50 สตางค์ จาก ก เวลา 14:30",
                Parser.speech("เงินเข้า 1,250.50 บาท จาก ก เวลา 14:30"));
        assertEquals("ยอด 300 บาท · 7 บาท 5 สตางค์", Parser.speech("ยอด ฿300.00 · 7.05THB"));
    }
}
