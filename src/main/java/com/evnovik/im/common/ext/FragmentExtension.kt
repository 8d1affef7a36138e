/*
 * Shows the receiver fragment and hides every other fragment of the manager in one committed
 * transaction.
 */
package com.evnovik.im.common.ext

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun Fragment.show(manager: FragmentManager? = null) {
    (manager ?: this.fragmentManager)?.run {
        beginTransaction().apply {
            // If the receiver is not in this list, every listed fragment is hidden and nothing is
            // shown.
            fragments.forEach {
                if (it == this@show)
                    show(this@show)
                else
                    hide(it)
            }
        }.commit()
    }
}
