/*
 * Inflates a thumbnail layout with an image and a circular progress overlay. Callers load an image
 * resource, show or hide progress, and push progress values; each call looks up its views by id.
 */
package com.rendara.aillo.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.rendara.aillo.common.R
import com.rendara.aillo.common.widget.progress.CircleProgressView

class FileThumbnailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {


    init {
        LayoutInflater.from(context).inflate(R.layout.file_thumbnail_layout, this)
    }

    /**
     * 设置进度条显示
     */
    fun setProgressVisible(visible:Boolean){
        // The thumbnail's shadow is switched on or off together with the progress view.
        findViewById<BubbleImageView>(R.id.ivThumbnail).showShadow(visible)
        val progressView = findViewById<CircleProgressView>(R.id.progressView)

        if (visible) {
            // The progress is reset to 0 only when the view was GONE, so showing an already
            // visible progress keeps its current value.
            if (progressView.visibility == View.GONE) {
                progressView.setValue(0F)
                progressView.visibility = View.VISIBLE
            }
        } else {
            progressView.visibility = View.GONE
        }
    }

    /**
     * 设置进度条进度
     */
    fun setProgressValue(value:Float){
        // Changes only the value; it does not make the progress view visible.
        findViewById<CircleProgressView>(R.id.progressView).setValue(value)
    }

    /**
     * 加载缩略图
     */
    fun loadThumbnail(resId:Int){
        findViewById<BubbleImageView>(R.id.ivThumbnail).setImageResource(resId)
    }
}
