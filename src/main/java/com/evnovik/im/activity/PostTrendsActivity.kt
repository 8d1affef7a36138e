/*
 * Lets the user compose and publish a post made of text, photos or a single video, an optional
 * place name and a visibility setting. Media come back from the camera recorder and the album
 * picker through onActivityResult into photoList. One item is shown as a large preview in fl_pic,
 * and several are shown in the horizontal, draggable rv_photo list. Tapping post uploads every
 * entry in photoList, stores each returned file id, and calls sendRequest once all entries are
 * marked uploaded. On success the created trend is broadcast on EventBus and the screen finishes;
 * the visibility picked in TrendsShareToActivity is redrawn by setPermission.
 */
package com.evnovik.im.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import com.tbruyelle.rxpermissions2.RxPermissions

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.vanniktech.emoji.EmojiEditText
import com.evnovik.im.R
import com.evnovik.im.adapter.trends.PostTrendsPhotoAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.matisse.GlideEngine
import com.evnovik.im.common.matisse.Matisse
import com.evnovik.im.common.matisse.MimeType
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.PathUtils
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.utils.TrendsUtils
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.MyMemberBean
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.trend.TrendPostRequestModel
import com.evnovik.im.core.model.trend.TrendsModel
import com.evnovik.im.core.model.trend.TrendsUploadModel
import com.evnovik.im.core.response.FileResponse
import com.evnovik.im.helper.TrendsInterface
import com.solvidor.placepicker.PlacePicker

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.io.File
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_post_trends.*

import org.greenrobot.eventbus.EventBus

import rx_activity_result2.Result
import rx_activity_result2.RxActivityResult

/**
 * 发布动态
 */
class PostTrendsActivity : BaseToolbarActivity() {
    /**
     * Cached copy of the logged-in user, overwritten on every getUserInfo call.
     */
    private var userInfo: UserInfo? = null

    /**
     * Reads the personal info from AppSharePre on each call rather than trusting the cache;
     * callers force it non-null with !!, so a null result throws there.
     */
    private fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    /**
     * 判断第一个数据是否是视频
     */
    fun isFirstDataIsVideo(): Boolean {
        // Only index 0 is inspected, and the non-null assertion on url throws if that entry has no
        // url.
        return if (photoList.isNotEmpty()) {
            TrendsUtils.isVideoUrl(photoList[0].url!!)
        } else {
            false
        }
    }

    private var postTrendsPhotoAdapter: PostTrendsPhotoAdapter? = null
    /**
     * Holds one of the PERMISSION_* values (0 is PERMISSION_ALL); it is sent as privacyType and
     * chooses the label drawn by setPermission.
     */
    private var permissionType = 0;
    /**
     * Built lazily on the first location tap; both the Android and geocoding keys come from the
     * same string resource.
     */
    private val pingBuilder by lazy {
        PlacePicker.IntentBuilder().apply {
            setAndroidApiKey(getString(R.string.google_maps_key) ?: "")
            setGeocodingApiKey(getString(R.string.google_maps_key) ?: "")
        }
    }
    /**
     * Filled with the picked place's name; stays empty and is sent as is when no place was chosen.
     */
    private var localInfo = ""; //定位信息
    /**
     * The same list instance is handed to the adapter and to the preview screen. Each entry starts
     * with a local url, and uploadUrl and isUpload are filled during posting.
     */
    internal var photoList: MutableList<TrendsUploadModel> = mutableListOf() //图片视频集合.存放已添加的图片或者视频

    /**
     * Used only by openAlbum to cap the picker at maxNum minus the current count, e.g. 12 - 5 = 7
     * more items when five are already added.
     */
    private var maxNum = 12 // 图片或者视频 最多选中多少张

    /**
     * Created in initView; until then the ?. calls in the click handlers skip the permission
     * request.
     */
    private var rxPermissions: RxPermissions? = null

