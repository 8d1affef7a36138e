/*
 * Records a voice message with MediaRecorder while the button is held, driven by onTouchEvent. A
 * press starts the recorder and a 100 ms sampler on the main thread; the sampler adds loudness
 * levels and updates the dialog's clock. Moving more than 50 dp above the button switches to the
 * cancel state, and a release or cancelled gesture runs finish. The recorder field marks a running
 * recording: it is set only once start succeeds and is cleared in finish, so repeated presses and
 * finishes do nothing. Every state change goes to the touch callback and, except for the normal
 * state, to the dialog's tip.
 */
package com.evnovik.im.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.evnovik.im.common.listener.AudioTouchCallback;
import com.evnovik.im.common.utils.FolderUtil;
import com.evnovik.im.common.utils.LogUtils;
import com.evnovik.im.common.utils.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Hold to record a voice message: pressing starts recording (with a dialog showing the time),
 * sliding up out of the button arms cancelling, releasing stops. A recording of at least a second
 * that was not cancelled is handed to the callback with its length, its file, its loudness samples
 * (one per 100 ms, 0 to 1, for the waveform) and whether it must wait for the network.
 */
public class AudioRecorderButton extends AppCompatImageView {
    public static final int STATE_NORMAL = 256;
    public static final int STATE_RECORDING = 272;
    public static final int STATE_WANT_TO_CANCEL = 273;
    /**
     * Recordings shorter than this many milliseconds are deleted and never reported.
     */
    private static final long MIN_MILLIS = 1000;
    /**
     * In dp; onTouchEvent multiplies it by the screen density.
     */
    private static final int CANCEL_DISTANCE = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DialogManager mDialogManager;
    /**
     * Loudness samples of the current recording. They are cleared on each start and copied when
     * handed to the callback.
     */
    private final List<Double> levels = new ArrayList<>();
    private AudioTouchCallback audioTouchCallback;
    private AudioFinishRecorderCallBack finishRecorderCallBack;
    private View anchor;
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private int state = STATE_NORMAL;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            // Stops the loop if it runs after finish has released the recorder.
            if (recorder == null) return;
            int amplitude = 0;
            try {
                // Returns the peak since the previous call. If the recorder throws, the sample
                // counts as 0.
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException ignored) {
            }
            // Scales the 16-bit peak to 0..1; for example, 16384 gives about 0.5.
            levels.add(Math.min(1.0, amplitude / 32767.0));
            mDialogManager.updateTime(SystemClock.elapsedRealtime() - startTime);
            // Reschedules itself, so a sample is taken every 100 ms until finish removes it.
            handler.postDelayed(this, 100);
        }
    };

    public AudioRecorderButton(Context context) {
        this(context, null);
    }

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDialogManager = new DialogManager(context);
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public View getAnchor() {
        return anchor;
    }

    public void setAudioTouchCallback(AudioTouchCallback callback) {
        this.audioTouchCallback = callback;
    }

    public void setFinishRecorderCallBack(AudioFinishRecorderCallBack callBack) {
        this.finishRecorderCallBack = callBack;
    }

    public AudioFinishRecorderCallBack getFinishRecorderCallBack() {
        return finishRecorderCallBack;
    }

    public DialogManager getmDialogManager() {
        return mDialogManager;
    }

    private void changeState(int newState) {
        state = newState;
        if (audioTouchCallback != null) audioTouchCallback.onTouchCallback(newState);
        if (newState == STATE_RECORDING) mDialogManager.updateTips("↑");
        else if (newState == STATE_WANT_TO_CANCEL) mDialogManager.updateTips("✕");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state != STATE_NORMAL) {
                    // Negative y is above the button's top edge. At density 2, the finger must be
                    // more than 100 px above it to arm cancelling.
                    boolean outside = event.getY() < -CANCEL_DISTANCE * getResources().getDisplayMetrics().density;
                    changeState(outside ? STATE_WANT_TO_CANCEL : STATE_RECORDING);
                }
                return true;
            case MotionEvent.ACTION_UP:
                finish(state == STATE_WANT_TO_CANCEL);
                // Reports a click because the touch is consumed here instead of by the superclass.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken over by a parent discards the recording.
                finish(true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void startRecording() {
        // A second press while recording is ignored.
        if (recorder != null) return;
        file = new File(FolderUtil.getAudioFileDir(), UUID.randomUUID().toString() + ".m4a");
        levels.clear();
        MediaRecorder r = null;
        try {
            // MediaRecorder needs this order: source, then format, then encoder and file, then
            // prepare and start.
            r = new MediaRecorder();
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(file.getAbsolutePath());
            r.prepare();
            r.start();
            // Stored only after start succeeds, so a failed setup leaves the button in the normal
            // state with no dialog.
            recorder = r;
        } catch (Exception e) {
            LogUtils.e("AudioRecorderButton", String.valueOf(e));
            if (r != null) r.release();
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        mDialogManager.show();
        changeState(STATE_RECORDING);
        handler.postDelayed(sampler, 100);
    }

    /** Stops a running recording and discards it. */
    public void endAudio() {
        finish(true);
    }

    private void finish(boolean cancel) {
        if (recorder == null) {
            if (state != STATE_NORMAL) changeState(STATE_NORMAL);
            return;
        }
        handler.removeCallbacks(sampler);
        // Measured before stop, so the time stop takes isn't counted.
        long millis = SystemClock.elapsedRealtime() - startTime;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // A failing stop, such as when no audio was captured, discards the file.
            cancel = true;
        }
        recorder.release();
        recorder = null;
        mDialogManager.dismiss();
        changeState(STATE_NORMAL);
        // For example, 800 ms is dropped, while 2500 ms is reported as 2.5 seconds.
        if (cancel || millis < MIN_MILLIS) {
            if (file != null) file.delete();
            return;
        }
        if (finishRecorderCallBack != null) {
            // Passes a copy of the levels, so the next start's clear doesn't change the callback's
            // list. The last argument is the negation of NetworkUtil.checkNet.
            finishRecorderCallBack.onFinish(millis / 1000f, file.getAbsolutePath(), new ArrayList<>(levels),
                    !NetworkUtil.checkNet(getContext()));
        }
    }

    public interface AudioFinishRecorderCallBack {
        void onFinish(float seconds, String filePath, List<Double> loc, boolean isNoSe);
    }

    /** The dialog shown while recording: the elapsed time and a tip. */
    public static class DialogManager {
        private final Context context;
        private Dialog dialog;
        private TextView tvTime;
        private TextView tvTips;
        private boolean timing;

        DialogManager(Context context) {
            this.context = context;
        }

        void show() {
            // Built once and reused by later recordings.
            if (dialog == null) {
                dialog = new Dialog(context);
                android.widget.LinearLayout content = new android.widget.LinearLayout(context);
                content.setOrientation(android.widget.LinearLayout.VERTICAL);
                content.setGravity(Gravity.CENTER);
                int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
                content.setPadding(pad, pad, pad, pad);
                tvTime = new TextView(context);
                tvTime.setTextSize(24);
                tvTips = new TextView(context);
                content.addView(tvTime);
                content.addView(tvTips);
                dialog.setContentView(content);
            }
            timing = true;
            tvTime.setText("0\"");
            dialog.show();
        }

        void updateTime(long millis) {
            // Shows whole seconds, so 2500 ms shows 2". Ignored after stopTime until the next
            // show.
            if (timing && tvTime != null) tvTime.setText(millis / 1000 + "\"");
        }

        public void updateTips(String tips) {
            if (tvTips != null) tvTips.setText(tips);
        }

        /** Freezes the shown time. */
        public void stopTime() {
            timing = false;
        }

        void dismiss() {
            // Does nothing if the dialog was never built or is already hidden.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }
}
