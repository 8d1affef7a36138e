/*
 * Shows a bottom-sheet menu of actions on one feed post: delete, save a picture or video, forward
 * it to a friend, change its privacy, or cancel. The arguments bundle supplies "trendData",
 * "actionList" and "imagePosition"; onViewCreated reads the post into currentData, and then
 * initView shows the requested rows and wires their click handlers. Delete and privacy results are
 * broadcast through EventBus as a MessageEvent whose bundle carries the post's fid. Each media
 * action picks one file id by indexing TrendsUtils.getUrlList(fileUrl) with imagePosition and
 * fetches it through UpDownloadInterface. onStart makes the sheet's outer container transparent.
 */
package com.evnovik.im.fragment.trends

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evnovik.im.R
import com.evnovik.im.activity.ForwardLinkActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.common.utils.OSUtils
import com.evnovik.im.common.utils.PhotoBitmapUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.utils.TrendsUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.DownloadModel
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.trend.FeedGeneralModel
import com.evnovik.im.core.model.trend.TrendsModel
import com.evnovik.im.core.response.FileResponse
import com.evnovik.im.helper.TrendsInterface
import com.lzy.okgo.model.Progress
import kotlinx.android.synthetic.main.fragment_trends_more_action.view.*
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream

class TrendsMoreActionFragment : BottomSheetDialogFragment() {
    /**
     * Inflated layout, assigned in onCreateView and returned as the fragment's view.
     */
    private var contentView: View? = null
    /**
     * Post being acted on, filled from the "trendData" argument in onViewCreated; initView
     * dereferences it with !!, so it must be set first.
     */
    var currentData: TrendsModel? = null

    //info
    private var userInfo: UserInfo? = null

    //get user info
    fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into Constants.IMAGE_FILE_PATH; it is called from
     * the save-picture Glide callback.
     */
    fun saveImage(bitmap: Bitmap) {
        // A millisecond timestamp gives each save its own file name.
        val imageName: String = "JPEG_down" + System.currentTimeMillis() + ".jpg"
        val fileSystemPath = Constants.IMAGE_FILE_PATH
        val file = File(fileSystemPath)
        // If the folder is missing and cannot be created, the method returns without saving or
        // showing any message.
        if (!file.exists()) if (!file.mkdirs()) return  //else create failed,return
        val appDir = File(file, imageName)
        try {
            // The stream is closed by use even when compress throws.
            FileOutputStream(appDir).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return
        }
        // The gallery notification and the toast run only when the write above succeeded.
        OSUtils.notifyImage(appDir)
        ToastUtils.getInstance().shortToast("IMAGE SAVED")
    }

