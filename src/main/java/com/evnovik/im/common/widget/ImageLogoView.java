/*
 * Inflates a layout holding a round avatar image and a small badge image. It hands the avatar to
 * callers and picks the badge's visibility and background from an integer type. For one type, the
 * badge background also depends on the current theme position read from Theme.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evnovik.im.common.R;
import com.evnovik.im.common.utils.Theme;

public final class ImageLogoView extends LinearLayout {

    public ImageLogoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.widget_image_logo, this);
    }

    public final RoundImageView getImageAvatar() {
        RoundImageView avatar = findViewById(R.id.ivItemAvatar);
        return avatar;
    }

    public final void setAdminType(int adminType) {
        // Any value of zero or below hides the badge. For example, 0 or -1 reach the GONE branch,
        // while 3 shows a yellow circle.
        if (adminType > 0) {
            ImageView ivAdminType = findViewById(R.id.ivAdminType);
            ivAdminType.setVisibility(View.VISIBLE);
            // Type 9 is the only type whose background follows the theme: position 0 gets the
            // plain circle and every other position gets the blue one.
            if (adminType == 9) {
                if (Theme.Companion.getThemePosition() == 0) {
                    ImageView ivAdminType1 = findViewById(R.id.ivAdminType);
                    ivAdminType1.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.shape_circle));
                } else {
                    ImageView ivAdminType1 = findViewById(R.id.ivAdminType);
                    ivAdminType1.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.shape_circle_blue));
                }
            } else {
                ImageView ivAdminType1 = findViewById(R.id.ivAdminType);
                ivAdminType1.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.shape_circle_yellow));
            }
        } else {
            ImageView transform = findViewById(R.id.ivAdminType);
            transform.setVisibility(View.GONE);
        }
    }
}
