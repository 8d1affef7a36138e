/*
 * Opens the location viewer from a plain FragmentActivity as host. `AMapLocationActivity.start` is
 * called with one ChatPlace, the main looper is idled, and the intents the host started are then
 * inspected. `chatScreen` grants the location and storage permissions only when asked to. `answer`
 * replies to the permission request that `start` makes when they are missing, and collects every
 * activity started afterwards.
 */
package com.evnovik.im.amap

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.core.model.ChatPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Viewing a location: a tapped location message opens on the map, and "navigate" hands it to the map app. */
@RunWith(AppTestRunner::class)
class AMapLocationActivityTest {
    /**
     * The name and address are the values the map screen is expected to show.
     */
    private val place = ChatPlace("West Lake", "1 Hubin Road, Hangzhou", 30.25, 120.15)

    private fun chatScreen(grant: Boolean): FragmentActivity {
        // When `grant` is false, the permissions stay ungranted, so `start` has to ask for them.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @Test
    fun locationOpensOnTheMapAndNavigationAsksForTheMapApp() {
        val chat = chatScreen(grant = true)
        AMapLocationActivity.start(chat, place)
        // Lets the work posted by `start` run before the started intent is read.
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(chat).nextStartedActivity
        // Built from that very intent, so the map screen gets the place's extras.
        val map = Robolectric.buildActivity(AMapLocationActivity::class.java, intent).setup().get()
        assertEquals("West Lake", map.findViewById<TextView>(R.id.tvLocName).text.toString())
        assertEquals("1 Hubin Road, Hangzhou", map.findViewById<TextView>(R.id.tvLocAddress).text.toString())

        map.findViewById<android.view.View>(R.id.ivOpen).performClick()
        // No map app on the device: its store page opens instead.
        assertEquals("market://details?id=com.autonavi.minimap", shadowOf(map).nextStartedActivity.data.toString())
    }

    /** The system asks for the location permission; the user answers. */
    private fun answer(chat: FragmentActivity, result: Int): List<Intent> {
        // Without permissions, the request shows up as an activity started for result.
        AMapLocationActivity.start(chat, place)
        ShadowLooper.idleMainLooper()
        val asked = shadowOf(chat).nextStartedActivityForResult.intent
        // The names are read back, so the reply covers exactly the permissions that were asked
        // for.
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        ShadowLooper.idleMainLooper()
        // Drains the host's queue of started activities until it is empty, so a later call sees
        // only new ones.
        return generateSequence { shadowOf(chat).nextStartedActivity }.toList()
    }

    @Test
    fun theMapOpensOnlyOnceTheLocationPermissionIsGiven() {
        val chat = chatScreen(grant = false)
        val map = AMapLocationActivity::class.java.name
        // Denied first: no map activity starts. Granted next on the same host: the map opens.
        assertTrue(answer(chat, PackageManager.PERMISSION_DENIED).none { it.component?.className == map })
        assertTrue(answer(chat, PackageManager.PERMISSION_GRANTED).any { it.component?.className == map })
    }
}