    fun initView() {
        // actionList holds the view ids of the rows to show; the cast is unchecked, and a missing
        // bundle throws.
        val list = arguments!!.getSerializable("actionList") as MutableList<Int>
        val layout: LinearLayout = requireView().findViewById(R.id.ll_action)
        // Every child of ll_action is cast to TextView, so any other child type throws here.
        layout.children.forEach {
            (it as TextView).run {
                // Rows whose id is not in the list keep the visibility set in the layout; nothing
                // is hidden here.
                if (list.contains(id)) {
                    this.visibility = View.VISIBLE
                    // The delete row is shown only when the post's sender contains the current
                    // user's id, even if actionList asks for it.
                    if (id == com.rendara.bluebean.R.id.tv_delete) {
                        if (currentData!!.sender!!.contains(getUserInfo()!!.id)) {
                            requireView().tv_delete.visibility = View.VISIBLE
                        } else {
                            requireView().tv_delete.visibility = View.GONE
                        }
                    }
                }
            }
        }
        // The privacy label is set only for the post's owner; for anyone else the layout text
        // stays.
        if (currentData!!.sender!!.contains(getUserInfo()!!.id)) {
            // visible true gives the set-privacy label; false gives the remove-privacy label.
            if (currentData!!.visible!!) {
                requireView().tv_private.text = activity!!.getString(R.string.set_privacy_status)
            } else {
                requireView().tv_private.text = activity!!.getString(R.string.remove_privacy)
            }
        }

        requireView().tv_delete.setOnClickListener {
            DialogHelper.showSimpleDialog(
                activity!!,
                activity!!.getString(R.string.is_delete_all_photos)
            ) { dialog, which ->
                TrendsInterface.deleteTrendsRequest(currentData!!.fid!!, object : BaseRequestCallback<Any>() {
                    override fun onSuccess(data: Any) {
                        val bundle = Bundle()
                        bundle.putBoolean("isDelete",true)
                        bundle.putString("fid",currentData!!.fid)
                        // Listeners match the "deleteTrend" tag and use fid to drop the post;
                        // nothing is posted on failure.
                        EventBus.getDefault().post(
                            MessageEvent("trendsMoreActionFragment",
                                "deleteTrend", true,bundle
                            )
                        )
                    }

                    // Failure falls through to the base callback only; no event is posted.
                    override fun onFailure(code: Int?, message: String?) {
                        super.onFailure(code, message)
                    }
                })
                dialog.dismiss()
            }.show()
            // The sheet closes right after the confirmation dialog is shown; that dialog is built
            // on the activity, and the request callback still reads currentData from this fragment
            // object.
            dismiss()
        }
        //save images
        requireView().tv_save_pictures.setOnClickListener {
            // An imagePosition outside the url list throws here.
            val imageId =
                TrendsUtils.getUrlList(currentData!!.fileUrl)[arguments!!.getInt("imagePosition")].toLong()
            // The load is bound to this fragment through Glide.with(this), and saveImage runs only
            // once the bitmap is ready.
            Glide.with(this).asBitmap().load(UpDownloadInterface.getImageUrl(imageId))
                .into(object : SimpleTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        (saveImage(resource))
                    }
                })

        }
        requireView().tv_save_video.setOnClickListener {
            val imageId =
                TrendsUtils.getUrlList(currentData!!.fileUrl)[arguments!!.getInt("imagePosition")].toLong()
            // The file is named after the id, so id 1024 becomes "1024.mp4" in
            // Constants.VIDEO_FILE_PATH.
            val fileName = "$imageId.mp4"
            val downloadModel = DownloadModel(
                false,
                imageId,
                Constants.VIDEO_FILE_PATH,
                fileName
            )
            UpDownloadInterface.downloadFile(
                downloadModel, object : UpDownloadInterface.OnDownloadCallback {
                    // Only an existing file triggers the gallery notification and the toast; a
                    // null file leaves the sheet open.
                    override fun onSuccess(file: File?) {
                        if (file != null && file.exists()) {
                            OSUtils.notifyImage(file)
                            ToastUtils.getInstance().shortToast("VIDEO SAVED")
                            dialog?.dismiss()
                        }
                    }

                    // The sheet closes on failure without any message.
                    override fun onFailure(message: String?) {
                        dialog?.dismiss()
                    }

                    // The sheet also closes on the first progress report, before the download
                    // finishes.
                    override fun onProgress(progress: Progress?) {
                        dialog?.dismiss()
                    }
                })

        }
        //sendTo friends
        requireView().tv_send_to_friend.setOnClickListener {
            // fileType 0 forwards an image and 1 forwards a video; any other value does nothing.
            if (currentData?.fileType==0) {
                //image
                val imageId =
                                    TrendsUtils.getUrlList(currentData!!.fileUrl)[arguments!!.getInt("imagePosition")].toLong()

                    // The activity is captured so that Glide and ForwardLinkActivity use a context
                    // that outlives this sheet.
                    val messageDetailActivity = activity!!
                    Glide.with(messageDetailActivity).asBitmap()
                        .load(UpDownloadInterface.getImageUrl(imageId))
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                Log.e(resource.width.toString(), resource.height.toString())
                                // Forwards the existing server file by id; measureInfo is JSON of
                                // the bitmap's pixel size, and fileName is the id plus ".jpg".
                                val chatMessage = ChatMessage()
                                chatMessage.sourceId = imageId.toString()
                                val measureModel = MeasureModel()
                                measureModel.width = resource.width
                                measureModel.height = resource.height
                                chatMessage.measureInfo = GsonHelper.toJson(measureModel)
                                chatMessage.type = MessageType.IMAGE.type
                                chatMessage.fileName = chatMessage.sourceId + ".jpg"
                                ForwardLinkActivity.start(messageDetailActivity, chatMessage)
                                dialog?.dismiss()
                            }
                        })




            }else if (currentData?.fileType==1){
                // For a video, the same id is loaded as a bitmap through getImageUrl, and that
                // bitmap is uploaded to serve as the message's frame.
                val imageId =
                    TrendsUtils.getUrlList(currentData!!.fileUrl)[arguments!!.getInt("imagePosition")].toLong()

                val messageDetailActivity = activity!!
                Glide.with(messageDetailActivity).asBitmap()
                    .load(UpDownloadInterface.getImageUrl(imageId))
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            Log.e(resource.width.toString(), resource.height.toString())

                            val myApplication = MyApplication.getInstance()

                            val cacheFileSystemPath = myApplication.cacheDir.absolutePath
                            // A millisecond timestamp keeps each cached copy apart.
                            val imageName: String = System.currentTimeMillis().toString() + ".jpeg"
                            // The returned path is used both for the upload and as the message's
                            // image_path.
                            val targetPath = PhotoBitmapUtils.savePhoto(
                                resource,
                                File(
                                    cacheFileSystemPath,
                                    imageName
                                ).absolutePath,
                                50
                            )
                            val file = File(targetPath)
                            val uploadModel = UploadModel(
                                file,
                                userId = AppSharePre.getId(),
                                uploadType = MessageType.IMAGE
                            )
                            // The cached bitmap is uploaded as an IMAGE under the current user's
                            // id.
                            UpDownloadInterface.uploadFile(
                                uploadModel,
                                object : UpDownloadInterface.OnUploadCallback {
                                    override fun onProgress(progress: Progress?) {

                                    }

                                    // Only the first FileResponse is used; an empty list throws
                                    // here.
                                    override fun onSuccess(data: ArrayList<FileResponse>) {
                                        val chatMessage = ChatMessage()
                                        chatMessage.sourceId = imageId.toString()
                                        val measureModel = MeasureModel()
                                        measureModel.width = resource.width
                                        measureModel.height = resource.height
                                        // frameUrl points at the newly uploaded image, while
                                        // sourceId stays the original video id.
                                        measureModel.frameUrl = UpDownloadInterface.getImageUrl(data[0]?.id)

                                        chatMessage.image_path = File(targetPath).path
                                        chatMessage.measureInfo = GsonHelper.toJson(measureModel)
                                        chatMessage.type = MessageType.VIDEO.type
                                        // fileName is the original id plus ".mp4", so the
                                        // forwarded message refers to the video rather than the
                                        // uploaded frame.
                                        chatMessage.fileName = chatMessage.sourceId + ".mp4"
                                        ForwardLinkActivity.start(messageDetailActivity, chatMessage)
                                        dialog?.dismiss()
                                    }

                                    // Upload failure only shows a toast and leaves the sheet open.
                                    override fun onFailure(message: String?) {
                                        ToastUtils.getInstance().shortToast(message ?: "UPLOAD FAILED")
                                    }
                                })

                        }
                    })

            }
        }
        //cancel
        requireView().tv_cancel.setOnClickListener {
            dialog!!.dismiss()
        }
        //private
        requireView().tv_private.setOnClickListener {
            // The request carries the post's fid and the current user's id; the server replies
            // with the updated post.
            val generalModel = FeedGeneralModel(currentData!!.fid, getUserInfo()!!.id)
            TrendsInterface.setPrivateRequest(generalModel, object : BaseRequestCallback<TrendsModel>() {
                override fun onSuccess(data: TrendsModel) {
                    val bundle = Bundle()
                    // The new visibility is taken from the server reply rather than toggled
                    // locally, and the label is not updated because the sheet then closes.
                    bundle.putBoolean("visible", data.visible!!)
                    bundle.putString("fid", currentData!!.fid)
                    EventBus.getDefault().post(MessageEvent("trendsMoreActionFragment","unpdatePrivacyType",true,bundle))
                    dialog?.dismiss()
                }
            })

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView =
            inflater.inflate(R.layout.fragment_trends_more_action, container, false)
        // Only the inflated content becomes transparent here; the outer container is handled in
        // onStart.
        contentView!!.setBackgroundColor(Color.TRANSPARENT)
        return contentView
    }


    override fun onStart() {
        super.onStart()
        // view is non-null here because onCreateView returned the inflated layout.
        val rootView = view!!
        // Posting waits until the view is attached, so parent is the bottom-sheet container whose
        // own background would otherwise show behind the transparent content.
        rootView.post {
            (rootView.parent as View).setBackgroundColor(
                Color.TRANSPARENT
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing "trendData" argument throws; initView must run after this assignment.
        currentData = arguments!!.getSerializable("trendData") as TrendsModel
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Returns a fresh instance with no arguments; the caller must set "trendData" and
         * "actionList" before showing it, and a missing "imagePosition" reads as 0.
         */
        fun start(context: Context): TrendsMoreActionFragment {
            return TrendsMoreActionFragment()
        }
    }
}
