/*
 * Shows a bottom-sheet map that finds the user's position, lists points of interest within 500 m
 * of it, and hands the chosen one back as a place plus a map screenshot. The map calls
 * MapLocationSource.activate once my-location is enabled in onViewCreated; the first successful
 * fix stores the position and city and starts an empty-keyword search. PoiSearchListener fills the
 * adapter, and typing in the search view reruns doSearchQuery with the typed text. Clicking a list
 * item moves the marker and camera, then selectPoi saves a screenshot, calls poiSelectAction and
 * dismisses the dialog.
 */
package com.evnovik.im.amap

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.MyLocationStyle
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.evnovik.im.R
import com.evnovik.im.adapter.PoiSearchAdapter
import com.evnovik.im.common.utils.PhotoBitmapUtils
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.fragment.BaseBottomSheetDialogFragment
import com.evnovik.im.util.AMapUtil

import java.util.UUID

class PoiSearchFragment : BaseBottomSheetDialogFragment() {
    /**
     * Created only in activate and set back to null in deactivate, so activate after a deactivate
     * builds a fresh client.
     */
    private var mlocationClient: AMapLocationClient? = null
    /**
     * Supplied by the map in activate; while null, location callbacks are ignored.
     */
    private var mListener: LocationSource.OnLocationChangedListener? = null
    /**
     * Set only from the first successful fix, which is also what triggers the initial
     * empty-keyword search; every later query is limited to this city.
     */
    private var curCity: String? = null
    private var curAddress: String? = null
    private var curName: String? = null
    /**
     * Centre of the 500 m search bound; while null, doSearchQuery builds a query but sends
     * nothing.
     */
    private var curLatlng: LatLng? = null
    private lateinit var aMap: AMap
    /**
     * Added on the first item click and only moved on later clicks, checked with isInitialized.
     */
    lateinit var lastMarker: Marker
    /**
     * Receives the built place and the path returned by savePhotoToSD for the screenshot.
     */
    var poiSelectAction: ((place: ChatPlace, path: String)->Unit)? = null
    private val locationSource = MapLocationSource()
    /**
     * Decoded on first use, so the fragment must already have resources available when the first
     * marker is made.
     */
    private val markerIcon by lazy {
        val bmp = BitmapFactory.decodeResource(resources, R.mipmap.poi_marker)
        BitmapDescriptorFactory.fromBitmap(bmp)
    }
    private val mLocationOption: AMapLocationClientOption by lazy{
        AMapLocationClientOption().apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        }
    }

    private val adapter: PoiSearchAdapter by lazy { PoiSearchAdapter().apply {
        // Hides the search overlay first, making the map view visible again before the marker,
        // camera move and screenshot.
        setItemClick { poiItem ->
            if(requireView().findViewById<SearchView>(R.id.search_toolbar).visibility == View.VISIBLE){
                closeSearch()
            }
            val target = LatLng(poiItem.latLonPoint.latitude, poiItem.latLonPoint.longitude)
            if (this@PoiSearchFragment::lastMarker.isInitialized) {
                lastMarker.position = target
            } else {
                lastMarker = aMap.addMarker(getMarkerOptions(poiItem))
            }
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(target))
            selectPoi(poiItem)
        }
    } }


    private var currentPage = 0// 当前页面，从0开始计数

    private var poiResult: PoiResult? = null // poi返回的结果

    private var query: PoiSearch.Query? = null // Poi查询条件类

    private var poiSearch: PoiSearch? = null // POI搜索

    private var poiItems:List<PoiItem>? = null // poi数据

    fun getMarkerOptions(item: PoiItem): MarkerOptions {
        return MarkerOptions().apply {
            position(LatLng(item.latLonPoint.latitude, item.latLonPoint.longitude))
            title(item.title)
            snippet(item.snippet)
            icon(markerIcon)
        }
    }

    /**
     * The screenshot arrives in a callback, so the place is built and the dialog dismissed only
     * after the image is saved.
     */
    fun selectPoi(poiItem: PoiItem){
        aMap.getMapScreenShot {
            // A random UUID names the file, so each selection writes a new image instead of
            // overwriting an earlier one.
            val imgUrl = UUID.randomUUID().toString()
            val realSc = PhotoBitmapUtils.savePhotoToSD(
                context,
                it,
                "location_$imgUrl.jpg"
            )
            // The address joins province, city, district and snippet with no separator between
            // them.
            val place= ChatPlace(poiItem.title, poiItem.provinceName+poiItem.cityName+poiItem.adName+poiItem.snippet,  poiItem.latLonPoint.latitude, poiItem.latLonPoint.longitude)
            poiSelectAction?.invoke(place, realSc)
            aMap.clear()
            dismiss()
        }
    }

    private inner class MapLocationSource : LocationSource{
        /**
         * The map calls this after setMyLocationEnabled(true); a client is built and started only
         * if none exists yet.
         */
        override fun activate(listener: LocationSource.OnLocationChangedListener){
            mListener = listener
            if (mlocationClient == null) {
                mlocationClient = AMapLocationClient(context)
                //设置定位回调监听
                mlocationClient?.setLocationListener(LocationListenerImpl())
                //设置定位参数
                mlocationClient?.setLocationOption(mLocationOption)
                //开始定位
                mlocationClient?.startLocation()
            }
        }

        /**
         * Stops and destroys the client, so the next activate starts location from scratch.
         */
        override fun deactivate(){
            mListener = null
            mlocationClient?.stopLocation()
            mlocationClient?.onDestroy()
            mlocationClient = null
        }
    }

    private inner class LocationListenerImpl: AMapLocationListener{
        override fun onLocationChanged(amapLocation: AMapLocation?) {
            if (mListener != null && amapLocation != null) {
                // An error code of 0 means success; any other code is only logged.
                if (amapLocation.errorCode == 0) {
                    mListener?.onLocationChanged(amapLocation)
                    // Every successful fix zooms to ZOOM_LEVE, which is 16.
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(ZOOM_LEVE))
                    curLatlng = LatLng(amapLocation.latitude, amapLocation.longitude)
                    curName = amapLocation.poiName
                    curAddress = amapLocation.address
                    if(curCity == null){
                        curCity = amapLocation.city
                        doSearchQuery("")
                    }
                    // Location stops after one good fix, so the position is read once per started
                    // client.
                    mlocationClient?.stopLocation()
                } else {
                    val errText = ("定位失败," + amapLocation.errorCode
                            + ": " + amapLocation.errorInfo)
                    Log.e("AmapErr", errText)
                }
            }
        }
    }

    /**
     * FILL_COLOR is used for both the stroke and the fill; its alpha is 0, so the accuracy circle
     * is drawn fully transparent.
     */
    private fun setupLocationStyle() {
        // 自定义系统定位蓝点
        val myLocationStyle = MyLocationStyle()
        // 自定义定位蓝点图标
        myLocationStyle.myLocationIcon(
            BitmapDescriptorFactory.fromResource(R.mipmap.gps_point))
        // 自定义精度范围的圆形边框颜色
        myLocationStyle.strokeColor(FILL_COLOR)
        //自定义精度范围的圆形边框宽度
        myLocationStyle.strokeWidth(5f)
        // 设置圆形的填充颜色
        myLocationStyle.radiusFillColor(FILL_COLOR)
        // 将自定义的 myLocationStyle 对象添加到地图上
        aMap.setMyLocationStyle(myLocationStyle)
    }

    companion object{
        private val STROKE_COLOR = Color.argb(180, 3, 145, 255)
        private val FILL_COLOR = Color.argb(0, 0, 0, 180)
        /**
         * Shared zoom for the first-fix zoom and the locate button.
         */
        private var ZOOM_LEVE = 16f
    }


    /**
     * Reverses what the search icon click does: the map is shown and the search view hidden.
     */
    override fun closeSearch() {
        requireView().findViewById<MapView>(R.id.map).visibility = View.VISIBLE
        requireView().findViewById<SearchView>(R.id.search_toolbar).visibility = View.GONE

    }

    /**
     * 开始POI搜索
     *
     */
    protected fun doSearchQuery(keyWord: String) {
        // Each call restarts at page 0 with page size 20. An empty keyword is sent with an empty
        // type, limited to curCity.
        currentPage = 0
        query = PoiSearch.Query(keyWord, "", curCity)
        // 设置每页最多返回多少条poiitem
        query?.setPageSize(20)
        //设置查第一页
        query?.setPageNum(currentPage)
        curLatlng?.run {
            // A new PoiSearch replaces the previous one on every call; query is also replaced,
            // which lets the listener spot stale replies.
            poiSearch = PoiSearch(context, query) // 设置默认监听
            poiSearch?.setOnPoiSearchListener(PoiSearchListener())
            // 设置周边搜索的中心点以及半径
            poiSearch?.setBound(PoiSearch.SearchBound(
                AMapUtil.convertToLatLonPoint(curLatlng), 500, true)
            )
            poiSearch?.searchPOIAsyn()

        }
    }

    private inner class PoiSearchListener : PoiSearch.OnPoiSearchListener{
        override fun onPoiItemSearched(poiItem: PoiItem?, i: Int) {
        }

        override fun onPoiSearched(result: PoiResult?, rCode: Int) {
            // Only 1000 counts as success; other codes are turned into a message by
            // AMapUtil.errorMsg.
            if (rCode == 1000) {
                if (result != null && result.query != null
                ) {
                    // Replies to an earlier query, such as one from a previous keystroke, fail
                    // this check and are dropped without any message.
                    if (result.query.equals(query)) { // 是否是同一条
                        poiResult = result
                        // 取得搜索到的poiitems
                        poiItems = poiResult?.pois
                        // 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息
                        poiResult?.searchSuggestionCitys

                        if (poiItems != null && poiItems!!.size > 0) {
                            adapter.setPoiItems(poiItems as ArrayList<PoiItem>)
                        } else {
                            ToastUtils.getInstance().shortToast("对不起，没有搜索到相关数据！")
                        }
                    }
                } else {
                    ToastUtils.getInstance().shortToast("对不起，没有搜索到相关数据！")
                }
            } else {
                ToastUtils.getInstance().shortToast(AMapUtil.errorMsg(rCode))
            }
        }

    }

    override fun initSearch() {
        // The search icon swaps the map for an expanded search view; closeSearch swaps them back.
        requireView().findViewById<ImageView>(R.id.ivSearch).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<SearchView>(R.id.search_toolbar).visibility = View.VISIBLE
                requireView().findViewById<SearchView>(R.id.search_toolbar).onActionViewExpanded()
                requireView().findViewById<MapView>(R.id.map).visibility = View.GONE
            }
        })

        requireView().findViewById<SearchView>(R.id.search_toolbar).run {
            findViewById<View>(R.id.submit_area)?.background = null
            findViewById<View>(R.id.search_plate)?.background = null

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submitting only closes the keyboard, since searching already runs on each text
                // change.
                override fun onQueryTextSubmit(query: String): Boolean {
                    SoftInputHelper.closeSoftKeyboard(requireView().findViewById<SearchView>(R.id.search_toolbar))
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Empty text does not search, so clearing the field keeps the last result
                    // list.
                    if(newText != null && newText.length > 0){
                        doSearchQuery(newText)
                    }
                    return false
                }

            })

            setOnCloseListener(object : SearchView.OnCloseListener {
                // Closing the search view dismisses the whole dialog; returning true stops the
                // search view's own close handling.
                override fun onClose(): Boolean {
                    dismiss()
                    return true
                }
            })
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_poi_search
    }

    override fun initView() {
        title.text = getString(R.string.location)
        searchBtn.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivLocation).setOnClickListener{
            // Moves back to the last fix at ZOOM_LEVE; does nothing before the first fix.
            curLatlng?.let { aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, ZOOM_LEVE)) }
        }
        requireView().findViewById<RecyclerView>(R.id.rvPoiList).run {
            adapter = this@PoiSearchFragment.adapter
        }
    }

    override fun onDestroyView() {
        // The map and location client are destroyed before super so that requireView still returns
        // the view.
        requireView().findViewById<MapView>(R.id.map).onDestroy()
        mlocationClient?.onDestroy()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.map).onPause()
        // Pausing also stops and destroys the location client through the location source.
        locationSource.deactivate()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.map).onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the map's state in the fragment's bundle; onViewCreated passes it back to
        // MapView.onCreate.
        requireView().findViewById<MapView>(R.id.map).onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MapView.onCreate must run before its map is read. aMap is assigned only here, so marker
        // clicks and location callbacks work only after this point.
        requireView().findViewById<MapView>(R.id.map).onCreate(savedInstanceState)
        aMap = requireView().findViewById<MapView>(R.id.map).map
        // 设置定位监听
        aMap.setLocationSource(locationSource)

        // 不显示zoom按钮
        aMap.uiSettings.setZoomControlsEnabled(false)
        //关闭地图触摸旋转手势
        aMap.uiSettings.setRotateGesturesEnabled(false)
        //true显示定位小蓝点，false为隐藏
        aMap.setMyLocationEnabled(true)

        // The location source is set before my-location is enabled, because enabling it makes the
        // map call activate on that source.
        setupLocationStyle()
    }

}
