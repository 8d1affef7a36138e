package com.evnovik.im.amap

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.core.model.ChatPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Sending a location: the AMap picker finds the places near the device, a tapped place comes back with the
 * map's picture, and the place then opens on the map. (The device stands at Tiananmen Square, the AMap stand-in's
 * default position.)
 */
@RunWith(AppTestRunner::class)
class LocationPickerTest {

    private fun names(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvPoiName).text.toString() }
    }

    @Test
    fun aNearbyPlaceIsPickedWithItsMapPictureAndOpensOnTheMap() {
        AppContextWrapper.init(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE)
        val chat = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var picked: ChatPlace? = null
        var picture: String? = null
        val picker = PoiSearchFragment().apply { poiSelectAction = { place, path -> picked = place; picture = path } }
        picker.show(chat.supportFragmentManager, "poi")
        ShadowLooper.idleMainLooper()

        // The first fix lists the places within 500 m, nearest first.
        val list = picker.requireView().findViewById<RecyclerView>(R.id.rvPoiList)
        val nearby = names(list)
        assertEquals("天安门广场", nearby.first())
        assertTrue(nearby.containsAll(listOf("天安门", "中国国家博物馆", "人民大会堂")))
        assertTrue("farther than 500 m", "故宫博物院" !in nearby)

        // Searching by keyword keeps to the same neighbourhood.
        picker.requireView().findViewById<View>(R.id.ivSearch).performClick()
        picker.requireView().findViewById<SearchView>(R.id.search_toolbar).setQuery("博物馆", false)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("中国国家博物馆"), names(list))

        list.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("中国国家博物馆", picked!!.name)
        assertEquals("北京市北京市东城区东长安街16号", picked!!.address)
        assertEquals(39.9038, picked!!.latitude!!, 1e-6)
        assertTrue(File(picture!!).length() > 0)
        assertTrue("the picker closes", !picker.isAdded)

        // Viewing it: the place opens on the map with its name and address.
        AMapLocationActivity.start(chat, picked!!)
        ShadowLooper.idleMainLooper()
        val map = Robolectric.buildActivity(AMapLocationActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        assertEquals("中国国家博物馆", map.findViewById<TextView>(R.id.tvLocName).text.toString())
        assertEquals("北京市北京市东城区东长安街16号", map.findViewById<TextView>(R.id.tvLocAddress).text.toString())
    }
}
