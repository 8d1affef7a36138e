/*
 * A video control overlay that inflates its own layout and drives a MediaPlayer supplied through
 * setMediaPlayer. While playing, a Handler loop updates the elapsed-time label and a 0–100 percent
 * seek bar once a second. A tap shows the controls, and a delayed message hides them again four
 * seconds later. Each scheduled hide carries a timestamp, and only the most recent one takes
 * effect. Playback, seeking and the seek bar callbacks all expect a player to have been set before
 * the user interacts with the view.
 */
package com.evnovik.im.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evnovik.im.R;
import com.evnovik.im.common.utils.DateFormatHelper;

public class ViewController extends ConstraintLayout {


    private MediaPlayer mediaPlayer;
    private TextView tvTime, tvUseTime;
    private SeekBar seekBar;
    private ImageView ivPlay, ivVideoCover, ivVideoClose;
    private ConstraintLayout constraintLayout, clClose;
    private static final String INIT_USE_TIME = "00:00";
    private static final int MSG_UPDATE_TIME_PROGRESS = 1;
    private static final int MSG_HIDE_CONTROLLER = 2;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_TIME_PROGRESS:
                    updatePlayTimeAndProgress();
                    break;
                case MSG_HIDE_CONTROLLER:
                    // The hide runs only if the message's timestamp equals the latest touchId, so
                    // a hide scheduled before the controls were shown again is ignored. It also
                    // requires the controls to still be visible, so the toggle hides them rather
                    // than showing them again.
                    if (((long) msg.obj == touchId) && constraintLayout.getVisibility() == VISIBLE) {
                        showOrHideVideoController();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private long touchId = 0;
    /**
     * Set by videoPause, so the play button resumes from the current position instead of
     * restarting from zero.
     */
    private boolean hasPause;

    //将毫秒转换为时间
    private String formatDuration(int milliseconds) {
        return DateFormatHelper.INSTANCE.formatDate((long) milliseconds, "mm:ss");
    }


    public ViewController(Context context) {
        this(context, null);
    }

    public ViewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();

    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // The layout is inflated with this view as its root, so the lookups below find children
        // that are already attached.
        View controllerView = View.inflate(getContext(), R.layout.widget_video_controller, this);
        ivPlay = controllerView.findViewById(R.id.ivPlay);
        tvUseTime = controllerView.findViewById(R.id.tvUseTime);
        seekBar = controllerView.findViewById(R.id.seekBar);
        tvTime = controllerView.findViewById(R.id.tvTime);
        ivVideoCover = controllerView.findViewById(R.id.ivVideoCover);
        ivVideoClose = controllerView.findViewById(R.id.ivVideoClose);
        clClose = controllerView.findViewById(R.id.clClose);
        constraintLayout = controllerView.findViewById(R.id.constraintLayout);
        ivPlay.setOnClickListener(view -> {
            if (this.mediaPlayer == null) return;
            if (this.mediaPlayer.isPlaying()) {
                videoPause();
            } else {
                // If playback was paused it resumes where it stopped; otherwise, for example after
                // it finished, resetPlay restarts from the beginning.
                if (hasPause) {
                    //需要判断之前是否暂停过
                    this.mediaPlayer.start();
                    sendHideController();
                    updatePlayTimeAndProgress();
                    hasPause = false;
                } else {
                    resetPlay();
                }
                // Across this class, an unselected play icon means playing, and a selected one
                // means paused or finished.
                ivPlay.setSelected(false);
            }
            // Tap-to-toggle for the controls is enabled only after playback has been started from
            // the button or the cover.
            setTouchListener();
        });


        ivVideoCover.setOnClickListener(view -> {
            resetPlay();
            setTouchListener();

        });

        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * Restarts playback from zero. It hides the cover, resets the label and seek bar, seeks and
     * starts the player, then begins the one-second update loop.
     */
    private void resetPlay() {
        this.ivPlay.setSelected(false);
        this.ivVideoCover.setVisibility(GONE);
        this.tvUseTime.setText(INIT_USE_TIME);
        this.seekBar.setProgress(0);
        this.mediaPlayer.seekTo(0);
        this.mediaPlayer.start();
        this.updatePlayTimeAndProgress();
    }

    private void sendHideController() {
        Message msg = Message.obtain();
        msg.what = MSG_HIDE_CONTROLLER;
        // A fresh timestamp makes any earlier pending hide message stale.
        touchId = System.currentTimeMillis();
        msg.obj = touchId;
        this.mHandler.sendMessageDelayed(msg, 4000);
    }

    private void showOrHideVideoController() {
        if (this.constraintLayout.getVisibility() == GONE) {
            this.constraintLayout.setVisibility(VISIBLE);
            this.clClose.setVisibility(VISIBLE);
            sendHideController();
        } else {
            this.constraintLayout.setVisibility(GONE);
            clClose.setVisibility(GONE);
        }
    }


    public ImageView getIvVideoClose() {
        return ivVideoClose;
    }


    public void hideController() {
        this.constraintLayout.setVisibility(GONE);
        clClose.setVisibility(GONE);
    }

    public void leave() {
        this.removeTouchListener();
        this.showPlayFinishView();
        this.hideController();
    }

    public void removeAllMessage() {
        // Passing a null token clears every pending message, both the updates and the hides.
        this.mHandler.removeCallbacksAndMessages(null);
    }

    public void removeTouchListener() {
        setOnTouchListener(null);
    }

    /**
     * True only while the user drags the seek bar.
     */
    private boolean isStartTracking = false;

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress changes made by updatePlayTimeAndProgress are ignored; only drags update
            // the label.
            if (!isStartTracking)
                return;
            // Converts the percent to milliseconds. For example, 50 × 200000 / 100 = 100000 ms.
            int time = progress * mediaPlayer.getDuration() / 100;
            tvUseTime.setText(formatDuration(time));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isStartTracking = true;
            // Pausing and removing the update messages stop the loop from moving the thumb under
            // the user's finger.
            mediaPlayer.pause();
            ivPlay.setSelected(false);
            ivVideoCover.setVisibility(GONE);
            mHandler.removeMessages(MSG_UPDATE_TIME_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isStartTracking = false;
            int progress = seekBar.getProgress();
            int time = progress * mediaPlayer.getDuration() / 100;

            // Seeks to the dragged position, resumes playback and restarts the update loop.
            mediaPlayer.seekTo(time);
            mediaPlayer.start();
            updatePlayTimeAndProgress();
        }
    };


