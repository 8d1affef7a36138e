/*
 * Shows a four-column grid of attachment actions (file, location, contact card) and passes taps to
 * a registered listener; the location action first asks for fine-location permission.
 * startLocation opens a place picker through the host activity and turns the result into a
 * ChatPlace. The map view then renders that place, and the rendered bitmap is saved as a JPEG. A
 * "location" ChatMessage is built from the saved file, saved, and handed to the callback.
 * initRootView must be called before the location flow: without an activity the permission request
 * and the picker return early, and without a map view nothing is rendered or sent.
 */
package com.evnovik.im.common.widget

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.tbruyelle.rxpermissions2.RxPermissions
import com.solvidor.placepicker.PlacePicker
import com.evnovik.im.common.R
import com.evnovik.im.common.adapter.ChatMoreAdapter
import com.evnovik.im.common.listener.AssertedSuccessListener
import com.evnovik.im.common.listener.OnMessageCallback
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.PhotoBitmapUtils
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.ChatMoreModel
import com.evnovik.im.core.model.ChatPlace
import java.io.File
import java.util.UUID
import rx_activity_result2.RxActivityResult

class ChatMore @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {
    /**
     * Used only to render a picked place into a bitmap; it is made visible while rendering and
     * hidden again when the bitmap arrives.
     */
    private var mapView: EvnoVikMapView? = null
    /**
     * Needed by RxPermissions, the place picker and RxActivityResult; null until initRootView is
     * called.
     */
    private var activity:Activity?=null
    private var onMoreItemClickListener: OnMoreItemClickListener? = null

    /**
     * Built on first use, so the key resource is read only when the picker is opened. The same key
     * is set as both the Android and the geocoding key, with an empty string as a fallback.
     */
    private val pingBuilder by lazy {
        PlacePicker.IntentBuilder().apply {
            setAndroidApiKey(context.getString(R.string.google_maps_key) ?: "")
            setGeocodingApiKey(context.getString(R.string.google_maps_key) ?: "")
        }
    }

    /**
     * The layout must be inflated before initAdapter, because initAdapter looks up the
     * RecyclerView by id.
     */
    init {
        initView()
        initAdapter()
    }


    fun initRootView(rootView:Activity,mapView: EvnoVikMapView){
        this.activity = rootView
        this.mapView = mapView
    }


    private fun initAdapter(){
        val chatMoreAdapter = ChatMoreAdapter()
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        // Four columns, so the three items fill a single row with one slot left empty.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        recyclerView.adapter = chatMoreAdapter
        chatMoreAdapter.run {
            // The action is chosen by the item's drawable resource id, not by its position; an
            // item with any other icon does nothing.
            setOnItemClickListener { _, _, position ->
                SoftInputHelper.closeSoftKeyboard(context)
                val res = (data[position] as ChatMoreModel).resId
                if (res == R.drawable.ic_other_file_50dp) {
                    this@ChatMore.onMoreItemClickListener?.onFileClick()
                } else if (res == R.drawable.ic_location_50dp) {
                    // If initRootView has not supplied an activity, the tap is dropped, because
                    // RxPermissions needs one.
                    val mActivity = activity?:return@setOnItemClickListener
                    val rxPermissions = RxPermissions(mActivity)
                    rxPermissions
                        .request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe { hasPermission ->
                            if (hasPermission) {
                                this@ChatMore.onMoreItemClickListener?.onLocationClick()
                            }
                        }
                } else if (res == R.drawable.ic_visiting_card_50dp) {
                    this@ChatMore.onMoreItemClickListener?.onContactCardClick()
                }
            }
            // The order of this list is the order of the cells in the grid.
            setNewData(
                arrayListOf(
                    ChatMoreModel(
                        R.drawable.ic_other_file_50dp,
                        context.getString(R.string.file) ?: ""
                    ),
                    ChatMoreModel(
                        R.drawable.ic_location_50dp,
                        context.getString(R.string.location) ?: ""
                    ),
                    ChatMoreModel(
                        R.drawable.ic_visiting_card_50dp,
                        context.getString(R.string.contact_card) ?: ""
                    )
                )
            )
        }
    }


