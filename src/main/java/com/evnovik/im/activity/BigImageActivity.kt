/*
 * Shows one image full screen as the target of a shared-element transition and, when asked to,
 * lets the user replace it as their avatar. The companion's launch packs the URL, image type and
 * edit flag into the Intent; onCreate sets the layout and title, and initView loads the image and
 * gives it the transition name. With editing on, a menu item opens an album/camera chooser, and
 * the PicCrop result comes back through onActivityResult. From there, luban compresses the crop
 * and uploads it with a PUT, saves the returned avatar to the stored profile, reloads the image
 * and posts an EventBus event.
 */
package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.tbruyelle.rxpermissions2.RxPermissions

import com.bumptech.glide.Glide
import com.alibaba.fastjson.JSON
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.utils.MediaFileUtil
import com.evnovik.im.helper.LubanHelper
import com.evnovik.im.utils.PicCrop

import kotlinx.android.synthetic.main.activity_big_image.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class BigImageActivity : BaseToolbarActivity() {

    /**
     * Picks the source from the URL extra: a GIF path goes through PictureHelper, any other
     * non-empty value through Glide, and a missing or empty extra shows the default avatar mipmap.
     * Every branch tags the view with SHARED_ELEMENT_NAME so the transition started in launch can
     * match it.
     */
    override fun initView() {
        intent.getStringExtra(IMAGE_URL_KEY)?.takeIf { it.isNotEmpty() }?.let {
            //加载GIF
            if (MediaFileUtil.isImageGifFileType(it)) {
                PictureHelper.loadImageGifFromPath(it, image,{},{
                    image.setImageDrawable(it)
                })
                ViewCompat.setTransitionName(image, SHARED_ELEMENT_NAME)
            } else{
                Glide.with(this)
                        .load(it)
                        .into(image)
                ViewCompat.setTransitionName(image, SHARED_ELEMENT_NAME)
            }
        } ?: {
            Glide.with(this)
                    .load(R.mipmap.ic_avatar)
                    .into(image)
            ViewCompat.setTransitionName(image, SHARED_ELEMENT_NAME)
        }()
        image.setOnClickListener { onBackPressed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //绑定布局
        setContentView(R.layout.activity_big_image)
        //获取传递的参数：
        if (intent.getIntExtra(IMAGE_TYPE, -1) == 1) {
            setTitle(getString(R.string.view_original_image))
        } else {
            setTitle(getString(R.string.search_head))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is inflated only when launch was called with edit = true, so the avatar chooser
        // cannot be reached otherwise.
        if (intent.getBooleanExtra(EDIT_KEY, false)) {
            menuInflater.inflate(R.menu.menu_edit, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_more) {
            initPickPhotoDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initPickPhotoDialog() {
        val ss = arrayOf(getString(R.string.album), getString(R.string.Camera))
        // Index 0 is the album entry and any other index the camera; each asks for its permissions
        // first, and the dialog is dismissed only when all of them are granted, so a denial leaves
        // it open.
        DialogHelper.showItemsChooseDialog(this, ss, DialogInterface.OnClickListener { dialog, ii ->
            if (ii == 0) {
                //打开相册
                RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe { result ->
                            if (result) {
                                PicCrop.cropAvatarFromGallery(this)
                                dialog.dismiss()
                            }
                        }
            } else {
                //调起系统相机
                RxPermissions(this)
                        .request(Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe { result ->
                            if (result) {
                                PicCrop.cropAvatarFromCamera(this)
                                dialog.dismiss()
                            }
                        }
            }
        }).show()
    }

    /**
     * 设置头像返回
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cropped Uri is resolved to a real file path and handed to luban; crop errors are
        // dropped without any message.
        PicCrop.onActivityResult(requestCode, resultCode, data, this, object : PicCrop.CropHandler {
            override fun handleCropError(data: Intent) {
            }

            override fun handleCropResult(uri: Uri, rotationKey: Int) {
                val realFilePath = FileUtils.getRealFilePath(this@BigImageActivity, uri)
                luban(realFilePath)
            }
        })
    }

    /**
     * 头像压缩
     */
    private fun luban(path : String){
        // The loading view stays up until the upload's onSuccess or onError dismisses it.
        showLoadingPromptView()
        LubanHelper.luban(path, object : LubanHelper.Callback{
            override fun onResult(da: String) {
                // Builds the request body {"avatar": value returned by LubanHelper}.
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("avatar", da)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                val personalInfo = AppSharePre.getPersonalInfo()

                // Sends the stored token as the Authorization header; personalInfo!! throws if no
                // profile is stored.
                val okGo = OkGo.put<String>("https://appapi.messenger.example/user_netty/updateInfo")
                        .headers("Authorization", personalInfo!!.token)
                        .upJson(jsonObject)
                okGo.execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>) {
                        val result = response.body()
                        LogUtils.e("TAG_avatar", result)

                        // Expects {"data": {"avatar": ...}}; when data parses to null, only the
                        // loading view is dismissed and the profile stays unchanged.
                        val jsonObject = JSON.parseObject(result)
                        val data = jsonObject.getString("data")
                        val dataObject = JSON.parseObject(data)
                        if (dataObject == null) {
                            dismissPromptView()
                            return
                        }
                        val json = dataObject.getString("avatar")
                        // Updates the same personalInfo object read before the request and writes
                        // it back, so the stored profile keeps the new avatar URL.
                        personalInfo.setAvatar(json)

                        AppSharePre.setUserInfo(personalInfo)
                        // Skips the Glide reload once the activity is finishing.
                        if (!isFinishing) {
                            Glide.with(this@BigImageActivity).load(json).into(image)
                        }

                        // Broadcasts the change on the default EventBus with the keys
                        // "mainActivity" and "updateHead" and an empty ChatMessage.
                        EventBus.getDefault().post(MessageEvent("mainActivity", "updateHead", ChatMessage()))
                        dismissPromptView()
                    }

                    // On failure only the loading view is removed; the stored profile and the
                    // displayed image are left as they were.
                    override fun onError(response: Response<String>) {
                        super.onError(response)
                        dismissPromptView()
                    }
                })
            }
        })
    }

    companion object {
        private const val REQUEST_CODE_CHOOSE = 203
        private const val SHARED_ELEMENT_NAME = "image"
        /**
         * These extra keys are shared by launch and the readers in this activity, so renaming one
         * side alone breaks the hand-off.
         */
        private const val IMAGE_URL_KEY = "imageUrl"
        private const val IMAGE_TYPE = "imageType"
        private const val EDIT_KEY = "edit_key"

        /**
         * @param edit 是否可编辑，true 可编辑显示菜单 fasle 反之
         */
        fun launch(activity: Activity, transitionView: View, url: String?,
                    imageType : Int = -1,
                   edit: Boolean = false) {
            //创建Intent对象
            val intent = Intent(activity, BigImageActivity::class.java)
            // A null url is stored as an empty string, which initView handles like a missing one
            // by showing the default avatar.
            intent.putExtra(IMAGE_URL_KEY, url ?: "")
            intent.putExtra(IMAGE_TYPE, imageType)
            intent.putExtra(EDIT_KEY, edit)

            // Pairs transitionView in the calling activity with this screen's image through
            // SHARED_ELEMENT_NAME.
            val makeSceneTransitionAnimation = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(activity, transitionView, SHARED_ELEMENT_NAME)
            ContextCompat.startActivity(activity, intent, makeSceneTransitionAnimation.toBundle())
        }
    }
}
