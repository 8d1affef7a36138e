/*
 * Builds a trend post from typed text, picked or recorded media, an optional place name and a
 * privacy choice, then uploads the media and submits the post. photoList is the state shared by
 * every path. A lone photo or a video shows in the single preview frame, while several photos show
 * in the draggable horizontal list, and the first element decides whether the post counts as
 * video. Pressing the post button uploads every file, stores each returned id in uploadUrl and
 * calls sendRequest once all are marked uploaded. A successful post is broadcast on EventBus and
 * the screen closes.
 */
package com.rendara.bluebean

import adapter.trends.PostTrendsPhotoAdapter
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import bean.WeChatPresenter
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.tbruyelle.rxpermissions2.RxPermissions
import com.vanniktech.emoji.EmojiEditText
import com.solvidor.placepicker.PlacePicker
import com.solvidor.placepicker.model.PlaceModel
import com.ypx.imagepicker.ImagePicker
import com.ypx.imagepicker.bean.MimeType
import com.ypx.imagepicker.utils.PDateUtil
import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.utils.TrendsUtils
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.MessageType
import com.rendara.aillo.core.model.MyMemberBean
import com.rendara.aillo.core.model.UploadModel
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.model.ChatPlace
import com.rendara.aillo.core.model.trend.TrendPostRequestModel
import com.rendara.aillo.core.model.trend.TrendsModel
import com.rendara.aillo.core.model.trend.TrendsUploadModel
import com.rendara.aillo.core.response.FileResponse
import com.lzy.okgo.model.Progress
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import helper.TrendsInterface
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import rx_activity_result2.RxActivityResult
import java.io.File
import java.util.ArrayList

/**
 *  Desc: 发布朋友圈
 *
 */
class PostTrendsActivity : BaseToolbarActivity() {
    /**
     * Cache of the stored profile, replaced on every getUserInfo call.
     */
    private var userInfo: UserInfo? = null

    companion object {
        /**
         * Request codes. Only REQUEST_CODE_PHOTO and REQUEST_CODE_PERMISSON are checked in
         * onActivityResult.
         */
        const val REQUEST_CODE_CHOOSE = 23
        const val REQUEST_CODE_PHOTO = 24
        const val REQUEST_CODE_PERMISSON = 25
        /**
         * Privacy values are sent unchanged as privacyType and follow the numbering in the comment
         * below: 0 everyone, 1 friends, 2 self, 3 chosen people, 4 hidden from chosen people.
         */
        const val PERMISSION_ALL = 0
        const val PERMISSION_FRIEND = 1
        const val PERMISSION_SELF = 2
        const val PERMISSION_CAN_AREA = 3
        const val PERMISSON_CAN_NOT_AREA = 4

        //'privacy_type':0:所有人可见,1好友可见,2自己可见,3指定人可见,4这些人不可见
        fun start(context: Activity) {
            startActivity(context, PostTrendsActivity::class.java)
        }
    }

    var rxPermissions: RxPermissions? = null
    /**
     * Starts at PERMISSION_ALL and changes only through the REQUEST_CODE_PERMISSON result. It
     * drives both the label in setPermission and the posted privacyType.
     */
    private var permissionType = PERMISSION_ALL
    var postTrendsPhotoAdapter: PostTrendsPhotoAdapter? = null

