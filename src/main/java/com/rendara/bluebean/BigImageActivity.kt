/*
 * Displays one image full screen, entering through a shared-element transition. When launched in
 * edit mode, it lets the user replace their avatar. That path runs from the menu to a
 * source-choice dialog, then permission requests, then `PicCrop`'s crop flow. The cropped image
 * comes back through `onActivityResult`, is compressed by `LubanHelper` and uploaded with a PUT
 * request. On success, the new avatar URL is saved to `AppSharePre`, shown in place and announced
 * over `EventBus`. A loading prompt covers the time from compression until the upload callback.
 */
package com.rendara.bluebean

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import base.BaseToolbarActivity
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.FileUtils
import com.rendara.aillo.common.utils.LogUtils
import com.rendara.aillo.core.model.MessageEvent
import helper.LubanHelper
import kotlinx.android.synthetic.main.activity_big_image.*
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import utils.PicCrop

class BigImageActivity : BaseToolbarActivity() {
    companion object {

        private const val REQUEST_CODE_CHOOSE = 203
        private const val EDIT_KEY = "edit_key"
        private const val IMAGE_TYPE = "imageType"
        private const val IMAGE_URL_KEY = "imageUrl"
        private const val SHARED_ELEMENT_NAME = "image"

        /**
         * A null url is stored as "", so `initView` falls back to the default picture. `type` is
         * -1 by default, and only 1 gives the original-image title. With `edit` set to false, no
         * edit menu is shown. The shared element name must match the one set in `initView`.
         */
        fun launch(activity: Activity, transitionView: View, url: String?, type: Int = -1, edit: Boolean = false) {
            val intent = Intent(activity, BigImageActivity::class.java)
            intent.putExtra(IMAGE_URL_KEY, url ?: "")
            intent.putExtra(IMAGE_TYPE, type)
            intent.putExtra(EDIT_KEY, edit)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, SHARED_ELEMENT_NAME)
            ActivityCompat.startActivity(activity, intent, options.toBundle())
        }
    }

    override fun initView() {
        // An empty URL loads the bundled `default_user_pic_square` resource instead of a remote
        // image.
        Glide.with(this).load(
                if (intent.getStringExtra(IMAGE_URL_KEY).isEmpty())
                    R.mipmap.default_user_pic_square
                else
                    intent.getStringExtra(IMAGE_URL_KEY)
                )
                .into(image)
        // Gives the view the same name passed to `makeSceneTransitionAnimation` in `launch`, so
        // the transition can pair the two views.
        ViewCompat.setTransitionName(image, SHARED_ELEMENT_NAME)
        image.setOnClickListener { onBackPressed() }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_big_image)
        // For example, type 1 shows `view_original_image`; the default -1 or any other value shows
        // `search_head`.
        if (intent.getIntExtra(IMAGE_TYPE, -1) == 1) {
            title = getString(R.string.view_original_image)
        } else {
            title = getString(R.string.search_head)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is inflated only for `edit` = true, so `menu_item_more` and the avatar flow can
        // only be reached in that mode.
        if (intent.getBooleanExtra(EDIT_KEY, false))
            menuInflater.inflate(R.menu.menu_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.menu_item_more) {
            //更多操作
            initPickPhotoDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed to `PicCrop`, which decides whether it belongs to its crop flow.
        // A successful crop's Uri is turned into a file path and compressed.
        PicCrop.onActivityResult(requestCode, resultCode, data, this, object : PicCrop.CropHandler {
            override fun handleCropResult(uri: Uri, tag: Int) {
                val imagePath = FileUtils.getRealFilePath(this@BigImageActivity, uri)
                luban(imagePath)
            }

            override fun handleCropError(data: Intent) {

            }
        })
    }



    /**
     * Shows the loading prompt before compression. The prompt is dismissed in the upload's success
     * and error callbacks.
     */
    private fun luban(imagePath: String) {
        showLoadingPromptView()
        LubanHelper.luban(imagePath, object : LubanHelper.Callback {
            override fun onResult(result: String) {
                // The request body is {"avatar": result}, where result is the string `LubanHelper`
                // returns for the compressed image.
                val jsonS = JSONObject()
                try {
                    jsonS.put("avatar", result)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val personalInfo = AppSharePre.getPersonalInfo()
                // Sends a PUT request authorised by the token stored in the saved personal info.
                OkGo.put<String>("https://api.backend.example/user_netty/updateInfo")
                        .headers("Authorization", personalInfo!!.token)
                        .upJson(jsonS)
                        .execute(object : StringCallback() {
                            override fun onSuccess(response: Response<String>) {
                                LogUtils.e("TAG_avatar", response.body())
                                val jsonObj = JSON.parseObject(response.body())
                                // The "data" field is read as a string and parsed a second time as
                                // JSON to get the new avatar URL.
                                val avatar = JSON.parseObject(jsonObj.getString("data")).getString("avatar")
                                personalInfo.avatar = avatar
                                // Saves the updated info, so later reads of `AppSharePre` see the
                                // new avatar.
                                AppSharePre.setUserInfo(personalInfo)

                                // Skips starting a Glide load when the activity is already
                                // closing.
                                if (!isFinishing) {
                                    Glide.with(this@BigImageActivity).load(avatar).into(image)
                                }

                                // Posts an event tagged "mainActivity" / "updateHead", so
                                // subscribers can refresh their copy of the avatar.
                                EventBus.getDefault().post(MessageEvent("mainActivity", "updateHead", null))
                                dismissPromptView()
                            }

                            override fun onError(response: Response<String>) {
                                super.onError(response)
                                dismissPromptView()
                            }
                        })
            }
        })

    }

    //显示更换头像dialog
    private fun initPickPhotoDialog() {
        // Item 0 is the album and any other index is the camera, matching the order of the array.
        val chooseDialog = DialogHelper.showItemsChooseDialog(this@BigImageActivity, arrayOf(getString(R.string.album), getString(R.string.Camera)),
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == 0) {
                        //从相册中选择照片
                        val permissions = RxPermissions(this@BigImageActivity)
                        // `RxPermissions` emits true only when all requested permissions are
                        // granted. On denial the dialog stays open and nothing is started.
                        permissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe { aBoolean ->
                                    if (aBoolean) {
                                        PicCrop.cropAvatarFromGallery(this@BigImageActivity)
                                        dialog.dismiss()
                                    }
                                }
                    } else {
                        //拍照
                        val permissions = RxPermissions(this@BigImageActivity)
                        // The camera path needs `CAMERA` together with storage access before
                        // `PicCrop` starts capture and crop.
                        permissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                                .subscribe { aBoolean ->
                                    if (aBoolean) {
                                        PicCrop.cropAvatarFromCamera(this@BigImageActivity)
                                        dialog.dismiss()
                                    }
                                }
                    }
                })
        chooseDialog.show()

    }
}
