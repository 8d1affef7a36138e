/*
 * Shows a countdown on a chat message and, when time runs out, rewrites that message as an expiry
 * notice. startAnimation makes the view visible. If no countdown is running, it schedules an
 * ExpiryCountdown after 50 ms; if one is running, it only swaps in the new message, so the view
 * keeps a single tick loop. Each tick reads the remaining time from DataUtils.expires, shows it as
 * mm:ss and reschedules itself one second later. The stopped flag, guarded by the view's monitor,
 * is shared by startAnimation and the ticks and decides whether a new countdown must be created.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.evnovik.im.common.R;
import com.evnovik.im.common.context.AppContextWrapper;
import com.evnovik.im.common.utils.DataUtils;
import com.evnovik.im.common.utils.DateFormatHelper;
import com.evnovik.im.common.utils.Util;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.model.MessageType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.WeakReference;

public final class TimerTextView extends AppCompatTextView {

    /**
     * If this is never set, expiry still rewrites and hides the message but notifies nobody.
     */
    private OnTimerListener onTimerListener;
    public final void setOnTimerListener(@NotNull OnTimerListener onTimerListener) {
        this.onTimerListener = onTimerListener;
    }

    /**
     * True while no tick is pending. It starts true so the first startAnimation creates and
     * schedules a countdown.
     */
    private boolean stopped = true;

    /** The countdown whose tick is pending; a later startAnimation hands it the message now shown. */
    private ExpiryCountdown countdown;

    public TimerTextView(@NotNull Context context) {
        this(context, null);
    }

    public TimerTextView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TimerTextView(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Holding the lock across the check and both branches stops two calls from both seeing stopped
     * and scheduling two tick loops. The else branch relies on countdown being non-null whenever
     * stopped is false.
     */
    public final void startAnimation(@NotNull ChatMessage bean) {
        synchronized (this) {
            setVisibility(View.VISIBLE);
            if (stopped) {
                stopped = false;
                countdown = new ExpiryCountdown(this, bean);
                Util.runOnMainDelayed(countdown, 50);
            } else {
                // The next tick counts down for bean instead; the earlier message's timer is
                // simply no longer shown here.
                countdown.messageRef = new WeakReference<>(bean);
            }
        }
    }

    public final void stopAnimation() {
        synchronized (this) {
        }
    }

    /**
     * Holds the view and message weakly; if either has been collected, run returns without
     * rescheduling and the countdown ends, so the next startAnimation starts a new one.
     */
    private static final class ExpiryCountdown implements Runnable {
        private WeakReference<TimerTextView> viewRef;

        private WeakReference<ChatMessage> messageRef;

        public ExpiryCountdown(@NotNull TimerTextView timerTextView, @NotNull ChatMessage chatMessage) {
            this.viewRef = new WeakReference<>(timerTextView);
            this.messageRef = new WeakReference<>(chatMessage);
        }

        @Override
        public void run() {
            WeakReference<TimerTextView> viewRef = this.viewRef;
            if (viewRef != null) {
                TimerTextView it = viewRef.get();
                if (it != null) {
                    WeakReference<ChatMessage> messageRef = this.messageRef;
                    ChatMessage message = null;
                    if (messageRef != null) {
                        message = messageRef.get();
                    }
                    // The message was collected. Marking the view stopped makes the next
                    // startAnimation start a fresh countdown instead of updating this one.
                    if (message == null) {
                        synchronized (it) {
                            it.stopped = true;
                        }
                    } else {
                        TimerTextView view = it;
                        long expires = DataUtils.expires(message.getExpiresStart(), message.getFd());
                        // Values at or below 1000 count as expired. For example, 1000 ends the
                        // countdown, while 1001 is still displayed and ticks again.
                        if (expires <= 1000) {
                            // Expired: turn the message into a plain-text notice and hide the timer
                            synchronized (view) {
                                if (!view.stopped) {
                                    view.stopped = true;
                                }
                            }
                            // Type and content are changed and saved before onEnd, so the listener
                            // receives the already rewritten message.
                            message.setType(MessageType.TEXT.type);
                            message.setContent(AppContextWrapper.Companion.getApplicationContext().getString(R.string.this_message_expired));
                            message.replaceSave();
                            view.stopAnimation();
                            view.setVisibility(View.GONE);
                            OnTimerListener onTimerListener = view.onTimerListener;
                            if (onTimerListener != null) {
                                onTimerListener.onEnd(message);
                            }
                        } else {
                            Log.e("TimerTextView", "" + message.getContent() + "：" + expires);
                            view.setText(DateFormatHelper.INSTANCE.formatDate(Long.valueOf(expires), "mm:ss"));
                            synchronized (view) {
                                if (view.stopped) {
                                    // Keeps stopped false while ticks continue, so startAnimation
                                    // goes on reusing this countdown rather than starting a second
                                    // loop.
                                    view.stopped = false;
                                }
                            }
                            // The same instance reschedules itself, so there is one loop per view.
                            // It lasts while the remaining time stays above 1000 and both weak
                            // references still resolve.
                            Util.runOnMainDelayed(this, 1000);
                        }
                    }
                }
            }
        }
    }

    /**
     * Invoked once per countdown that reaches expiry, after the view has been hidden.
     */
    public interface OnTimerListener {
        void onEnd(@NotNull ChatMessage chatMessage);
    }
}
