/*
 * Base activity that wraps the context through MultiLanguageUtil before creation and swaps in a
 * skin-aware AppCompat delegate. In onCreate it sets up an immersive bar with a white status bar
 * when isNormal is false, and locks portrait unless isPortrait is overridden. One LoadingDialog is
 * built lazily on first use and reused after that. finish closes the soft keyboard before the
 * activity goes away.
 */
package com.evnovik.im.common.activity

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.SkinAppCompatDelegateImpl
import com.gyf.immersionbar.ImmersionBar
import com.evnovik.im.common.utils.MultiLanguageUtil
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.widget.LoadingDialog

/**
 * Description:activity基类
 */
abstract class CommonActivity : AppCompatActivity() {

    private var mLoadingDialog: LoadingDialog? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both defaults are true and isImmersionBar is not open, so the bar is set up only when a
        // subclass returns false from isNormal.
        if (!isNormal() && isImmersionBar()) {
            initImmersionBar()
        }
        if (isPortrait()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun getDelegate(): AppCompatDelegate {
        return SkinAppCompatDelegateImpl.get(this, this)
    }

    /**
     * 是否竖屏显示
     */
    open fun isPortrait(): Boolean {
        return true
    }

    /**
     * 初始化沉浸式
     */
    fun initImmersionBar() {
        ImmersionBar.with(this)
            .keyboardEnable(true)
            .statusBarColorInt(Color.WHITE)
            .fitsSystemWindows(true)//解决布局与标题栏重叠的问题
            .init()

    }

    /**
     * 设置沉浸式
     */
    protected fun isImmersionBar(): Boolean {
        return true
    }

    /**
     * 是否是普通界面
     *
     * @return 默认true
     */
    open fun isNormal(): Boolean {
        return true
    }

    /**
     * 初始化实例
     */
    protected open fun initView() {}

    override fun finish() {
        // The keyboard is hidden before super.finish runs.
        SoftInputHelper.closeSoftKeyboard(this)
        super.finish()
    }

    /**
     * The dialog is built on first access, so calling dismissLoadingDialog before any show still
     * creates one just to dismiss it.
     */
    private val loadingDialog: LoadingDialog?
        get() {
            if (mLoadingDialog == null) {
                mLoadingDialog = LoadingDialog(this)
            }
            return mLoadingDialog
        }

    fun showLoadingDialog(
        message: String? = null
    ) {
        // With no argument, null is passed to setMessage.
        loadingDialog?.setMessage(message)
        loadingDialog?.show()
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    protected fun setLoadingMessage(message: CharSequence) {
        loadingDialog?.setMessage(message)
    }
}
