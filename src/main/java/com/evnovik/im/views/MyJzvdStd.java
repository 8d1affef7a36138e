package com.evnovik.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.jzvd.JzvdStd;

/**
 * The video player of the trends: a tap on the still picture (before playing) goes to the click
 * listener, e.g. to open the full-screen preview; other taps control the player as usual.
 */
public class MyJzvdStd extends JzvdStd {
    /** The still picture shown before playing (the player's poster). */
    public ImageView thumbImageView;
    private setOnVideoPlayerClick onVideoPlayerClickLister;

    public MyJzvdStd(Context context) {
        super(context);
        thumbImageView = posterImageView;
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbImageView = posterImageView;
    }

    public void setOnVideoPlayerClickLister(setOnVideoPlayerClick listener) {
        this.onVideoPlayerClickLister = listener;
    }

    public setOnVideoPlayerClick getOnVideoPlayerClickLister() {
        return onVideoPlayerClickLister;
    }

    @Override
    public void onClick(View v) {
        if (onVideoPlayerClickLister != null && v == thumbImageView) {
            onVideoPlayerClickLister.onVideoPlayerClick();
            return;
        }
        super.onClick(v);
    }

    /** Hears a tap on the player's still picture. */
    public interface setOnVideoPlayerClick {
        void onVideoPlayerClick();
    }
}