    /**
     * Reads AppSharePre on every call rather than reusing the cached field, so sendRequest always
     * sees the latest saved profile.
     */
    fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_trends)
        // Blank title so the toolbar shows only the close icon and the post text button.
        title = ""

    }
    /**
     * Wires every control on the compose screen and then paints the initial privacy label.
     */
    override fun initView() {
        rxPermissions = RxPermissions(this)
        getTextRightView()?.visibility = View.VISIBLE
        getTextRightView()?.text = getString(R.string.post)
        getTextRightView()?.setOnClickListener {
            // With no media the post goes out at once, with an empty fileUrl list.
            if(photoList.size==0){
                sendRequest()
            }else{
                // Flags are reset so the completion check below only counts uploads finished in
                // this round.
                showLoadingPromptView()
                for(photo in photoList){
                    photo.isUpload=false
                }
                // One upload starts per item, all at once. Each callback writes back through its
                // own captured index i, so the order in which they finish does not matter.
                for(i in 0 .. photoList.size-1){
                    val file= File(photoList[i].url)
                    var type= MessageType.IMAGE
                    // Only a lone video item is uploaded as VIDEO. A list of three photos, or a
                    // single photo, uploads as IMAGE.
                    if(photoList.size==1&&isFirstDataIsVideo()){
                        type= MessageType.VIDEO
                    }
                    UpDownloadInterface.uploadFile(UploadModel(file=file,fileType = type, uploadedId = AppSharePre.getId()), object :
                        UpDownloadInterface.OnUploadCallback {
                        override fun onSuccess(data: ArrayList<FileResponse>) {
                            // Only the first returned FileResponse is used, and its id becomes the
                            // item's uploadUrl.
                            val fileInfo = data[0]
                            val id = fileInfo?.id
                            photoList[i].isUpload=true
                            photoList[i].uploadUrl=id.toString()
                            // After every success the whole list is rescanned. With three items,
                            // only the callback that finds all three flagged calls sendRequest.
                            var isHaveUploadFinish=true
                            for(photo in photoList){
                                if(photo.isUpload==false){
                                    isHaveUploadFinish =false
                                }
                            }
                            if(isHaveUploadFinish){
                                sendRequest()
                            }
                        }

                        override fun onProgress(progress: Progress?) {

                        }

                        // A failed item keeps isUpload false, so the scan never passes in this
                        // round. The user sees a toast and can press post again.
                        override fun onFailure(message: String) {
                            ToastUtils.getInstance().shortToast(getString(R.string.post_failure))
                            dismissPromptView()
                        }
                    })
                }

            }

        }
        // The close icon replaces the default back arrow.
        getTbNavigation()?.navigationIcon = getDrawable(R.drawable.icon_close)
        initRv()
        findViewById<ImageView>(R.id.iv_photo).setOnClickListener {
            // RxPermissions emits true only when all three permissions are granted, so the
            // recorder opens only in that case.
            rxPermissions?.request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ?.subscribe({ aBoolean ->
                    if (aBoolean) {
                        TrendsMediaRecorderActivity.start(this,false)
                    }
                })
        }
        findViewById<ImageView>(R.id.iv_photo_album).setOnClickListener {
            openAlbum()
        }
        findViewById<ImageView>(R.id.iv_location).setOnClickListener {
            try  {
                // pingBuilder is created lazily on the first tap. If Google Play services are
                // missing, build throws and the catch below shows a toast instead.
                val intent=pingBuilder.build(this)
                RxActivityResult.on(this)
                    .startIntent(intent)
                    .subscribe { result ->
                        if (result.resultCode() == Activity.RESULT_OK) {
                            val intent = result.data()
                            val model: PlaceModel? =PlacePicker.getPlaceModel(intent)
                            // A missing model or missing fields fall back to an empty string or
                            // 0.0. Only the name is kept, in localInfo, and sent as locationInfo.
                            val place = ChatPlace(model?.name?:"", model?.address?:"", model?.latitude?:0.0, model?.longitude?:0.0)
                            Log.e("place",place.name)
                            localInfo = place.name!!
                        }
                    }
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
                ToastUtils.getInstance().shortToast(
                    getString(
                        R.string.device_no_support_google_service
                    )
                )
            }
        }
        // Removing the single preview empties the entire list, because that frame only appears
        // when it represents the whole selection.
        findViewById<ImageView>(R.id.iv_pic_delete).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_pic).visibility = View.GONE
            photoList.clear()

        }
        findViewById<FrameLayout>(R.id.fl_pic).setOnClickListener {
            // The preview mode comes from the first item, just as the upload path decides VIDEO or
            // IMAGE.
            val type= if(isFirstDataIsVideo()){
                TrendsModel.VIDEO_TYPE
            }else{
                TrendsModel.IMG_TYPE
            }
            PreviewTrendsImageActivity.start(this, findViewById<ImageView>(R.id.iv_pic), null, 0, 0, true, photoList, type)
        }

        findViewById<TextView>(R.id.tv_private).setOnClickListener {
            // The current choices are handed to the share screen so it can show them. Its result
            // comes back under REQUEST_CODE_PERMISSON.
            TrendsShareToActivity.start(this,permissionType,selectGroupList,selectFriendList)
        }
        // Paints the label for the default PERMISSION_ALL before the user picks anything.
        setPermission()

    }


    /**
     * Sets up the horizontal photo strip. Its adapter wraps photoList itself, so every list change
     * here is followed by notifyDataSetChanged.
     */
    fun initRv() {
        val layoutmanager = LinearLayoutManager(this)
        layoutmanager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.rv_photo).layoutManager = layoutmanager
        postTrendsPhotoAdapter = PostTrendsPhotoAdapter(photoList)
        // ItemDragAndSwipeCallback together with enableDragItem lets the user long-press and drag
        // thumbnails to reorder them.
        val callback = ItemDragAndSwipeCallback(postTrendsPhotoAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(findViewById(R.id.rv_photo))
        postTrendsPhotoAdapter?.enableDragItem(touchHelper)
        findViewById<RecyclerView>(R.id.rv_photo).adapter = postTrendsPhotoAdapter
        postTrendsPhotoAdapter?.notifyDataSetChanged()
        postTrendsPhotoAdapter?.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_video_delete) {
               // Only the delete icon inside an item removes it. The list is redrawn in full
               // because positions after it shift.
               photoList.removeAt(position)
                postTrendsPhotoAdapter?.notifyDataSetChanged()
            }
        }
        // Tapping a thumbnail previews from that position. It always uses IMG_TYPE, because the
        // strip only ever holds photos.
        postTrendsPhotoAdapter?.setOnItemClickListener { _, view, position ->
            PreviewTrendsImageActivity.start(
                this,
                view as ImageView,
                null,
                0,
                position,
                true,
                photoList,
                TrendsModel.IMG_TYPE
            )}

    }



    /**
     * Opens a multi-picker limited to the remaining slots, after camera and storage permissions
     * are granted.
     */
    fun openAlbum() {
        Log.e("打开相册","打开相册")
        rxPermissions?.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ?.subscribe(Consumer { aBoolean ->
                if (aBoolean) {

                    ImagePicker.withMulti(WeChatPresenter())
                        .setMaxCount(maxNum-photoList.size)
                        .setColumnCount(3)
                        .mimeTypes(if(isFirstDataIsVideo())MimeType.ofVideo() else MimeType.ofAll())
                        .filterMimeTypes(MimeType.GIF)
                        .showCamera(false)
                        .setPreview(true)
                        .setPreviewVideo(true)
                        .setVideoSinglePick(true)
                        .setSinglePickImageOrVideoType(true)
                        .setSinglePickWithAutoComplete(true)
                        .setOriginal(false)
                        .setMaxVideoDuration(1200000L)
                        .setMinVideoDuration(1000L)
                        .pick(this
                        ) { items ->
                            if(items.size==1&&(photoList.size==0||items[0].isVideo)){
                                val url = items[0].path
                                setSinglePicOrVideo(url,items[0].isVideo,items[0].durationFormat)
                            }else{
                                for(item in items){
                                    photoList.add(TrendsUploadModel(item.path))
                                }
                                postTrendsPhotoAdapter?.notifyDataSetChanged()
                                findViewById<RecyclerView>(R.id.rv_photo).visibility=View.VISIBLE
                                findViewById<FrameLayout>(R.id.fl_pic).visibility=View.GONE
                            }

                        }
                }
            })
    }


    /**
     * Shows one item in the large preview frame and hides the strip. A video empties photoList
     * first so it stands alone. A photo is appended, so callers only use this path for photos when
     * the list is empty.
     */
    fun setSinglePicOrVideo(path: String,isVideo:Boolean,durationFormat:String?) {
        if(isVideo){
            findViewById<ImageView>(R.id.iv_play).visibility=(View.VISIBLE)
            findViewById<TextView>(R.id.tv_time).text=durationFormat
        }else{
            findViewById<ImageView>(R.id.iv_play).visibility=(View.GONE)
        }
        val url = path
        Log.e("path", path)
        Glide.with(this)
            .load(url)
            .centerCrop()
            .into(findViewById(R.id.iv_pic))
        // The duration label is shown or hidden together with the play icon, so photos never
        // display a time.
        findViewById<TextView>(R.id.tv_time).visibility=findViewById<ImageView>(R.id.iv_play).visibility
        findViewById<FrameLayout>(R.id.fl_pic).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rv_photo).visibility = View.GONE
        if(isVideo){
            photoList.clear()
            //横向照片数据源
        }
        photoList.add(TrendsUploadModel(url))
    }


    /**
     * Handles results from the media recorder and the privacy screen, both started with
     * startActivityForResult-style codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        Log.e("requestCode",requestCode.toString())

        if(requestCode==REQUEST_CODE_PHOTO &&resultCode == Activity.RESULT_OK){
            // The recorder returns a serializable list of files under "list", and only the first
            // file is used.
            val fileList = data?.getSerializableExtra("list") as List<File>
            if (fileList.isNotEmpty()){
                val url = fileList[0].path
                val videoUrl = TrendsUtils.isVideoUrl(url)
                if(videoUrl){
                    // The player is prepared synchronously only to read the duration in
                    // milliseconds. It is formatted for the label and then released.
                    val mediaPlayer = MediaPlayer()
                    mediaPlayer.setDataSource(url)
                    mediaPlayer.prepare()
                    val durationFormat = PDateUtil.getVideoDuration(mediaPlayer.duration.toLong())
                    mediaPlayer.release()
                    setSinglePicOrVideo(url, videoUrl, durationFormat)
                }else{
                    // A new photo replaces an existing video, because video and photos cannot be
                    // mixed.
                    if(isFirstDataIsVideo()){
                        photoList.clear()
                    }
                    //判断是否是单张照片
                    if(photoList.size==0){
                        setSinglePicOrVideo(url, videoUrl,"")
                        //单张照片展示样式
                    }else{
                        //非单张照片
                        photoList.add(TrendsUploadModel(url))
                        //横向照片数据源

                        postTrendsPhotoAdapter?.notifyDataSetChanged()
                        //动态图片列表刷新
                        findViewById<FrameLayout>(R.id.fl_pic).visibility=View.GONE
                        //单张照片隐藏
                        findViewById<RecyclerView>(R.id.rv_photo).visibility=View.VISIBLE
                        //横向照片列表展示
                    }
                }


            }
        }
        if(requestCode==REQUEST_CODE_PERMISSON &&resultCode == Activity.RESULT_OK) {
            // The result carries the new privacy type together with the FriendInfo list and the
            // friend and group selections. These replace the current ones and the label is
            // repainted.
            permissionType = data!!.getIntExtra("permissonType", 0)
            selectList.clear()
            selectList = data.getSerializableExtra("lastList") as MutableList<FriendInfo>
            selectFriendList = data.getSerializableExtra("selectFriendList") as MutableList<MyMemberBean>
            selectGroupList = data.getSerializableExtra("selectGroupList") as MutableList<MyMemberBean>
            setPermission()
        }




    }

    /**
     * The first element alone classifies the whole selection. An empty list is never treated as
     * video.
     */
    fun isFirstDataIsVideo():Boolean{
        if(photoList.size>0){
            val url = photoList[0].url
             return TrendsUtils.isVideoUrl(url!!)

        }else{
            return false
        }
    }
    /**
     * The overall limit on selected items, which openAlbum uses to compute the picker's remaining
     * slots.
     */
    var maxNum=12
    /**
     * Stays empty until a place is chosen, and is sent as locationInfo.
     */
    var localInfo=""
    //这里这么说的..list为空肯定不是视频
    var photoList:MutableList<TrendsUploadModel> = mutableListOf()
    /**
     * Each friend_id in this list is sent as userSet, which applies to privacy types 3 and 4.
     */
    private var selectList: MutableList<FriendInfo>  = mutableListOf()
    /**
     * Group and friend selections are only stored so they can be passed back to the share screen.
     */
    private var selectGroupList: MutableList<MyMemberBean>  = mutableListOf()
    private var selectFriendList: MutableList<MyMemberBean>  = mutableListOf()
    /**
     * google映射
     */
    internal val pingBuilder: PlacePicker.IntentBuilder by lazy {
        // The same string resource supplies both the Android key and the Geocoding key.
        val pingBuilder = PlacePicker.IntentBuilder()
        pingBuilder.setAndroidApiKey(getString(R.string.google_maps_key) ?: "")
        pingBuilder.setGeocodingApiKey(getString(R.string.google_maps_key) ?: "")
        return@lazy pingBuilder
    }

    //发起请求之前先将photoList这个数组内的元素的url换成文件服务器上的url完成上传参数所有url的准备工作
    //相片 视频
    @SingleClick
    internal  fun sendRequest(){

        // Builds the request. It must run after all uploads complete, because each uploadUrl is
        // read with a non-null assertion.
        val requestModel=TrendPostRequestModel()
        requestModel.content=findViewById<EmojiEditText>(R.id.trendsInput).text.toString()
        requestModel.locationInfo=localInfo
        requestModel.privacyType=permissionType
        // The sender is the id of the profile currently stored in AppSharePre.
        requestModel.sender=getUserInfo()!!.id.toLong()
        val userList= mutableListOf<String>()
        for(friend in selectList){
            userList.add(friend.friend_id)
        }
        requestModel.userSet=userList
        for(url in photoList){
            requestModel.fileUrl!!.add(url.uploadUrl!!)
        }
        // fileType is 1 when the first item is a video and 0 otherwise, including for a post with
        // no media.
        requestModel.fileType=if(isFirstDataIsVideo())1 else 0
        TrendsInterface.postTrendRequest(requestModel, object : BaseRequestCallback<TrendsModel>() {
            // The response is given the local avatar and name before being broadcast as
            // "insertTrend", so listeners can insert it directly.
            override fun onSuccess(t: TrendsModel) {
                t.avatar=getUserInfo()!!.avatar
                t.userName=getUserInfo()!!.name
                val bundleMe = Bundle()
                bundleMe.putSerializable("item", t)
                EventBus.getDefault().post(MessageEvent("PostTrendsActivity", "insertTrend", true, bundleMe))
                ToastUtils.getInstance().shortToast(getString(R.string.post_success))
                finish()
                dismissPromptView()
            }

            // The prompt is dismissed and a failure toast is shown. Uploaded ids remain on the
            // items, but the next press resets them and uploads again.
            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                dismissPromptView()
                ToastUtils.getInstance().shortToast(getString(R.string.post_failure))
            }
        })
    }



    /**
     * Updates the privacy label's text, icon and colour for permissionType. The colour is first
     * reset to the default, then overridden for the blue theme or for the "hidden from" case.
     */
    fun setPermission(){
        findViewById<TextView>(R.id.tv_private).setTextColor(resources.getColor(R.color.selector_common_text_theme))
        var drawable: Drawable? = null
        when(permissionType){
            PERMISSION_ALL->{
                findViewById<TextView>(R.id.tv_private).text=getString(R.string.public_to_all)
                // Theme position 0 picks the default icons and position 1 picks the blue variants.
                if(Theme.themePosition==0){
                    drawable =getDrawable(R.drawable.ic_private_public)
                    findViewById<TextView>(R.id.tv_private).setTextColor(resources.getColor(R.color.selector_common_text_theme))
                }else if(Theme.themePosition==1){
                    drawable =getDrawable(R.drawable.ic_private_public_blue)
                    findViewById<TextView>(R.id.tv_private).setTextColor(resources.getColor(R.color.selector_common_text_theme_blue))
                }
            }
            PERMISSION_FRIEND->{
                findViewById<TextView>(R.id.tv_private).text=getString(R.string.friend_can_see)
                if(Theme.themePosition==0){
                    drawable =getDrawable(R.drawable.ic_private_friend)
                }else if(Theme.themePosition==1){
                    drawable =getDrawable(R.drawable.ic_private_friend_blue)
                }

            }
            PERMISSION_SELF->{
                findViewById<TextView>(R.id.tv_private).text=getString(R.string.only_self)
                if(Theme.themePosition==0){
                    drawable =getDrawable(R.drawable.ic_private_lock)
                }else if(Theme.themePosition==1){
                    drawable =getDrawable(R.drawable.ic_private_lock_blue)
                }
            }
            PERMISSION_CAN_AREA->{
                findViewById<TextView>(R.id.tv_private).text=getString(R.string.share_to_who)
                if(Theme.themePosition==0){
                    drawable =getDrawable(R.drawable.ic_private_friend)
                }else if(Theme.themePosition==1){
                    drawable =getDrawable(R.drawable.ic_private_friend_blue)
                }
            }
            // "Hidden from chosen people" always uses red text and a red icon, whatever the theme.
            PERMISSON_CAN_NOT_AREA->{
                findViewById<TextView>(R.id.tv_private).text=getString(R.string.dont_share)
                findViewById<TextView>(R.id.tv_private).setTextColor(resources.getColor(R.color.color_ff4242))
                drawable =getDrawable(R.drawable.ic_private_friend_red)
            }
        }
        // setCompoundDrawables draws using the drawable's own bounds, so these must be set to its
        // minimum size first or the icon will not appear.
        drawable!!.setBounds(0, 0,drawable.minimumWidth, drawable.minimumHeight)
        findViewById<TextView>(R.id.tv_private).setCompoundDrawables(drawable,null,null,null)
    }



}
