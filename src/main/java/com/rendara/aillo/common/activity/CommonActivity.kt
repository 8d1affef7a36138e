/*
 * Base activity for shared screen setup: onCreate sets the window background, an optional
 * immersive status bar and a portrait lock; attachBaseContext applies the language context; the
 * skin delegate and the inflater factory take part in view creation. One lazily built loading
 * dialog can be shown, relabelled and dismissed, and finish closes the soft keyboard before the
 * activity goes.
 */
package com.rendara.aillo.common.activity

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.SkinAppCompatDelegateImpl

import com.gyf.immersionbar.ImmersionBar
import com.rendara.aillo.common.R
import com.rendara.aillo.common.utils.MultiLanguageUtil
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.common.widget.LoadingDialog
import com.rendara.aillo.common.widget.ViewLayoutInflaterFactory

abstract class CommonActivity : AppCompatActivity() {
    private var mLoadingDialog: LoadingDialog? = null
    protected abstract fun initView()

    fun showLoadingDialog(message: String? = null) {
        loadingDialog?.setMessage(message)
        loadingDialog?.show()
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    protected fun setLoadingMessage(message: CharSequence) {
        loadingDialog?.setMessage(message)
    }

    /**
     * Built on first access and then reused, so showLoadingDialog, setLoadingMessage and
     * dismissLoadingDialog all act on the same dialog for this activity.
     */
    private val loadingDialog: LoadingDialog?
        get() {
            if (mLoadingDialog == null) {
                mLoadingDialog = LoadingDialog(this)
            }
            return mLoadingDialog
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.color.color_f8f8f8)
        // isNormal defaults to true, so the immersive bar only starts when a subclass overrides
        // isNormal to false; isImmersionBar is fixed at true.
        if (!isNormal && isImmersionBar) {
            initImmersionBar()
        }
        if (isPortrait) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun getSystemService(name: String): Any? {
        if (Context.LAYOUT_INFLATER_SERVICE == name) {
            val layoutInflater = super.getSystemService(name) as LayoutInflater
            // The factory is set only when none exists, because LayoutInflater throws if a second
            // factory is set; an inflater that already has one keeps it.
            if (layoutInflater.factory == null) {
                layoutInflater.factory = ViewLayoutInflaterFactory()
            }
            return layoutInflater
        }
        return super.getSystemService(name)
    }

    override fun setContentView(view: View) {
        super.setContentView(view)
    }

    override fun finish() {
        SoftInputHelper.closeSoftKeyboard(this)
        super.finish()
    }

    protected val isImmersionBar: Boolean
        protected get() = true

    open val isNormal: Boolean
        get() = true
    open val isPortrait: Boolean
        get() = true

    fun initImmersionBar() {
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .init()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase))
    }

    override fun getDelegate(): AppCompatDelegate {
        return SkinAppCompatDelegateImpl.get(this, this)
    }
}