    /**
     * Takes the duration in milliseconds, shows it as the total time and resets the elapsed label.
     */
    public void setDuration(int duration) {
        String time = formatDuration(duration);
        this.tvTime.setText(time);
        this.tvUseTime.setText(INIT_USE_TIME);
    }


    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setTouchListener() {
        setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                showOrHideVideoController();
            }
            // Returning false leaves the touch unconsumed by this listener, so normal touch
            // handling continues.
            return false;
        });
    }

    /**
     * Resets playback to the start, shows the cover and stops the update loop, but does not start
     * the player.
     */
    public void showPlayFinishView() {
        if (this.mediaPlayer == null) return;
        this.ivPlay.setSelected(true);
        this.mediaPlayer.seekTo(0);
        this.seekBar.setProgress(0);
        this.tvUseTime.setText(INIT_USE_TIME);
        this.ivVideoCover.setVisibility(VISIBLE);
        mHandler.removeMessages(MSG_UPDATE_TIME_PROGRESS);
    }

    /**
     * 更新播放进度及时间
     */
    public void updatePlayTimeAndProgress() {
        try {
            // Each call updates the label and seek bar, then schedules itself again one second
            // later. The loop runs until its messages are removed.
            int currentPosition = this.mediaPlayer.getCurrentPosition();

            //实现视频实时播放进度
            this.tvUseTime.setText(formatDuration(currentPosition));

            //实现SeekBar实时进度变化
            int duration = this.mediaPlayer.getDuration();
            // A zero duration stops the method before the division, and the loop is not
            // rescheduled.
            if (duration == 0) {
                return;
            }
            // For example, 30000 × 100 / 120000 gives 25 percent.
            int computeDuration = currentPosition * 100 / duration;
            this.seekBar.setProgress(computeDuration);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME_PROGRESS, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, all pending messages are cleared, which also ends the loop.
            this.removeAllMessage();
        }
    }


    public void videoPause() {
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing the hide message keeps the controls on screen while paused.
        this.mHandler.removeMessages(MSG_HIDE_CONTROLLER);
        this.mHandler.removeMessages(MSG_UPDATE_TIME_PROGRESS);
        ivPlay.setSelected(true);
        hasPause = true;
    }
}
