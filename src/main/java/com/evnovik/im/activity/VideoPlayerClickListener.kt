/*
 * Opens SingleImageActivity when the video preview is tapped. It passes the preview view, the
 * record, the local path and the measurements that were captured when the listener was built.
 */
package com.evnovik.im.activity

import android.view.View
import android.widget.ImageView
import com.evnovik.im.R
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.model.MeasureModel

internal class VideoPlayerClickListener(
    private val measureModel: MeasureModel,
    private val activity: FavoriteVideoDetailActivity,
    private val record: FavoriteRecord,
    private val loadPath: String?
) : View.OnClickListener {

    override fun onClick(v: View) {
        val videoPlayer = activity.findViewById<ImageView>(R.id.videoPlayer)
        SingleImageActivity.launch(activity, videoPlayer, record, loadPath, measureModel, true)
    }

}
