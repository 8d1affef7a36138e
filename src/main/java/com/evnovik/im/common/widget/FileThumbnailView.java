/*
 * Shows a file thumbnail with a circular progress indicator over it, both from an inflated layout.
 * Each method looks its child view up again by id, so the view keeps no fields of its own.
 * Download updates go through setDownloadProgress, which sets visibility first and the value
 * second.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evnovik.im.common.R;
import com.evnovik.im.common.widget.progress.CircleProgressView;

public final class FileThumbnailView extends LinearLayout {

    public FileThumbnailView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.file_thumbnail_layout, this);
    }

    public final void loadThumbnail(int resId) {
        BubbleImageView ivThumbnail = findViewById(R.id.ivThumbnail);
        ivThumbnail.setImageResource(resId);
    }

    public final void setProgressValue(float progress) {
        CircleProgressView progressView = findViewById(R.id.progressView);
        progressView.setValue(progress);

    }

    /** A download's progress (0-100) at the given speed; the indicator hides at 100. */
    public final void setDownloadProgress(int progress, long speed) {
        // Visibility must be set first because showing a hidden indicator resets it to 0, so the
        // value set next is the one that shows. For example, after 100 hides it, a call with 40
        // makes it visible at 0 and then sets 40.
        setProgressVisible(progress != 100);
        setProgressValue(progress);
    }

    public final void setProgressVisible(boolean visible) {
        CircleProgressView progressView = findViewById(R.id.progressView);
        if (visible) {
            if (progressView.getVisibility() == View.GONE) {
                progressView.setValue(0.0f);
                progressView.setVisibility(View.VISIBLE);
            }
        } else {
            progressView.setVisibility(View.GONE);
        }

    }
}
