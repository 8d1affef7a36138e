package com.evnovik.im.common.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The sounds of the app: a beep for a new message, a repeating ring for an incoming call, and a
 * tone when a call is hung up. There is no bundled sound file, so the system tone generator plays
 * them.
 */
public final class SoundPlayUtils {
    private static ToneGenerator generator;
    private static Thread ringing;

    private SoundPlayUtils() {
    }

    private static synchronized ToneGenerator generator() {
        if (generator == null) {
            try {
                generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            } catch (RuntimeException e) {
                LogUtils.e("SoundPlayUtils", String.valueOf(e));
            }
        }
        return generator;
    }

    private static void play(int tone, int durationMs) {
        ToneGenerator g = generator();
        if (g != null) g.startTone(tone, durationMs);
    }

    public static void messagePlay() {
        play(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    /** Rings until stopPlay. */
    public static synchronized void incomingTelegram() {
        if (ringing != null) return;
        ringing = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    play(ToneGenerator.TONE_SUP_RINGTONE, 1000);
                    Thread.sleep(2000);
                }
            } catch (InterruptedException ignored) {
            }
        });
        ringing.start();
    }

    public static void handUpPlay() {
        stopPlay();
        play(ToneGenerator.TONE_PROP_NACK, 300);
    }

    public static synchronized void stopPlay() {
        if (ringing != null) {
            ringing.interrupt();
            ringing = null;
        }
        if (generator != null) generator.stopTone();
    }
}
