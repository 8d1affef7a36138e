/*
 * On success, builds an intent for ConversationListActivity from the hosting activity and starts
 * it through the fragment. Extras come from a list of key and value pairs, and each value goes to
 * the putExtra overload that matches its runtime type.
 */
package com.evnovik.im.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import com.evnovik.im.activity.ConversationListActivity
import com.evnovik.im.common.listener.Callback
import java.io.Serializable

internal class ConversationListCallback(private val fragment: MessageFragment): Callback() {

    override fun onSuccess() {
        // If the fragment is detached, getActivity returns null and nothing is launched.
        fragment.getActivity()?.also {
            val options = mutableListOf<Pair<String, Any?>?>()

            Intent(it, ConversationListActivity::class.java).also { intent ->
                options.forEach { option ->
                    option?.run {
                        // Branches are tried from top to bottom. A String matches before
                        // CharSequence, and generic arrays and ArrayLists are cast to Serializable
                        // before the plain Serializable branch. An Intent value is sent as
                        // Parcelable. A null or unmatched value reaches else and adds no extra.
                        when (val value = second) {
                            is Int -> intent.putExtra(first, value)
                            is Byte -> intent.putExtra(first, value)
                            is Char -> intent.putExtra(first, value)
                            is Short -> intent.putExtra(first, value)
                            is Boolean -> intent.putExtra(first, value)
                            is Long -> intent.putExtra(first, value)
                            is Float -> intent.putExtra(first, value)
                            is Double -> intent.putExtra(first, value)
                            is String -> intent.putExtra(first, value)
                            is CharSequence -> intent.putExtra(first, value)
                            is Parcelable -> intent.putExtra(first, value)
                            is Array<*> -> intent.putExtra(first, value as Serializable)
                            is ArrayList<*> -> intent.putExtra(first, value as Serializable)
                            is Serializable -> intent.putExtra(first, value)
                            is BooleanArray -> intent.putExtra(first, value)
                            is ByteArray -> intent.putExtra(first, value)
                            is ShortArray -> intent.putExtra(first, value)
                            is CharArray -> intent.putExtra(first, value)
                            is IntArray -> intent.putExtra(first, value)
                            is LongArray -> intent.putExtra(first, value)
                            is FloatArray -> intent.putExtra(first, value)
                            is DoubleArray -> intent.putExtra(first, value)
                            is Bundle -> intent.putExtra(first, value)
                            is Intent -> intent.putExtra(first, value as Parcelable)
                            else -> {}
                        }
                    }
                }

                // The activity is started through the fragment's startActivity, not the
                // activity's.
                fragment.startActivity(intent)
            }
        }
    }
}
