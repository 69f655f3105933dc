/*
 * The app's start in its host, Robolectric (see README):
 *   mvn -q test -Dtest=Launch -Dboard=127.0.0.5:8080 -Dpin=1234 [-Dtitle=.. -Dtext=.. -Dpkg=..]
 * Puts board and pin into Board.prefs, gives the phone a Wi-Fi network on 127.0.0.1, builds
 * MainActivity and prints the texts it shows. With a title and text, posts them to PayListener as
 * a notification of app pkg and prints what was spoken, the board's reply and the screen again.
 */
package club.talnerio.paynotify;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Board.prefs(ctx).edit().putString("board", System.getProperty("board", ""))
                .putString("pin", System.getProperty("pin", "")).commit();
        Host.loopbackWifi(ctx);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(a.getWindow().getDecorView());
        String title = System.getProperty("title");
        if (title == null) return;
        Host.post(ctx, System.getProperty("pkg", "th.example.bank"), title, System.getProperty("text", ""));
        System.out.println("spoken: " + Host.spoken());
        Host.until(() -> !ShadowLog.getLogsForTag(PayListener.TAG).isEmpty());
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(PayListener.TAG);
        System.out.println(log.get(log.size() - 1).msg);
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText(), h = ((TextView) v).getHint();
            if (t.length() > 0 || h != null) System.out.println(t.length() > 0 ? t : "(" + h + ")");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
