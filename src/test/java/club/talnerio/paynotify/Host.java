/*
 * What the tests and Launch need from the host around the app: the board stand-in of stubs/ run
 * as the README runs it, a Wi-Fi network on loopback for Finder's sweep, a payment notification
 * posted to PayListener as Android posts it, the speech engine's output, and the screen's views.
 */
package club.talnerio.paynotify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

final class Host {
    private Host() {}

    static final String BOARD = "127.0.0.5:8080", PIN = "1234", BOARD_ID = "a1b2";
    private static BlockingQueue<String> board;

    /** Starts stubs/BoardStandIn.java once per run on BOARD; its printed lines queue up. */
    static synchronized void board() throws Exception {
        if (board != null) { board.clear(); return; }
        String[] at = BOARD.split(":");
        java.lang.Process p = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/BoardStandIn.java", at[0], at[1], PIN, BOARD_ID, "ShopBoard")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        String first = lines.poll(60, TimeUnit.SECONDS);
        if (first == null || !first.startsWith("board stand-in")) throw new IllegalStateException(
                "board stand-in did not start: " + first);
        board = lines;
    }

    /** The next line the stand-in prints that starts with prefix ("paid", "qr"). */
    static String boardSaid(String prefix) throws InterruptedException {
        for (String l; (l = board.poll(20, TimeUnit.SECONDS)) != null; ) if (l.startsWith(prefix)) return l;
        throw new AssertionError("the board stand-in printed no " + prefix + " line");
    }

    /** Gives the phone a Wi-Fi network whose address is 127.0.0.1, so a sweep stays on loopback. */
    static void loopbackWifi(Context ctx) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        Network n = ShadowNetwork.newInstance(77);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        shadowOf(cm).addNetwork(n, cm.getActiveNetworkInfo());
        shadowOf(cm).setNetworkCapabilities(n, nc);
        shadowOf(cm).setLinkProperties(n, lp);
    }

    /** Posts a notification of app pkg to PayListener, as Android delivers it. */
    static void post(Context ctx, String pkg, String title, String text) {
        Notification n = new Notification.Builder(ctx, "bank").setContentTitle(title)
                .setContentText(text).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        Robolectric.setupService(PayListener.class).onNotificationPosted(sbn);
    }

    /**
     * What Speaker's engine was last given to say, after the chime's delay. Speaker keeps one
     * engine for the process; the host's engine never reports its start, so it is reported here.
     */
    static String spoken() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ShadowTextToSpeech s = shadowOf((TextToSpeech) speaker("tts").get(null));
        if (!speaker("ready").getBoolean(null)) s.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return s.getLastSpokenText();
    }

    /** Speaker's private static field of that name, opened. */
    static Field speaker(String name) throws Exception {
        Field f = Speaker.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper until cond holds (20 s at most). */
    static void until(BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !cond.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first view of type t under v whose text or hint starts with s (any, when s is null). */
    static <T extends View> T view(View v, Class<T> t, String s) {
        if (t.isInstance(v)) {
            if (s == null) return t.cast(v);
            TextView tv = v instanceof TextView ? (TextView) v : null;
            if (tv != null && (tv.getText().toString().startsWith(s)
                    || (tv.getHint() != null && tv.getHint().toString().startsWith(s)))) return t.cast(v);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = view(((ViewGroup) v).getChildAt(i), t, s);
                if (found != null) return found;
            }
        return null;
    }
}
