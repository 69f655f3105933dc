/*
 * Custom view that draws one bar per entry of a value array, optionally paired with a faded bar
 * from an earlier period, plus a dashed line at the average of the non-zero entries and a text
 * caption with the maximum. setData stores the arrays and redraws. onDraw scales every bar against
 * one shared maximum. Touches map the finger's x position to a bar index, which updates the
 * highlight and reports the index through the Pick callback.
 */
package club.talnerio.paynotify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** กราฟแท่งรายวัน + เส้นค่าเฉลี่ย + แท่งช่วงก่อน (ถ้ามี) */
public class BarChart extends View {
    /**
     * Receives the index of the bar under the finger, only when it differs from the current
     * selection.
     */
    public interface Pick { void picked(int index); }

    private long[] values = new long[0];
    private long[] prev;
    private String[] labels = new String[0];
    private int selected = -1;
    private Pick pick;
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final float dp;

    public BarChart(Context c) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        text.setTextSize(10 * dp);
        text.setColor(0xFF64748B);
        text.setTextAlign(Paint.Align.CENTER);
        line.setColor(0xFF94A3B8);
        line.setStrokeWidth(dp);
        line.setPathEffect(new DashPathEffect(new float[]{4 * dp, 4 * dp}, 0));
    }

    /**
     * The arrays are stored by reference and indexed with the same i, so prev (when non-null) and
     * l should be at least as long as v; sel of -1 highlights nothing.
     */
    public void setData(long[] v, long[] prev, String[] l, int sel) {
        values = v; this.prev = prev; labels = l; selected = sel;
        invalidate();
    }

    public void setOnPick(Pick p) { pick = p; }

    @Override protected void onDraw(Canvas cv) {
        int n = values.length;
        if (n == 0) return;
        // Starting at 1 keeps the height division from dividing by zero when every value is 0, and
        // folding prev in puts both bar sets on one scale.
        long max = 1;
        if (prev != null) for (long x : prev) max = Math.max(max, x);
        long sum = 0; int dn = 0;
        // Only days with a value above zero count toward the average, so empty days do not pull
        // the dashed line down.
        for (long x : values) { max = Math.max(max, x); if (x > 0) { sum += x; dn++; } }
        float w = getWidth(), h = getHeight();
        float padTop = 14 * dp, padBot = 16 * dp;
        float slot = w / n;
        float gap = Math.max(1, slot * 0.2f);
        // Thins labels to about one per 22dp, e.g. 30 bars on a 300px view at density 1 gives
        // ceil(30 / 13.6) = 3, so every third label is drawn.
        int every = Math.max(1, (int) Math.ceil(n / (w / (22 * dp))));
        for (int i = 0; i < n; i++) {
            float left = i * slot;
            float hv = (h - padTop - padBot) * values[i] / max;
            float b0 = left + gap / 2, b2 = left + slot - gap / 2, b1 = (b0 + b2) / 2;
            // แท่งช่วงก่อน = ครึ่งซ้าย, แท่งปัจจุบัน = ครึ่งขวา
            if (prev != null) {
                if (prev[i] > 0) {
                    float hp = (h - padTop - padBot) * prev[i] / max;
                    bar.setColor(0x9964748B);
                    r.set(b0, h - padBot - Math.max(hp, 2 * dp), b1, h - padBot);
                    cv.drawRoundRect(r, 2 * dp, 2 * dp, bar);
                }
                // With an earlier-period bar present, the current bar is narrowed to the right
                // half of the slot.
                b0 = b1;
            }
            bar.setColor(i == selected ? 0xFFF59E0B : (values[i] > 0 ? 0xFF16A34A : 0xFFE2E8F0));
            // A positive value is at least 2dp tall so it stays visible, and a zero value becomes
            // a 1dp grey stub.
            r.set(b0, h - padBot - (values[i] > 0 ? Math.max(hv, 2 * dp) : dp), b2, h - padBot);
            cv.drawRoundRect(r, 2 * dp, 2 * dp, bar);
            if (i % every == 0 || i == selected) {
                text.setColor(i == selected ? 0xFFB45309 : 0xFF64748B);
                cv.drawText(labels[i], left + slot / 2, h - 3 * dp, text);
            }
        }
        // เส้นประ = ยอดเฉลี่ย/วันที่มียอด
        if (dn > 0) {
            // Uses the same scale as the bars, so the line sits at the height a bar of value
            // sum/dn would reach.
            float ya = h - padBot - (h - padTop - padBot) * ((float) sum / dn) / max;
            cv.drawLine(0, ya, w, ya, line);
        }
        text.setColor(0xFF64748B);
        text.setTextAlign(Paint.Align.LEFT);
        // The Thai caption prefix reads roughly "maximum", followed by the formatted max.
        cv.drawText("สูงสุด " + PayLog.money(max), 0, 10 * dp, text);
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (values.length == 0) return false;
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE
                || e.getAction() == MotionEvent.ACTION_UP) {
            // Stops a scrolling parent from taking over the gesture, so dragging across the chart
            // keeps moving the selection.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Divides x by the slot width and clamps the result, so a finger dragged past either
            // edge selects the first or last bar.
            int i = (int) (e.getX() / ((float) getWidth() / values.length));
            i = Math.max(0, Math.min(values.length - 1, i));
            if (i != selected) {
                selected = i;
                invalidate();
                if (pick != null) pick.picked(i);
            }
            return true;
        }
        return super.onTouchEvent(e);
    }
}
