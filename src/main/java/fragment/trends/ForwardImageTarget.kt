/*
 * Takes a bitmap that Glide has loaded and stores its pixel width and height as JSON measure info
 * on a new image-type ChatMessage tied to the source id. It then opens ForwardLinkActivity with
 * that message and dismisses the owning fragment's dialog.
 */
package fragment.trends

import android.graphics.Bitmap
import android.util.Log
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.rendara.aillo.common.utils.GsonHelper
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.model.MeasureModel
import com.rendara.aillo.core.model.MessageType
import com.rendara.bluebean.ForwardLinkActivity

//-- 转发图片逻辑
class ForwardImageTarget(
    private val fragment: TrendsMoreActionFragment,
    private val sourceId: Long
) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        Log.e(resource.width.toString(), resource.height.toString())
        val measureModel = MeasureModel().apply {
            width = resource.width
            height = resource.height
        }
        val forwardImage = ChatMessage().apply {
            this.sourceId = this@ForwardImageTarget.sourceId.toString()
            measureInfo = GsonHelper.toJson(measureModel)
            type = MessageType.IMAGE.type
            // The name reuses the string source id set just above, so a source id of 42 gives
            // 42.jpg.
            fileName = "${this.sourceId}.jpg"
        }
        ForwardLinkActivity.start(fragment.activity!!, forwardImage)
        fragment.dialog!!.dismiss()
    }
}
