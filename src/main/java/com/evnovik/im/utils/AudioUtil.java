/*
 * Plays one voice message at a time through a single MediaPlayer. startPlay stops the previous
 * player first. Completion and stop each release the player and then call their listener. restart
 * resumes a paused player, or replays the last path once the player is gone. The proximity sensor,
 * once registered, switches between earpiece and loudspeaker on each reading; unregisterSensor and
 * release return to normal mode with the speaker on.
 */
package com.evnovik.im.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evnovik.im.common.utils.LogUtils;

/**
 * Plays voice messages, one at a time: starting another stops the current one (the stop listener
 * hears it). With the proximity sensor registered, holding the phone to the ear switches playback
 * to the earpiece.
 */
public class AudioUtil implements SensorEventListener {
    private final Context context;
    private final AudioManager audioManager;
    private MediaPlayer player;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private OnStopListener onStopListener;
    /**
     * The last path given to startPlay. It is kept after the player is released, so restart can
     * play it again from the beginning.
     */
    private String path;

    public AudioUtil(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void setOnStopListener(OnStopListener listener) {
        this.onStopListener = listener;
    }

    public void startPlay(String path) {
        // Stopping first means the stop listener hears about the old player before the new one
        // starts.
        stopPlay();
        this.path = path;
        MediaPlayer p = null;
        try {
            p = new MediaPlayer();
            p.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            p.setDataSource(path);
            // The player is released before the completion listener runs, so by then player is
            // null and restart would replay from the start.
            p.setOnCompletionListener(mp -> {
                releasePlayer();
                if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
            });
            // prepare is synchronous, so a bad path or an unreadable file throws here and is
            // handled below.
            p.prepare();
            p.start();
            // Assigned only after start succeeds, so player never holds an instance that failed to
            // set up.
            player = p;
        } catch (Exception e) {
            LogUtils.e("AudioUtil", String.valueOf(e));
            // On failure p was never stored in player, so it is released here; player is already
            // null after stopPlay.
            if (p != null && p != player) p.release();
            releasePlayer();
        }
    }

    public void pausePlay() {
        if (player != null && player.isPlaying()) player.pause();
    }

    /** Goes on after a pause. */
    public void restart() {
        // After completion or stop the player is null, so the message plays again from the start
        // rather than resuming.
        if (player != null) player.start();
        else if (path != null) startPlay(path);
    }

    /** Stops the playing message, if any; the stop listener hears it. */
    public void stopPlay() {
        if (player == null) return;
        MediaPlayer stopped = player;
        try {
            // stop throws IllegalStateException for a player in the wrong state. That is ignored,
            // and the player is released either way.
            stopped.stop();
        } catch (IllegalStateException ignored) {
        }
        releasePlayer();
        // The listener receives the instance after it has been released.
        if (onStopListener != null) onStopListener.onStop(stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void release() {
        stopPlay();
        unregisterSensor();
    }

    public void registerSensor() {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // On a phone without a proximity sensor nothing is registered, and playback stays on its
        // current route.
        Sensor proximity = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) manager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterSensor() {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager != null) manager.unregisterListener(this);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // Leaving the sensor resets to normal mode on the loudspeaker, whatever the route was
            // before registering.
            audioManager.setSpeakerphoneOn(true);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (audioManager == null || event.values.length == 0) return;
        // A reading below the sensor's maximum range counts as near. For a sensor with range 5, a
        // reading of 0 is near and a reading of 5 is far.
        boolean near = event.values[0] < event.sensor.getMaximumRange();
        audioManager.setMode(near ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        // Near gives communication mode with the speaker off, so sound goes to the earpiece; far
        // gives normal mode on the speaker.
        audioManager.setSpeakerphoneOn(!near);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnStopListener {
        void onStop(MediaPlayer mediaPlayer);
    }
}
