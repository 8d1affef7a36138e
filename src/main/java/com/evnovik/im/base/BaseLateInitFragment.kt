package com.evnovik.im.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evnovik.im.core.model.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A tab of the main screen. Its view comes from onCreateContentView. onFragmentResume runs each
 * time the tab is shown (resumed and not hidden, e.g. after switching tabs) and sets up the status
 * bar through initImmersionBar; onFragmentPause runs when it is left. While it exists, the tab
 * receives the app's MessageEvents on the main thread.
 */
abstract class BaseLateInitFragment : Fragment() {

    open fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        onCreateContentView(inflater, container, savedInstanceState)

    override fun onResume() {
        super.onResume()
        if (!isHidden) onFragmentResume()
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden) onFragmentPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isResumed) return
        if (hidden) onFragmentPause() else onFragmentResume()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    open fun onFragmentResume() {
        initImmersionBar()
    }

    open fun onFragmentPause() {}

    open fun initImmersionBar() {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageEvent(messageEvent: MessageEvent) {}
}
