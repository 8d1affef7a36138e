/*
 * Lays out call participants' video tiles in a six-span grid whose tile width and height shrink as
 * the item count grows. Subclasses supply the layout, holder creation, full binding and two
 * partial refreshes. notifyItemChange wraps a change in a payload that the three-argument
 * onBindViewHolder routes to refreshStream or refreshStatus.
 */
package com.evnovik.im.multirtc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class BaseMultiVideoAdapter<VH : RecyclerView.ViewHolder>(recyclerView: RecyclerView) : RecyclerView.Adapter<VH>() {
    enum class ItemChangeType {
        STREAM, STATUS,
    }

    @LayoutRes
    abstract fun getItemLayoutRes(): Int
    abstract fun onCreateViewHolder(parent: ViewGroup, itemView: View, viewType: Int): VH
    abstract fun onBindViewHolder(holder: VH, itemView: View, position: Int)

    private var containerHeight = 0

    init {
        val layoutManager = GridLayoutManager(recyclerView.context, 6)
        recyclerView.layoutManager = layoutManager

        // Span size depends on the total count, not the position, so all tiles share one width: 3
        // items take 3 of 6 spans each, two per row; 5 items take 2 each, three per row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when {
                    //一个或两个人在线,每人占用整行
                    itemCount <= 2 -> 6
                    //三或四个人在线,每人占用半行
                    itemCount <= 4 -> 3
                    //五个人以上在线,每人占用三分之一行
                    else -> 2
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val itemView = LayoutInflater.from(parent.context).inflate(getItemLayoutRes(), parent, false)
        // The parent's height is stored here and used by every later full bind to size tiles.
        containerHeight = parent.height
        return onCreateViewHolder(parent, itemView, viewType)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val itemView = holder.itemView
        val itemLayoutParams = itemView.layoutParams
        // Height is reset on each full bind so tiles resize when the count crosses 4; a 1200 px
        // container gives 600 px tiles for up to 4 items and 400 px for 5 or more.
        itemLayoutParams.height = getItemHeight()
        itemView.layoutParams = itemLayoutParams

        onBindViewHolder(holder, itemView, position)
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any?>) {
        // With no payloads, super ends in the two-argument onBindViewHolder, a full rebind that
        // also sets the height.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // Only the first payload is read; other payloads queued for the same position are ignored,
        // and a payload that is not ItemChangeInfo does nothing.
        val payloadValue = payloads[0]
        if (payloadValue is ItemChangeInfo) {
            when (payloadValue.type) {
                ItemChangeType.STREAM -> refreshStream(holder, position, payloadValue.connectionId)
                ItemChangeType.STATUS -> refreshStatus(holder, position, payloadValue.status)
            }
        }
    }

    abstract fun refreshStream(holder: VH, position: Int, connectionId: String?)

    abstract fun refreshStatus(holder: RecyclerView.ViewHolder, position: Int, status: String?)

    fun notifyItemChange(position: Int, connectionId: String?, type: ItemChangeType, status: String? = null) {
        notifyItemChanged(position, ItemChangeInfo(type, connectionId, status))
    }

    private data class ItemChangeInfo(val type: ItemChangeType, val connectionId: String?, val status: String?)

    private fun getItemHeight(): Int {
        return if (itemCount <= 4) {
            //四个人以内在线,每人高度为容器的一半
            containerHeight / 2
        } else {
            //五个人以上在线,每人高度为容器的三分之一
            containerHeight / 3
        }
    }
}
