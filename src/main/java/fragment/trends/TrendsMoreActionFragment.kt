/*
 * Shows a bottom-sheet menu of actions on one trend post, driven by its arguments. These are the
 * serialized TrendsModel under trendData, a list of view ids under actionList that decides which
 * entries show, and imagePosition, which picks a media id from the post's file URLs. Delete asks
 * for confirmation, sends the delete request and posts a deleteTrend MessageEvent on EventBus.
 * Save-picture loads the bitmap with Glide and writes it through saveImage, and save-video
 * downloads the file. Send-to-friend and private get listener objects built with this fragment.
 * onViewCreated must set currentData before initView runs, because every handler reads it.
 */
package fragment.trends

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lzy.okgo.model.Progress
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.OSUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.utils.TrendsUtils
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.DownloadModel
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.model.trend.TrendsModel
import com.rendara.bluebean.R
import helper.TrendsInterface
import java.io.File
import java.io.FileOutputStream
import org.greenrobot.eventbus.EventBus

class TrendsMoreActionFragment : BottomSheetDialogFragment() {
    private var contentView: View? = null
    /**
     * Null until onViewCreated reads the trendData argument; each click handler asserts it
     * non-null.
     */
    var currentData: TrendsModel? = null
    private var userInfo: UserInfo? = null

