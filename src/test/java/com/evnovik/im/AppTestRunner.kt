package com.evnovik.im

import androidx.work.impl.WorkManagerImpl
import com.evnovik.im.common.ext.BackgroundExecutor
import com.evnovik.im.common.utils.ThreadUtil
import com.evnovik.im.utils.OkHttpUtils
import com.rendara.lib_rtc.rtcws.global.RTCSocketHelper
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Method
import java.util.concurrent.ThreadPoolExecutor
import okhttp3.OkHttpClient

/**
 * Robolectric runner whose sandboxes share the one server stand-in of the JVM: the `stubserver` package is loaded
 * by the system class loader, not once per sandbox. Each test starts a new MyApplication, which sets WorkManager up
 * as a process does once, and the IM socket and the multi-party room socket (signed in as that test's user) a test
 * opened live in static state; all are dropped after each test, once the work it left on the app's pools is done,
 * and so are the crash handler the application installs (else the next one would hand on to itself), FileProvider's
 * roots, which name the app folder of the test that first read them, and the user's crypto and privacy records that
 * their DAOs keep for the process, and EventBus's default bus, whose main-thread poster would wait for good on a
 * message that the reset main looper dropped.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubserver")
            .build()

    override fun getTestLifecycleClass() = Lifecycle::class.java

    class Lifecycle : DefaultTestLifecycle() {
        override fun afterTest(method: Method) {
            super.afterTest(method)
            com.zhangke.websocket.WebSocketHandler.removeWebSocket("default_socket")
            com.zhangke.websocket.WebSocketHandler.removeWebSocket(RTCSocketHelper.DEFAULT_SOCKET)
            RTCSocketHelper::class.java.getDeclaredField("connectionState").apply { isAccessible = true }.set(null, RTCSocketHelper.WebSocketConnectionState.NEW)
            // Work the test left running on the app's pools or HTTP client (offline messages taken in, friends
            // saved) ends first, else it writes into the next test's database.
            val pools = listOf(BackgroundExecutor.executor, ReflectionHelpers.getStaticField(ThreadUtil::class.java, "POOL")).map { it as ThreadPoolExecutor }
            val http = ReflectionHelpers.getStaticField<OkHttpClient?>(OkHttpUtils::class.java, "okHttpClient")?.dispatcher()
            val until = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < until && (pools.any { it.activeCount > 0 || it.queue.isNotEmpty() } || (http?.runningCallsCount() ?: 0) > 0)) Thread.sleep(20)
            Thread.setDefaultUncaughtExceptionHandler(null)
            org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
            com.evnovik.im.core.database.dao.CryptoSettingDao.setPrivacyRecord(null)
            com.evnovik.im.core.database.dao.PrivacyDao.setPrivacyRecord(null)
            org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
            for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
                WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