    /**
     * google地图
     */
    fun startLocation(roomId: String, friendId: String?, callback: OnMessageCallback) {
        val intent: Intent
        try {
            // build throws GooglePlayServicesNotAvailableException when the device lacks Google
            // Play services; that case is handled below.
            intent = pingBuilder.build(activity?:return)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
            ToastUtils.getInstance()
                .shortToast(context?.getString(R.string.device_no_support_google_service))
            // Shows a toast and stops; no picker is launched.
            return
        }
        RxActivityResult.on(activity)
            .startIntent(intent)
            .subscribe { result ->
                when (result.resultCode()) {
                    Activity.RESULT_OK -> {
                        val data = result.data()
                        var name = ""
                        var address = ""
                        var latitude = 0.0
                        var longitude = 0.0
                        // Any missing field falls back to a default; for example, a null place
                        // model gives ChatPlace("", "", 0.0, 0.0).
                        data.let {
                            val addressModel = PlacePicker.getPlaceModel(it)
                            name = addressModel?.name ?: ""
                            address = addressModel?.address ?: ""
                            latitude = addressModel?.latitude ?: 0.0
                            longitude = addressModel?.longitude ?: 0.0
                        }
                        val place = ChatPlace(
                            name, address, latitude, longitude
                        )
                        this.setLocation(place, roomId, friendId, callback)
                    }
                    else -> {
                    }
                }
            }
    }

    /**
     * google地图
     */
    private fun setLocation(
        place: ChatPlace,
        roomId: String,
        friendId: String?,
        callback: OnMessageCallback
    ) {
        mapView?.visibility = VISIBLE
        // display returns a future that completes with the rendered map bitmap; with no map view
        // set, no listener is added and nothing is sent.
        val future = mapView?.display(place)
        future?.addListener(object : AssertedSuccessListener<Bitmap>() {
            override fun onSuccess(bitmap: Bitmap) {
                mapView?.visibility = GONE
                // One UUID serves as the file-name suffix, backId and messageId. For example, it
                // names the file location_<uuid>.jpg.
                val messageId = UUID.randomUUID().toString()
                val location =
                    PhotoBitmapUtils.savePhotoToSD(context, bitmap, "location_$messageId.jpg")
                val file = File(location)
                // If the snapshot could not be written, no message is built and the callback is
                // never called.
                if (file.exists()) {
                    val info = AppSharePre.getPersonalInfo()
                    val chatMsg = ChatMessage()
                    chatMsg.run {
                        type = "location"
                        receiver = friendId
                        roomid = roomId
                        backId = messageId
                        this.messageId = messageId
                        timestamp = System.currentTimeMillis()
                        sender = info.id
                        fileName = file.name
                        sendState = 0//发送中
                        local_path = file.absolutePath
                        // The byte length is stored as a decimal string.
                        fileSize = "" + file.length()
                        // The full ChatPlace, including name, address and coordinates, is stored
                        // as a fastjson string.
                        locationInfo = JSON.toJSONString(place)
                        // The message is saved before the callback receives it.
                        save()
                    }
                    callback.onMessage(chatMsg)
                }
            }
        })
    }


    private fun initView() {
        val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflates the layout with this view as its parent.
        mInflater.inflate(R.layout.view_chat_more_layout2, this)
    }

    fun setOnMoreItemClickListener(onMoreItemClickListener: OnMoreItemClickListener) {
        this.onMoreItemClickListener = onMoreItemClickListener
    }

    /**
     * Implemented by the chat screen. onLocationClick arrives only after location permission is
     * granted.
     */
    interface OnMoreItemClickListener {
        fun onFileClick()
        fun onLocationClick()
        fun onContactCardClick()
    }
}
