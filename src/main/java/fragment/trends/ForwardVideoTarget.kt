/*
 * Takes a bitmap that Glide has loaded as a video's first frame and saves it as a JPEG in the app
 * cache, then uploads that image. When the upload succeeds, it builds a video-type ChatMessage
 * holding the frame size, the uploaded frame's URL and the local frame path. It then opens
 * ForwardLinkActivity and dismisses the owning fragment's dialog.
 */
package fragment.trends

import android.graphics.Bitmap
import android.util.Log
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.lzy.okgo.model.Progress
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.GsonHelper
import com.rendara.aillo.common.utils.PhotoBitmapUtils
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.model.MeasureModel
import com.rendara.aillo.core.model.MessageType
import com.rendara.aillo.core.model.UploadModel
import com.rendara.aillo.core.response.FileResponse
import com.rendara.bluebean.ForwardLinkActivity
import application.MyApplication
import java.io.File
import java.util.ArrayList

//-- 转发视频逻辑
class ForwardVideoTarget(
    private val fragment: TrendsMoreActionFragment,
    private val sourceId: Long
) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        Log.e(resource.width.toString(), resource.height.toString())
        val filesDir: File = MyApplication.getInstance().cacheDir
        // The cache file is named by the current time in milliseconds, so each forward writes a
        // new file.
        val fistFrameImg = PhotoBitmapUtils.savePhoto(
            resource,
            File(filesDir.absolutePath, "${System.currentTimeMillis()}.jpeg")
                .absolutePath,
            50
        )

        // The returned path is asserted non-null and later reused as the message's image_path.
        val filePath = File(fistFrameImg!!)
        val model = UploadModel(file = filePath, type = MessageType.IMAGE, userId = AppSharePre.getId())
        UpDownloadInterface.uploadFile(model, object : UpDownloadInterface.OnUploadCallback {
            override fun onSuccess(data: ArrayList<FileResponse?>) {
                val forwardVideo = ChatMessage().apply {
                    this.sourceId = this@ForwardVideoTarget.sourceId.toString()
                    measureInfo = GsonHelper.toJson(MeasureModel().apply {
                        width = resource.width
                        height = resource.height
                        // The frame URL is built from the id of the first entry in the upload
                        // response.
                        frameUrl = UpDownloadInterface.getImageUrl(data[0]?.id)
                    })
                    image_path = File(fistFrameImg).getPath()
                    type = MessageType.VIDEO.type
                    fileName = "${this.sourceId}.mp4"
                }
                // If the fragment has no activity by the time the upload returns, the elvis return
                // ends onSuccess early, so no activity starts and the dialog is not dismissed.
                ForwardLinkActivity.start(fragment.activity ?: return, forwardVideo)
                fragment.dialog?.dismiss()
            }

            override fun onFailure(message: String?) {
            }

            override fun onProgress(progress: Progress?) {
            }
        })
    }
}
