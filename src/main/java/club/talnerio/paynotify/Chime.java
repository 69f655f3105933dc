/*
 * Plays a short tone sequence synthesised in code, so no audio asset is needed. TUNE lists
 * (frequency Hz, duration ms) pairs, and a frequency of 0 means silence. samples renders the whole
 * sequence once into 16-bit mono PCM at 44.1 kHz and caches it. play writes that buffer to a
 * static AudioTrack on a new thread, waits out the duration, then releases the track.
 */
package club.talnerio.paynotify;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/** เสียงตอนเงินเข้า (สังเคราะห์ด้วย AudioTrack ไม่ต้องมีไฟล์เสียง): ระฆัง 3 โน้ต */
public final class Chime {
    private static short[] pcm;
    private static final int RATE = 44100;
    private static final int[][] TUNE = {
            {1319, 110}, {0, 40}, {1760, 110}, {0, 40}, {2637, 320}
    };

    private Chime() {}

    public static int durationMs() {
        int t = 0;
        for (int[] n : TUNE) t += n[1];
        return t;
    }

    /**
     * Synchronized so that concurrent first calls build the cache only once; later calls return
     * the same array.
     */
    private static synchronized short[] samples() {
        if (pcm != null) return pcm;
        // With the durations summing to 620 ms, this is 620 * 44100 / 1000 = 27342 samples.
        int total = durationMs() * RATE / 1000;
        short[] out = new short[total];
        int pos = 0;
        for (int[] n : TUNE) {
            int len = n[1] * RATE / 1000;
            for (int i = 0; i < len && pos < total; i++, pos++) {
                // Here continue still advances pos, so the slot stays zero and becomes silence.
                if (n[0] == 0) continue; // โน้ตพัก
                double t = i;
                // Ramps up linearly over 5 ms (about 220 samples) to avoid a click, then decays
                // exponentially to e^-3, about 5%, by the end of the note.
                double env = Math.min(1.0, t / (RATE * 0.005)) * Math.exp(-3.0 * t / len);
                double sec = t / RATE;
                double wave = Math.sin(2 * Math.PI * n[0] * sec)
                        + 0.3 * Math.sin(2 * Math.PI * 2 * n[0] * sec);
                // The fundamental plus a 0.3 second harmonic peaks at 1.3, so dividing by 1.3 and
                // scaling by 0.8 keeps samples within 80% of the 16-bit range.
                out[pos] = (short) (wave / 1.3 * env * 0.8 * Short.MAX_VALUE);
            }
        }
        pcm = out;
        return out;
    }

    public static void play() {
        new Thread(() -> {
            short[] s = samples();
            AudioTrack at = null;
            try {
                // In static mode the buffer must hold the whole clip, which is two bytes per
                // 16-bit sample.
                at = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(s.length * 2)
                        .build();
                at.write(s, 0, s.length);
                at.play();
                // play() returns immediately, so the thread sleeps through the clip plus 100 ms
                // before release, which would otherwise cut the sound off.
                Thread.sleep(durationMs() + 100);
            } catch (Exception ignored) {
            } finally {
                if (at != null) at.release();
            }
        }).start();
    }
}