    /**
     * Reloads the personal info through AppSharePre on every call and overwrites the cached field,
     * so the caller gets the value stored at call time.
     */
    internal fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    override fun onStart() {
        super.onStart()
        val view = getView()!!
        // 布局完成后调整底部弹窗的宽度、展开高度和背景
        view.post(object : Runnable {
            override fun run() {
                val parent = view.parent as View
                val params = parent.layoutParams as CoordinatorLayout.LayoutParams
                params.width = CoordinatorLayout.LayoutParams.MATCH_PARENT
                val bottomSheetBehavior = BottomSheetBehavior.from(parent)
                // Peek height is the content's measured height minus 60 pixels, so a 600 px sheet
                // first shows 540 px.
                bottomSheetBehavior.peekHeight = view.measuredHeight - 60
                // Clearing the container's background leaves only the inflated layout, which
                // onCreateView also sets transparent.
                parent.setBackgroundColor(Color.TRANSPARENT)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    // 绑定布局
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_trends_more_action, container, false)
        contentView!!.setBackgroundColor(Color.TRANSPARENT)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment has no arguments or no trendData, because both the !! and the
        // cast to a non-null type fail on null.
        currentData = arguments!!.getSerializable("trendData") as TrendsModel
        initView()
    }


    fun initView() {
        // The entries are compared with child view ids, so the list must hold resource ids of
        // children of ll_action.
        val actionList = arguments!!.getSerializable("actionList") as List<Int>
        val linearLayout = requireView().findViewById<LinearLayout>(R.id.ll_action)
        // Every child of ll_action is cast to TextView; a child whose id is in the list is made
        // visible, and the others keep their layout visibility.
        for (child in linearLayout.children) {
            val textView = child as TextView
            if (actionList.contains(textView.id)) {
                textView.visibility = View.VISIBLE
                // Even when listed, delete stays visible only if the post's sender equals the
                // logged-in user's id.
                if (textView.id == R.id.tv_delete) {
                    if (currentData!!.sender == getUserInfo()!!.id) {
                        val tv_delete = requireView().findViewById<TextView>(R.id.tv_delete)
                        tv_delete.visibility = View.VISIBLE
                    } else {
                        val tv_delete = requireView().findViewById<TextView>(R.id.tv_delete)
                        tv_delete.visibility = View.GONE
                    }
                }
            }
        }
        // Only for the owner does the private entry's label follow the post's visible flag; for
        // anyone else it keeps its layout text.
        if (currentData!!.sender == getUserInfo()!!.id) {
            if (currentData!!.visible!!) {
                val tv_private = requireView().findViewById<TextView>(R.id.tv_private)
                tv_private.text = activity!!.getString(com.ixdania.contact.R.string.set_privacy_status)
            } else {
                val tv_private = requireView().findViewById<TextView>(R.id.tv_private)
                tv_private.text = activity!!.getString(com.ixdania.contact.R.string.remove_privacy)
            }
        }

        val tv_delete = requireView().findViewById<TextView>(R.id.tv_delete)
        tv_delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // 确认后删除动态
                DialogHelper.showSimpleDialog(
                    activity!!,
                    activity!!.getString(com.ixdania.contact.R.string.is_delete_all_photos),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // The request starts only when the dialog's listener fires, not when
                            // delete is tapped.
                            TrendsInterface.deleteTrendsRequest(currentData!!.fid!!, object : BaseRequestCallback<Any>() {
                                override fun onSuccess(data: Any) {
                                    val args = Bundle().apply { putBoolean("isDelete", true)
                                        putString("fid", currentData!!.fid)  }
                                    // Subscribers get the deleted fid together with isDelete set
                                    // to true; nothing is posted when the request fails.
                                    EventBus.getDefault().post(MessageEvent("trendsMoreActionFragment", "deleteTrend", true, args))
                                }

                                override fun onFailure(code: Int?, response: String?) {
                                    super.onFailure(code, response)
                                }
                            })
                            dialog.dismiss()
                        }
                    }).show()
                // The sheet closes right after the confirmation dialog is shown, before the user
                // answers, and that dialog was built on the activity.
                dismiss()
            }
        })

        val tv_save_pictures = requireView().findViewById<TextView>(R.id.tv_save_pictures)
        tv_save_pictures.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val urlList = TrendsUtils.getUrlList(currentData!!.fileUrl)
                // imagePosition indexes the ids taken from fileUrl, so ids [11, 12, 13] with
                // position 1 pick 12; a missing argument reads as 0.
                val id = urlList[arguments!!.getInt("imagePosition")].toLong()
                // Glide is bound to this fragment, so the load is cleared if the fragment is
                // destroyed first, and saveImage is then not called.
                Glide.with(this@TrendsMoreActionFragment)
                    .asBitmap()
                    .load(UpDownloadInterface.getImageUrl(id))
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                            saveImage(bitmap)
                        }
                    })
            }
        })

        val tv_save_video = requireView().findViewById<TextView>(R.id.tv_save_video)
        tv_save_video.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val urlList = TrendsUtils.getUrlList(currentData!!.fileUrl)
                val id = urlList[arguments!!.getInt("imagePosition")].toLong()
                // The video is saved under Constants.VIDEO_FILE_PATH with the name <id>.mp4, so id
                // 12 becomes 12.mp4.
                val model = DownloadModel(false, id, Constants.VIDEO_FILE_PATH, "$id.mp4")

                UpDownloadInterface.downloadFile(model, object : UpDownloadInterface.OnDownloadCallback {
                    override fun onSuccess(file: File?) {
                        // A toast appears and the sheet closes here only when a file came back and
                        // exists on disk; notifyImage is then given that video file.
                        if (file != null) {
                            if (file.exists()) {
                                OSUtils.notifyImage(file)
                                ToastUtils.getInstance().shortToast("VIDEO SAVED")
                                dialog?.dismiss()
                            }
                        }
                    }

                    override fun onFailure(message: String?) {
                        dialog?.dismiss()
                    }

                    override fun onProgress(progress: Progress?) {
                        dialog?.dismiss()
                    }
                })
            }
        })

        val tv_send_to_friend = requireView().findViewById<TextView>(R.id.tv_send_to_friend)
        // The forward listener receives this fragment so it can reach currentData, arguments and
        // the dialog.
        tv_send_to_friend.setOnClickListener(ForwardClickListener(this))

        val tv_cancel = requireView().findViewById<TextView>(R.id.tv_cancel)
        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog!!.dismiss()
            }
        })

        val tv_private = requireView().findViewById<TextView>(R.id.tv_private)
        // The private listener is likewise built with this fragment.
        tv_private.setOnClickListener(PrivateClickListener(this))
    }

    internal fun saveImage(image: Bitmap) {
        // The name carries the save time in milliseconds, so each save gets its own file.
        val encodname = "JPEG_down" + System.currentTimeMillis() + ".jpg"
        val file = File(Constants.IMAGE_FILE_PATH)
        var flag = true
        // mkdirs also creates any missing parent folders; if it fails, flag becomes false and
        // nothing is written or reported.
        if (!file.exists()) {
            flag = file.mkdirs()
        }
        if (flag) {
            val imageFile = File(file, encodname)
            try {
                // use closes the stream even if compress throws, and quality 100 is the highest
                // JPEG setting.
                FileOutputStream(imageFile).use { fos ->
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
                OSUtils.notifyImage(imageFile)
                ToastUtils.getInstance().shortToast("IMAGE SAVED")
            } catch (e: Exception) {
                // A write failure is only printed; no notify or toast follows.
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Returns a new instance without arguments; trendData and actionList must be added before
         * it is shown, or onViewCreated throws.
         */
        fun start(context: Context): TrendsMoreActionFragment {
            return TrendsMoreActionFragment()
        }
    }
}