    /**
     * Called directly when there is no media, otherwise from the upload callback that finds every
     * entry uploaded. It reads uploadUrl of each entry, so it relies on all uploads having
     * finished.
     */
    @SingleClick
    fun sendRequest() {
        val postTrendRequestModel = TrendPostRequestModel()
        val contentInput: EmojiEditText = findViewById(R.id.trendsInput)
        postTrendRequestModel.content = contentInput.text.toString()
        postTrendRequestModel.locationInfo = localInfo
        postTrendRequestModel.privacyType = permissionType
        // The sender id comes from freshly read user info and throws if none is stored.
        postTrendRequestModel.sender = getUserInfo()!!.id.toLong()
        val userSet: MutableList<String?> = mutableListOf()
        // selectList is replaced by the share-settings result, so the ids sent here are the
        // friends chosen there; it is empty by default.
        for (item in selectList) {
            userSet.add(item.friend_id)
        }
        postTrendRequestModel.userSet = userSet
        //将所有图片都添加上之后，才开始发送请求，
        for (item in photoList) {
            // File ids are sent in photoList order, which the user can change by dragging in
            // rv_photo.
            postTrendRequestModel.fileUrl!!.add(item.uploadUrl!!)
        }
        // fileType is 1 when the first entry is a video and 0 otherwise.
        postTrendRequestModel.fileType = if (isFirstDataIsVideo()) 1 else 0
        TrendsInterface.postTrendRequest(postTrendRequestModel, object : BaseRequestCallback<TrendsModel>() {
            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                // Hides the loading view that initView shows before uploading; the screen stays
                // open so the user can tap post again.
                dismissPromptView()
                ToastUtils.getInstance().shortToast(getString(R.string.post_failure))
            }

            override fun onSuccess(results: TrendsModel) {
                //设置关键字段
                results.avatar = getUserInfo()!!.avatar
                results.userName = getUserInfo()!!.name
                val bundle = Bundle()
                bundle.putSerializable("item", results)
                // Receivers find the new trend under the key "item" in the bundle.
                EventBus.getDefault().post(MessageEvent(
                        "PostTrendsActivity", //哪个类
                        "insertTrend", //哪个方法
                        true, //是否消耗事件
                        bundle)) //各种类型参数
                ToastUtils.getInstance().shortToast(getString(R.string.post_success))
                finish()
                dismissPromptView()
            }
        })
    }


    companion object {

        /**
         * REQUEST_CODE_CHOOSE is passed to the album picker below; all three codes are matched in
         * onActivityResult.
         */
        const val REQUEST_CODE_CHOOSE = 23

        const val REQUEST_CODE_PHOTO = 24

        const val REQUEST_CODE_PERMISSON = 25

        /**
         * Visibility values stored in permissionType and matched in setPermission.
         */
        const val PERMISSION_ALL = 0//所有人可见

        const val PERMISSION_FRIEND = 1//仅朋友可见

        const val PERMISSION_SELF = 2//仅自己可见

        const val PERMISSION_CAN_AREA = 3//允许部分朋友可见

        const val PERMISSON_CAN_NOT_AREA = 4//不允许部分朋友可见

        fun start(context: Activity) {
            context.startActivity(PostTrendsActivity::class.java)
        }
    }


    /**
     * Sets up the horizontal list over photoList, with drag reordering wired through
     * ItemTouchHelper and the adapter's drag callback.
     */
    fun initRv() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rv_photo.layoutManager = linearLayoutManager

        // The adapter receives the photoList reference itself, so in-place changes followed by
        // notifyDataSetChanged show up in the list.
        postTrendsPhotoAdapter = PostTrendsPhotoAdapter(photoList)
        //获取拖拽帮助类
        val callback = ItemDragAndSwipeCallback(postTrendsPhotoAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(rv_photo)
        // 拖拽监听
        postTrendsPhotoAdapter?.enableDragItem(itemTouchHelper)

        //绑定适配器
        rv_photo.adapter = postTrendsPhotoAdapter
        postTrendsPhotoAdapter?.notifyDataSetChanged()
        //删除选中
        postTrendsPhotoAdapter?.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.iv_video_delete) {
                // The item is removed by adapter position, and then the whole list is refreshed.
                photoList.removeAt(position)
                //改变UI
                postTrendsPhotoAdapter?.notifyDataSetChanged()
            }
        }
        // Tapping a thumbnail opens the preview at that position, always with the image type.
        postTrendsPhotoAdapter?.onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            PreviewTrendsImageActivity.start(this, view.findViewById<ImageView>(R.id.iv_img), null, 0,
                    position, true, photoList, TrendsModel.IMG_TYPE)
        }

    }

    @SuppressLint("CheckResult")
    override fun initView() {
        // Must be created before any click handler below requests permissions.
        rxPermissions = RxPermissions(this)
        textRightView?.visibility = View.VISIBLE
        textRightView?.text = getString(R.string.post)
        textRightView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no media there is nothing to upload, so the post is sent at once.
                if (photoList.size == 0) {
                    sendRequest()
                } else {
                    // The loading view covers the whole upload-and-post sequence; it is hidden on
                    // any failure or in the sendRequest callbacks.
                    showLoadingPromptView()
                    // Flags are reset first so that a retry after a failed attempt waits for every
                    // file again.
                    for (item in photoList) {
                        item.isUpload = false
                    }
                    // Uploads run independently, and each callback captures its index to write
                    // back into the right entry. With three photos, three uploads start, and only
                    // the callback that sees all three flagged calls sendRequest.
                    for (index in 0..photoList.size - 1) {
                        val item = photoList[index]
                        //上传图片或者视频
                        val file = File(item.url)
                        //获取消息类型
                        var messageType = MessageType.IMAGE
                        // The VIDEO type is used only when the list holds exactly one entry and
                        // that entry is a video; everything else goes up as IMAGE.
                        if (photoList.size == 1 && isFirstDataIsVideo()) {//只能有一个视频
                            messageType = MessageType.VIDEO
                        }
                        UpDownloadInterface.uploadFile(UploadModel(file, type = messageType, userId = AppSharePre.getId()), object : UpDownloadInterface.OnUploadCallback {
                            override fun onSuccess(data: ArrayList<FileResponse>) {
                                // Only the first response's id is kept; its string form becomes
                                // uploadUrl and later an entry of fileUrl.
                                val id = data[0]?.id
                                photoList[index].isUpload = true;
                                photoList[index].uploadUrl = id.toString()
                                // Checks every entry after each success, so whichever upload
                                // finishes last triggers the post.
                                var isAllUpload = true
                                for (item in photoList) {
                                    if (item.isUpload == false) {
                                        isAllUpload = false;
                                    }
                                }
                                if (isAllUpload) {
                                    sendRequest()
                                }
                            }

                            // A failed entry keeps isUpload false, so sendRequest is not reached
                            // on this attempt even if the other uploads succeed.
                            override fun onFailure(message: String?) {
                                ToastUtils.getInstance().shortToast(getString(R.string.post_failure))
                                dismissPromptView()
                            }

                            override fun onProgress(info: com.lzy.okgo.model.Progress) {
                            }
                        })
                    }
                }
            }
        })
        tbNavigation?.setNavigationIcon(getDrawable(R.drawable.icon_close))
        initRv()
        iv_photo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // RxPermissions emits true only when all three permissions are granted, and only
                // then is the recorder started.
                val observable: Observable<Boolean>? = rxPermissions?.request(Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                observable?.subscribe(object : Consumer<Boolean> {
                    override fun accept(t: Boolean?) {
                        if (t == true) {
                            TrendsMediaRecorderActivity.start(this@PostTrendsActivity, false)
                        }
                    }
                })
            }
        })
        iv_photo_album.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAlbum()
            }
        })
        iv_location.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    // build throws GooglePlayServicesNotAvailableException on devices without Play
                    // services, which is caught below with a toast.
                    val intent = pingBuilder.build(this@PostTrendsActivity)
                    RxActivityResult.on(this@PostTrendsActivity)
                            .startIntent(intent)
                            .subscribe(object : Consumer<Result<PostTrendsActivity>> {
                                override fun accept(r: Result<PostTrendsActivity>) {
                                    // Only the place name is stored in localInfo; missing fields
                                    // default to an empty string and 0.0.
                                    if (r.resultCode() == Activity.RESULT_OK) {
                                        val place = PlacePicker.getPlaceModel(r.data())
                                        val chatPlace = ChatPlace(place?.name ?: "", place?.address ?: "",
                                                place?.latitude ?: 0.0, place?.longitude ?: 0.0)
                                        localInfo = chatPlace.name!!
                                    }
                                }
                            })

                } catch (e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                    ToastUtils.getInstance().shortToast(getString(R.string.device_no_support_google_service))
                }
            }
        })
        // Deleting from the large preview clears all media and hides the preview.
        iv_pic_delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                fl_pic.visibility = View.GONE
                photoList.clear()
            }
        })
        fl_pic.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The preview type follows the first entry and always opens at position 0.
                val type = if (isFirstDataIsVideo()) {
                    TrendsModel.VIDEO_TYPE
                } else {
                    TrendsModel.IMG_TYPE
                }
                PreviewTrendsImageActivity.start(this@PostTrendsActivity, findViewById<ImageView>(R.id.iv_pic), null, 0,
                        0, true, photoList, type)
            }
        })

        tv_private.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Passes the current visibility and selections so the share screen reopens with
                // them.
                com.evnovik.im.activity.TrendsShareToActivity.start(this@PostTrendsActivity, permissionType,
                        selectGroupList, selectFriendList)
            }
        })
        // Draws the initial label, which is PERMISSION_ALL unless a result has already changed
        // permissionType.
        setPermission()

    }

    /**
     * Friends whose ids become userSet. The group and friend lists are only handed back to the
     * share screen, and all three are replaced by its result.
     */
    private var selectList: MutableList<FriendInfo> = mutableListOf()
    private var selectGroupList: MutableList<MyMemberBean> = mutableListOf()
    private var selectFriendList: MutableList<MyMemberBean> = mutableListOf()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //拍照或者选择的图片
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the first file of the returned "list" extra is used.
                val list = data?.getSerializableExtra("list") as List<File>
                if (list.isNotEmpty()) {
                    val url = list[0].path
                    val isVideo = TrendsUtils.isVideoUrl(url)
                    if (isVideo) {
                        //真正的显示视频时长
                        val mediaPlayer = MediaPlayer()
                        mediaPlayer.setDataSource(url)
                        mediaPlayer.prepare()
                        val duration = mediaPlayer.getDuration()
                        mediaPlayer.release()
                        //显示图片
                        setSinglePicOrVideo(url, isVideo, TrendsUtils.getVideoDuration(duration))
                    } else {
                        //如果是图片就插入数据就行了
                        if (isFirstDataIsVideo()) {
                            photoList.clear()
                        }
                        // If the list is empty, the photo goes to the large preview; otherwise it
                        // is appended and the view switches to the list. For example, one photo
                        // already in the preview plus a new one gives two entries shown in
                        // rv_photo.
                        if (photoList.size == 0) {
                            setSinglePicOrVideo(url, isVideo, "")
                        } else {
                            photoList.add(TrendsUploadModel(url))
                            postTrendsPhotoAdapter?.notifyDataSetChanged()
                            fl_pic.visibility = View.GONE
                            rv_photo.visibility = View.VISIBLE
                        }
                    }

                }
            }
        }

        //选择的图片
        if (requestCode == REQUEST_CODE_CHOOSE) {
            if (resultCode == Activity.RESULT_OK) {
                val mSelected = Matisse.obtainItemResult(data)
                // A single picked item goes to the large preview when nothing is added yet or when
                // it is a video, which clears the list. Any other selection is appended.
                if (mSelected.size == 1 && (photoList.isEmpty() || mSelected[0].isVideo)) {
                    // Despite its name, url holds the picked item's duration, which is formatted
                    // for the time label.
                    val url = mSelected[0].duration
                    val time = TrendsUtils.getVideoDuration(url)
                    setSinglePicOrVideo(PathUtils.getPath(this,
                            mSelected[0].contentUri), mSelected[0].isVideo, time)
                } else {
                    // Each picked content URI is resolved to a file path before being stored.
                    for (item in mSelected) {
                        photoList.add(TrendsUploadModel(PathUtils.getPath(this,
                                item.contentUri)))
                    }
                    postTrendsPhotoAdapter?.notifyDataSetChanged()
                    rv_photo.visibility = View.VISIBLE
                    fl_pic.visibility = View.GONE
                }
            }
        }

        if (requestCode == REQUEST_CODE_PERMISSON) {//选择权限
            if (resultCode == Activity.RESULT_OK) {
                // The visibility and the three selection lists are replaced from the share
                // screen's extras, and then the label is redrawn.
                permissionType = data!!.getIntExtra("permissonType", 0)
                selectList.clear()
                selectList = data.getSerializableExtra("lastList") as MutableList<FriendInfo>
                selectFriendList = data.getSerializableExtra("selectFriendList") as MutableList<MyMemberBean>
                selectGroupList = data.getSerializableExtra("selectGroupList") as MutableList<MyMemberBean>
                setPermission()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any synthetic view reference such as rv_photo is touched.
        setContentView(R.layout.activity_post_trends)
        title = ""
    }

    /**
     * Requests camera and storage permissions, then opens the picker for all media types with a
     * single-video limit; the result returns under REQUEST_CODE_CHOOSE.
     */
    fun openAlbum() {
        Log.e("打开相册", "打开相册")
        val observable: Observable<Boolean>? = rxPermissions?.request(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        observable?.subscribe(object : Consumer<Boolean> {
            override fun accept(t: Boolean?) {
                if (t == true) {
                    Matisse.from(this@PostTrendsActivity)
                            .choose(MimeType.ofAll(), true)
                            .countable(false)
                            .theme(R.style.Matisse_Zhihu)
                            .crypto(false)
                            .maxSelectable(maxNum - photoList.size)
                            .setVideoIsSingle(true)
                            .imageEngine(GlideEngine())
                            .forResult(REQUEST_CODE_CHOOSE)
                }
            }

        })

    }

    /**
     * Resets the text color to the default theme, then picks the label, icon and sometimes the
     * color for permissionType based on Theme.themePosition 0 or 1. The not-allowed case uses red
     * whatever the theme.
     */
    fun setPermission() {
        tv_private.setTextColor(getResources().getColor(R.color.selector_common_text_theme))
        var p: Drawable? = null
        when (permissionType) {
            PERMISSION_ALL -> {//公开
                tv_private.setText(getString(R.string.public_to_all))
                if (Theme.themePosition == 0) {
                    p = getDrawable(R.drawable.ic_private_public)
                    tv_private.setTextColor(getResources().getColor(R.color.selector_common_text_theme))
                } else if (Theme.themePosition == 1) {
                    //蓝色
                    p = getDrawable(R.drawable.ic_private_public_blue)
                    tv_private.setTextColor(getResources().getColor(R.color.selector_common_text_theme_blue))
                }
            }
            PERMISSION_CAN_AREA -> {//允许部分人看到 可编辑
                tv_private.setText(getString(R.string.share_to_who))
                if (Theme.themePosition == 0) {
                    p = getDrawable(R.drawable.ic_private_friend)
                } else if (Theme.themePosition == 1) {
                    //蓝色
                    p = getDrawable(R.drawable.ic_private_friend_blue)
                }
            }
            PERMISSON_CAN_NOT_AREA -> { //不允许部分人看到 可编辑
                tv_private.setText(getString(R.string.dont_share))
                tv_private.setTextColor(getResources().getColor(R.color.color_ff4242))
                p = getDrawable(R.drawable.ic_private_friend_red)
            }
            PERMISSION_SELF -> {
                tv_private.setText(getString(R.string.only_self))
                if (Theme.themePosition == 0) {
                    p = getDrawable(R.drawable.ic_private_lock)
                } else if (Theme.themePosition == 1) {
                    //蓝色
                    p = getDrawable(R.drawable.ic_private_lock_blue)
                }
            }
            PERMISSION_FRIEND -> {
                tv_private.setText(getString(R.string.friend_can_see))
                if (Theme.themePosition == 0) {
                    p = getDrawable(R.drawable.ic_private_friend)
                } else if (Theme.themePosition == 1) {
                    //蓝色
                    p = getDrawable(R.drawable.ic_private_friend_blue)
                }
            }
        }
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
        // minimum size; p must have been assigned by one of the branches above.
        p!!.setBounds(0, 0, p.getMinimumWidth(), p.getMinimumHeight())
        tv_private.setCompoundDrawables(p, null, null, null)
    }

    /**
     * 如果是单张图片或者是单个视频，会显示大图，
     * 视频需要显示
     */
    fun setSinglePicOrVideo(url: String, isVideo: Boolean, time: String) {
        // For a video, the play icon and duration label are shown; tv_time then copies iv_play's
        // visibility.
        if (isVideo) {
            iv_play.visibility = View.VISIBLE
            tv_time.text = time
        } else {
            iv_play.visibility = View.GONE
        }
        Glide.with(this@PostTrendsActivity).load(url).centerCrop().into(iv_pic)
        tv_time.visibility = iv_play.visibility
        fl_pic.visibility = View.VISIBLE
        rv_photo.visibility = View.GONE
        // Callers pass a photo only when photoList is empty, and a video clears the list here, so
        // the list ends with exactly one entry either way.
        if (isVideo) {
            //如果是视频，只能上传一个视频，需要将所有数据清除
            photoList.clear()
        }
        photoList.add(TrendsUploadModel(url))
    }
}
