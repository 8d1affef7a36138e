/*
 * Reads and writes one stored boolean under "crypto_toggle_key", defaulting to true when unset.
 * toggle() is its negation, and crypto, visible and isContinues override their inputs only while
 * toggle() is true.
 */
package com.evnovik.im.common.utils

import com.evnovik.im.common.R
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.ext.toast

object CryptoToggle {

    fun crypto(isEncrypt: Boolean): Boolean {
        return if (toggle()) false else isEncrypt
    }

    /**
     * With toast false this returns false even when toggled; otherwise a toggled state shows the
     * tip and returns true.
     */
    fun isContinues(toast: Boolean = true): Boolean {
        return if (toast && toggle()) {
            AppContextWrapper.getApplicationContext().getString(R.string.tip_non_white_user_1).toast()
            true
        } else {
            false
        }
    }

    private fun getToggle(): Boolean {
        return SharedPreferencesHelper.getBoolean(AppContextWrapper.getApplicationContext(), "crypto_toggle_key", true)
    }

    fun setToggle(toggle: Boolean) {
        SharedPreferencesHelper.putBoolean(AppContextWrapper.getApplicationContext(), "crypto_toggle_key", toggle)
    }

    fun toggle(): Boolean {
        return !getToggle()
    }

    /**
     * Forces true while toggled, where crypto forces false.
     */
    fun visible(isVisible: Boolean): Boolean {
        return if (toggle()) true else isVisible
    }

}
