/*
 * Holds a list of sample heights and a playback fraction from 0 to 1. onDraw lays the samples out
 * as equal-width bars and colours each bar by whether its centre lies before that fraction. start
 * drives the fraction with a linear ValueAnimator over the given duration. Each frame redraws and
 * reports the remaining whole seconds to the listener, but only when that number changes. pause
 * and restart act on the running animator, and stop resets to nothing played.
 */
package com.evnovik.im.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.evnovik.im.common.utils.DateFormatHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The waveform of a voice message: one bar per loudness sample (10 to 250), the played part in the
 * wave colour. While playing, the remaining time is reported to the listener each second.
 */
public class WaveView extends View {
    /**
     * Samples are scaled against this ceiling; larger values are drawn at full height.
     */
    private static final int SAMPLE_MAX = 250;
    private final List<Integer> data = new ArrayList<>();
    private final Paint played = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rest = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;
    private long duration;
    /**
     * -1 differs from any remaining time a non-negative duration yields, so the first frame after
     * start always reports.
     */
    private int lastReported = -1;
    private OnCurrentTimeListener onCurrentTimeListener;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        played.setColor(0xFF2F7CF6);
        rest.setColor(0xFFBBBBBB);
        setNormalData();
    }

    public void setmWaveColor(int color) {
        played.setColor(color);
        invalidate();
    }

    public void setOnCurrentTimeListener(OnCurrentTimeListener listener) {
        this.onCurrentTimeListener = listener;
    }

    /** A flat, quiet wave for a message without samples. */
    public void setNormalData() {
        data.clear();
        // Twenty bars at 40 of 250, that is 16% of the view height each.
        for (int i = 0; i < 20; i++) data.add(40);
        invalidate();
    }

    public void clear() {
        data.clear();
        progress = 0;
        invalidate();
    }

    /**
     * Replaces rather than appends; null leaves the wave empty, and onDraw then draws nothing.
     */
    public void addData(List<Integer> samples) {
        data.clear();
        if (samples != null) data.addAll(samples);
        invalidate();
    }

    /** Plays the wave over duration milliseconds from the start. */
    public void start(long duration) {
        // Cancels any earlier animator first, so two animators never update progress together.
        stopAnimator();
        this.duration = duration;
        lastReported = -1;
        animator = ValueAnimator.ofFloat(0f, 1f);
        // At least 1 ms, because ValueAnimator rejects a negative duration; a zero duration then
        // runs to the end at once.
        animator.setDuration(Math.max(1, duration));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            report();
            invalidate();
        });
        animator.start();
    }

    public void pause() {
        if (animator != null) animator.pause();
    }

    public void restart() {
        if (animator != null) animator.resume();
    }

    /** Back to the start, nothing played. */
    public void stop() {
        stopAnimator();
        progress = 0;
        invalidate();
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void report() {
        // Rounded up to whole seconds: duration 3500 ms at progress 0.5 leaves 1750 ms, reported
        // as 2; the seconds go as a string to DateFormatHelper.getDuration.
        int remaining = (int) Math.ceil(duration * (1 - progress) / 1000.0);
        if (remaining != lastReported && onCurrentTimeListener != null) {
            lastReported = remaining;
            onCurrentTimeListener.currentPlayTime(DateFormatHelper.INSTANCE.getDuration(String.valueOf(remaining)));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) return;
        // Each sample gets an equal slot of the width, and its bar fills 60% of the slot, centred,
        // at least 1 px; for example, 20 samples on 400 px give slot 20, bar 12, and 4 px either
        // side.
        float slot = getWidth() / (float) data.size();
        float barWidth = Math.max(1f, slot * 0.6f);
        float mid = getHeight() / 2f;
        for (int i = 0; i < data.size(); i++) {
            // Height scales with the sample, capped at the view height and floored at 2 px so
            // quiet samples stay visible; 125 on a 50 px view gives 25 px.
            float h = Math.max(2f, getHeight() * Math.min(SAMPLE_MAX, data.get(i)) / (float) SAMPLE_MAX);
            float left = i * slot + (slot - barWidth) / 2;
            // Compares the bar's centre, as a fraction of the width, with progress: bar 0 of 20
            // sits at 0.025 and turns played once progress reaches that.
            Paint paint = (i + 0.5f) / data.size() <= progress ? played : rest;
            canvas.drawRect(left, mid - h / 2, left + barWidth, mid + h / 2, paint);
        }
    }

    public interface OnCurrentTimeListener {
        void currentPlayTime(String time);
    }
}
