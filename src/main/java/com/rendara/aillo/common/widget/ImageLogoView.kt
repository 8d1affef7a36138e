/*
 * Inflates an avatar layout with a circular image and an admin badge. setAdminType shows or hides
 * the badge and picks its background, and getImageAvatar exposes the avatar view for callers to
 * load images into.
 */
package com.rendara.aillo.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.rendara.aillo.common.R
import de.hdodenhof.circleimageview.CircleImageView

class ImageLogoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_image_logo, this)
    }


    /**
     * @param adminType
     * 大于0时显示角标，9与其他值使用不同背景
     */
    fun setAdminType(adminType:Int){
        val ivAdminType = findViewById<ImageView>(R.id.ivAdminType)
        // For example, 0 or a negative value hides the badge, 9 gives shape_circle, and 1 or any
        // other positive value gives shape_circle_yellow.
        if (adminType > 0) {
            ivAdminType.visibility = View.VISIBLE
            if (adminType == 9)
                ivAdminType.background = ContextCompat.getDrawable(context, R.drawable.shape_circle)
            else
                ivAdminType.background = ContextCompat.getDrawable(context, R.drawable.shape_circle_yellow)
        } else {
            ivAdminType.visibility = View.GONE
        }
    }


    /**
     * 获取用户头像
     */
    fun getImageAvatar(): CircleImageView {

        // Looked up by id on every call, so callers can hold the returned view instead of calling
        // this repeatedly.
        return findViewById(R.id.ivItemAvatar)
    }
}
