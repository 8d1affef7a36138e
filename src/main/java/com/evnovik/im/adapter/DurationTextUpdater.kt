/*
 * Writes each play-time string reported by the wave view straight into the given text view.
 */
package com.evnovik.im.adapter

import android.widget.TextView
import com.evnovik.im.views.WaveView

internal class DurationTextUpdater(private val textView: TextView) :
    WaveView.OnCurrentTimeListener {
    override fun currentPlayTime(s: String?) {
        textView.text = s
    }
}
