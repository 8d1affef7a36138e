/*
 * Lets the user choose between English and simplified Chinese. On open, it shows a check mark next
 * to the stored choice, or next to a choice based on the system locale. A tap on the other option
 * does several things in order: it updates MultiLanguageUtil, saves the choice under "language",
 * reinitialises through initGo with the stored personal info, closes all activities and opens
 * VerifyLoginActivity. The language field is shared by these steps, and setDrawable normalises it.
 */
package com.rendara.bluebean

import android.os.Bundle
import android.view.View
import application.MyApplication
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.MultiLanguageUtil
import com.rendara.aillo.common.utils.SharedDataTool
import com.rendara.aillo.common.utils.VoipUtils
import com.rendara.aillo.core.model.UserInfo
import kotlinx.android.synthetic.main.activity_language.*
import java.util.Locale

class LanguageActivity : BaseToolbarActivity() {

    /**
     * Holds "en" or "zh_simple" once setDrawable has run; onCreate overwrites this starting value.
     */
    private var language = "en"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        setTitle(getString(R.string.language))
        setLanguage()
        flSimplifiedChinese.setOnClickListener {
            // Ignored during a call, because switching closes every activity.
            if (VoipUtils.isCalling()) {
                return@setOnClickListener
            }
            // A visible check mark marks the current choice, so tapping the selected option does
            // nothing.
            if (ivChinese.visibility == View.VISIBLE) {
                return@setOnClickListener
            }
            language = "zh_simple"
            setDrawable(language)
           // Code 2 selects Chinese here and code 1 selects English below.
           MultiLanguageUtil.getInstance().updateLanguage(2)
            switchLanguage()

        }
        flEnglish.setOnClickListener {
            if (VoipUtils.isCalling()) {
                return@setOnClickListener
            }
            if (ivEnglish.visibility == View.VISIBLE) {
                return@setOnClickListener
            }
            language = "en"
              MultiLanguageUtil.getInstance().updateLanguage(1)
            setDrawable(language)
            switchLanguage()
        }
    }


    private fun setLanguage() {
        // The "other" default means no choice is stored. The locale then decides: "zh" gives
        // zh_simple, and "fr" gives en.
        language = SharedDataTool.getString(this, "language", "other")
        if (language == "other") {
            val locale = Locale.getDefault()
            val languageString = locale.language
            val cn = languageString.startsWith("zh")
            language = if (cn) {
                "zh_simple"

            }else{

                "en"
            }
        }
        setDrawable(language)
    }

    private fun setDrawable(la: String) {
        var enShow = View.GONE
        var CNShow = View.GONE
        var otherShow = View.GONE
        // Any value other than "en" is treated as Chinese, and ivAuto is always hidden.
        when (la) {
            "en" -> {
                enShow = View.VISIBLE
                language = "en"
            }
            else -> {
                CNShow = View.VISIBLE
                language = "zh_simple"
            }

        }
        ivAuto.visibility = otherShow
        ivChinese.visibility = CNShow
        ivEnglish.visibility = enShow

    }

    private fun switchLanguage() {
        // Saved before the restart, so setLanguage reads the new value the next time this screen
        // opens.
        SharedDataTool.setString(this, "language", language)
        initGo(AppSharePre.getPersonalInfo())
        MyApplication.closeAlllActivity()
        startActivity<VerifyLoginActivity>()
    }

    companion object {
        /**
         * Sits in the companion object, so it can be called without an instance; it delegates to
         * the application instance.
         */
        fun initGo(userInfo: UserInfo) {
            MyApplication.getInstants().initGo(userInfo)
        }
    }
}
