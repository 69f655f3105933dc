/*
 * Plays an optional chime and speaks Thai text through one shared TextToSpeech engine, optionally
 * holding transient ducking audio focus around it. announce drives the flow: it initialises the
 * engine, requests focus and schedules its release, plays the chime, counts the utterance in
 * speaking, then hands the text to say, after a delay when needed. Until the engine's init
 * callback reports success, say parks the line in pending and the callback speaks it. Completion
 * callbacks of these lines go through spoken, which schedules focus release once the count reaches
 * zero. The single unduck runnable is rescheduled each time, so only the latest deadline applies.
 */
package club.talnerio.paynotify;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

// Thai text-to-speech announcements, with optional audio-focus ducking of
// whatever else is playing.
public final class Speaker {
    // Speech rate multiplier: default and clamping bounds.
    static final float RATE_DEFAULT = 1.4f;
    static final float RATE_MIN = 0.5f;
    static final float RATE_MAX = 2.0f;

    /**
     * Created once by init and null before it.
     */
    private static TextToSpeech tts;
    /**
     * Set only in the init callback on success; if initialisation fails it stays false and lines
     * keep parking in pending.
     */
    private static boolean ready;
    /**
     * Holds one line; a later say before the engine is ready replaces it.
     */
    private static String pending;
    // How many utterances are queued or speaking. Focus is released only once
    // the last one ends.
    private static int speaking;
    private static AudioManager audio;
    private static AudioFocusRequest focus;
    // Upper bound on holding focus while speech is expected, so an utterance
    // that never reports completion cannot keep other audio ducked.
    private static final long DUCK_MAX_MS = 15_000L;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in unduckSoon cancels the earlier scheduled release.
     */
    private static final Runnable unduck = Speaker::unduck;
    // Last rate applied to the engine.
    private static float rate = RATE_DEFAULT;

    /**
     * Shared by the engine output and the focus request, so focus is requested for the same kind
     * of stream the speech plays on.
     */
    static final AudioAttributes MEDIA = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    private Speaker() { }

    /**
     * Idempotent after the first call; the listener runs later, outside this lock, so it takes the
     * class monitor itself.
     */
    public static synchronized void init(Context ctx) {
        if (tts != null) return;
        audio = ctx.getApplicationContext().getSystemService(AudioManager.class);
        tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
            synchronized (Speaker.class) {
                if (status != TextToSpeech.SUCCESS) return; // unspoken > crashed
                tts.setLanguage(new Locale("th", "TH"));
                tts.setAudioAttributes(MEDIA);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) { }
                    // Every outcome of an announced line counts as finished, so a failed or
                    // flushed one still lets focus go; a preview was never counted.
                    @Override public void onDone(String id) { if ("pay".equals(id)) spoken(); }
                    @Override public void onError(String id) { if ("pay".equals(id)) spoken(); }
                    @Override public void onStop(String id, boolean interrupted) {
                        if ("pay".equals(id)) spoken();
                    }
                });
                ready = true;
                if (pending != null) {
                    // Uses the rate the parking say call read from preferences.
                    tts.setSpeechRate(rate);
                    tts.speak(pending, TextToSpeech.QUEUE_ADD, null, "pay");
                    pending = null;
                }
            }
        });
    }

    /**
     * @param muteDuring  duck whatever else the phone is playing for the
     *                    length of the announce.
     */
    public static void announce(Context ctx, String line, boolean chime, boolean tts,
                                boolean muteDuring) {
        announce(ctx, line, chime, tts, muteDuring, "");
    }

    /**
     * @param speechSuffix text appended to the spoken line only; ignored when
     *                     {@code tts} is false.
     */
    public static void announce(Context ctx, String line, boolean chime, boolean tts,
                                boolean muteDuring, String speechSuffix) {
        Context app = ctx.getApplicationContext();
        init(app);
        // With neither output, no focus is requested.
        if (!chime && !tts) return;
        if (muteDuring) {
            duck();
            // With speech, or while earlier speech is still being read, hold focus up to the
            // bound; the last finished utterance releases it earlier. Otherwise a chime alone
            // needs only its length.
            synchronized (Speaker.class) {
                unduckSoon(tts || (ready && speaking > 0) ? DUCK_MAX_MS
                        : Chime.durationMs() + 400);
            }
        }
        if (chime) Chime.play();
        if (!tts) return;
        String speech = Parser.speech(line)
                + (speechSuffix == null || speechSuffix.isEmpty() ? "" : " " + speechSuffix);
        synchronized (Speaker.class) {
            // Counted before any delay, so an earlier utterance finishing meanwhile leaves the
            // count above zero and spoken does not release focus.
            speaking++;
        }
        // Wait for the chime to finish, or briefly for the duck to take effect.
        long delay = chime ? Chime.durationMs() + 150 : (muteDuring ? 300 : 0);
        if (delay > 0) {
            main.postDelayed(() -> say(app, speech), delay);
        } else {
            say(app, speech);
        }
    }

    // Reads the stored rate on every call; if the engine is still binding, the
    // utterance parks in `pending` and the init callback flushes it.
    public static synchronized void say(Context ctx, String line) {
        init(ctx);
        // Re-read each call so a rate changed in settings applies to the next line, overriding any
        // preview speed.
        rate = rate(ctx);
        if (ready) {
            // QUEUE_ADD so a tip overlapping another lands behind it, in
            // order, instead of flushing the line already being read.
            tts.setSpeechRate(rate);
            tts.speak(line, TextToSpeech.QUEUE_ADD, null, "pay");
        } else {
            // The replaced line is never spoken, so its count goes with it.
            if (pending != null) speaking--;
            pending = line;
        }
    }

    // Stored speed multiplier, clamped to [RATE_MIN, RATE_MAX].
    public static float rate(Context ctx) {
        // An unset key yields 1.4; a stored 3.0 clamps to 2.0 and 0.2 to 0.5.
        float stored = Board.prefs(ctx).getFloat("speech_rate", RATE_DEFAULT);
        return Math.max(RATE_MIN, Math.min(RATE_MAX, stored));
    }

    // Speaks a sample line at the given rate, replacing anything queued.
    public static synchronized void preview(Context ctx, float speed, String line) {
        init(ctx);
        // The speed is not clamped here, and is kept even when the engine is not ready yet.
        rate = speed;
        if (!ready) return;
        tts.setSpeechRate(speed);
        // Flushed lines report a stop; the preview's own id keeps it out of spoken.
        tts.speak(line, TextToSpeech.QUEUE_FLUSH, null, "preview");
    }

    // Release focus only once the last utterance has left the queue, so a tip
    // arriving behind the one ending keeps other audio ducked.
    private static synchronized void spoken() {
        // The guard keeps the count from going negative when a callback arrives for something
        // never counted.
        if (speaking > 0) speaking--;
        if (speaking == 0) unduckSoon(300);
    }

    private static synchronized void duck() {
        if (audio == null) return;
        // Built lazily once and reused, so the abandon call releases the same request that was
        // granted.
        if (focus == null) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(MEDIA)
                    .setOnAudioFocusChangeListener(change -> { }, main)
                    .build();
        }
        audio.requestAudioFocus(focus);
    }

    /**
     * Not synchronized; it only touches the handler, which accepts posts from any thread.
     */
    private static void unduckSoon(long ms) {
        main.removeCallbacks(unduck);
        main.postDelayed(unduck, ms);
    }

    private static synchronized void unduck() {
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
    }
}
