package com.evnovik.im.common.utils

import android.content.Context
import android.telephony.TelephonyManager
import com.evnovik.im.core.model.TelCodeModel
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * Dialling codes: the one of the device's country, and the one a region names.
 */
object TelephoneCodeUtils {

    interface TelephoneCallback {
        fun onSuccess(telCodeModel: TelCodeModel?)
    }

    /**
     * The dialling code of the SIM's or network's country, else of the locale's country; the
     * callback gets null when none is known.
     */
    fun getCountryCode(context: Context, callback: TelephoneCallback) {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val region = listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }
        val code = region?.let { getCountryCodeFromRegion(it) }
        callback.onSuccess(code?.let { TelCodeModel().apply { tel = it } })
    }

    /**
     * The dialling code (without "+") for a region ("CN", "us"); null when there is none, as for
     * the digits of a typed phone number, which name no region.
     */
    fun getCountryCodeFromRegion(region: String): String? {
        val util = PhoneNumberUtil.getInstance()
        val text = region.trim().removePrefix("+")
        if (text.isEmpty() || text.all { it.isDigit() }) return null
        val code = util.getCountryCodeForRegion(text.uppercase(Locale.US))
        return if (code == 0) null else code.toString()
    }
}
