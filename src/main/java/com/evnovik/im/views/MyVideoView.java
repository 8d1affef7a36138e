/*
 * Keeps the MediaPlayer that VideoView passes to its prepared callback and applies the stored
 * looping and mute flags to it, so settings made before preparation take effect once it is ready.
 * The caller's prepared listener is held aside and called after that. stop and release drop the
 * player, so the size getters return 0 until the next preparation.
 */
package com.evnovik.im.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that can loop, be muted, and tells the size of its video once prepared.
 */
public class MyVideoView extends VideoView {
    private MediaPlayer player;
    private MediaPlayer.OnPreparedListener preparedListener;
    private boolean looping;
    private boolean muted;

    public MyVideoView(Context context) {
        this(context, null);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed through super so the overriding setter below cannot replace it.
        super.setOnPreparedListener(mp -> {
            player = mp;
            mp.setLooping(looping);
            if (muted) mp.setVolume(0f, 0f);
            if (preparedListener != null) preparedListener.onPrepared(mp);
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        // Kept here instead of being handed to VideoView, which would replace the internal
        // listener that captures the player.
        this.preparedListener = listener;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) player.setLooping(looping);
    }

    public void setMute() {
        muted = true;
        if (player != null) player.setVolume(0f, 0f);
    }

    public int getVideoWidth() {
        return player == null ? 0 : player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player == null ? 0 : player.getVideoHeight();
    }

    public void stop() {
        stopPlayback();
        player = null;
    }

    /** Pauses when the page is left. */
    public void leave() {
        if (isPlaying()) pause();
    }

    public void release() {
        stopPlayback();
        player = null;
    }
}
