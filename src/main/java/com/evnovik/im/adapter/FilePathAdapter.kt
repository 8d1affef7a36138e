/*
 * Shows a mixed list of recent files and "recent" entry rows for a document picker screen, and
 * filters it by file name. The full list is kept in suggestionList and filtering or notifyData
 * copies a subset or the whole of it into the adapter's data before a full refresh. Each item's
 * runtime type picks both the view type and the holder. Tapping a file hands its Uri back to the
 * hosting FileRecentActivity, and tapping the recent row opens the system document picker.
 */
package com.evnovik.im.adapter

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.activity.FileRecentActivity
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.Formatter
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.model.RecentModel
import com.evnovik.im.core.utils.MediaFileUtil
import com.evnovik.im.helper.MediaHelper

class FilePathAdapter(val activity: Activity) :
    BaseRecyclerViewAdapter<Any, FilePathAdapter.ViewHolder>(), Filterable {

    /**
     * Files match on absolute path and Recent entries on their other field; items of different
     * subtypes never match.
     */
    override fun areContentsTheSame(old: Any?, new: Any?): Boolean {
        return when {
            old is RecentModel.File && new is RecentModel.File -> {
                old.file?.absoluteFile == new.file?.absoluteFile
            }
            old is RecentModel.Recent && new is RecentModel.Recent -> {
                old.other == new.other
            }
            else -> false
        }
    }

    override fun areItemsTheSame(old: Any?, new: Any?): Boolean {
        return when {
            old is RecentModel.File && new is RecentModel.File -> {
                old == new
            }
            old is RecentModel.Recent && new is RecentModel.Recent -> {
                old == new
            }
            else -> false
        }
    }

    /**
     * Plain holder used for the fallback view type 0, which binds nothing.
     */
    open inner class ViewHolder(itemView: View) : BaseRecyclerViewAdapter<Any, ViewHolder>.BaseViewHolder(itemView)


    inner class FileViewHolder(itemView: View) : ViewHolder(itemView) {
        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Guards against taps that arrive while the row is being removed or rebound,
                    // when there is no valid position to index data with.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        val item = data[adapterPosition]
                        if (item is RecentModel.File) {
                            val mediaFile = item.file
                            if (MediaFileUtil.isVideoFileType(mediaFile?.absolutePath)) {
                                // Videos of 5 * 60 * 1000 = 300000 ms (five minutes) or longer are
                                // rejected with a toast and not returned. Non-video files skip the
                                // length check.
                                if (MediaHelper.INSTANCE.getLocalVideoLength(mediaFile) >= 5 * 60 * 1000) {
                                    ToastUtils.getInstance().shortToast(activity.getString(R.string.video_length_excessds_limit))
                                    return
                                }
                            }
                            (activity as FileRecentActivity).onComplete(mediaFile?.let {
                                Uri.fromFile(it)
                            })
                        }
                    }
                }
            })
        }
    }

    inner class RecentViewHolder(itemView: View) : ViewHolder(itemView) {
        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Launches the document picker with the PICK_DOCUMENT request code, so the
                    // result arrives in the activity's result callback.
                    AttachmentManager.selectDocument(activity, FileRecentActivity.PICK_DOCUMENT)
                }
            })
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val result = FilterResults()
                // A null or empty query returns the whole suggestionList unfiltered.
                if (constraint != null && constraint.isNotEmpty()) {
                    val sugestions: MutableList<Any?> = mutableListOf()
                    suggestionList?.let {
                        // The match is case-insensitive. "Rep" matches "Q1_report.pdf" because
                        // "q1_report.pdf" contains "rep".
                        sugestions.addAll(it.filter {
                            when (it) {
                                is RecentModel.File -> {
                                    val name = it.file?.name
                                    if (name != null) {
                                        name.toLowerCase().contains(
                                            constraint.toString().toLowerCase()
                                        ) || name.toLowerCase()
                                            .startsWith(constraint.toString().toLowerCase())
                                    } else {
                                        false
                                    }
                                }
                                else -> {
                                    true
                                }
                            }
                        })
                    }
                    result.values = sugestions
                    result.count = sugestions.size
                } else {
                    result.values = suggestionList
                    // If suggestionList was never set, values stay null and publishResults leaves
                    // the current data unchanged.
                    result.count = suggestionList?.size ?: 0

                }
                return result
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results != null && results.values != null) {
                    // Replaces the whole data list and redraws every row, with no per-item change
                    // animation.
                    setData(results.values as MutableList<Any>)
                    notifyDataSetChanged()
                }
            }

        }
    }

    /**
     * Master copy of all items that filtering and notifyData read from. setSuggestList must be
     * called before either one for them to show anything.
     */
    private var suggestionList: List<Any>? = null

    /**
     * These type codes must match the cases in onCreateViewHolder: 1 for a file row, 2 for the
     * recent row, 0 for anything else.
     */
    override fun getItemViewType(position: Int): Int {
        return when (data.get(position)) {
            is RecentModel.File -> {
                1
            }
            is RecentModel.Recent -> {
                2
            }
            else -> {
                0
            }
        }
    }

    /**
     * Clears any filter by restoring the full suggestion list.
     */
    fun notifyData() {
        setData(suggestionList)
        notifyDataSetChanged()
    }

    fun setSuggestList(list: List<Any>) {
        suggestionList = list
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data.get(position)
        val itemView = holder.itemView

        when (holder) {
            is FileViewHolder -> {
                if (item is RecentModel.File) {
                    val file = item.file
                    // A missing file shows a modified time of 0, and an empty name picks the
                    // file-type icon.
                    val modified = file?.lastModified() ?: 0L
                    itemView.findViewById<ImageView>(R.id.ivFile).setImageResource(
                        AttachmentManager.getFileTypeMediumResource(
                            file?.name ?: ""
                        )
                    )
                    itemView.findViewById<TextView>(R.id.tvFileName).text = file?.name
                    itemView.findViewById<TextView>(R.id.tvFileSize).text =
                        Formatter.formatFileSize(file?.length())
                    itemView.findViewById<TextView>(R.id.tvFileDate).text =
                        DataUtils.formatTimeBase2(modified)
                    // Hides the divider on the last row only, so it changes when the item count
                    // changes.
                    itemView.findViewById<View>(R.id.line).visibility =
                        if (position == (getItemCount() - 1)) View.GONE else View.VISIBLE
                }
            }
            is RecentViewHolder -> {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            // Each view type gets its own layout and holder, and the holder fixes the click
            // behaviour of the row.
            1 -> FileViewHolder(
                parent.inflate(R.layout.item_recyclerview_file)
            )
            2 -> RecentViewHolder(
                parent.inflate(R.layout.item_recyclerview_recent)
            )
            else -> ViewHolder(View(parent.context))
        }
    }
}
