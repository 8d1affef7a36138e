/*
 * Backs an indexed, searchable list of groups. Header rows show the index title. Content rows show
 * a group's bold name and avatar, plus, in group-chat mode, a checkbox that flips the group's
 * isSelect flag and reports the change to the registered OnUpdateGroupListener. The filter builds
 * its result from suggestList, not from the rows on screen, and hands the matches to setDatas, so
 * suggestList must be filled before any filtering.
 */
package adapter.trends

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rendara.aillo.common.ext.inflate
import com.rendara.aillo.common.ext.setBoldText
import com.rendara.aillo.common.utils.PictureHelper
import com.rendara.aillo.common.widget.index.IndexableAdapter
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.bluebean.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class TrendsAddGroupAdapter(private val isGroupChat: Boolean = true) : IndexableAdapter<GroupInfo>(), Filterable {

    var suggestList: List<GroupInfo>? = null

    private var onUpdateCountListener: OnUpdateGroupListener? = null

    override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // The header layout depends on the constructor flag. onBindTitleViewHolder only sets text
        // when the inflated root is a TextView.
        return if (isGroupChat) {
            ViewHolder(inflate(parent, com.ixdania.contact.R.layout.empty_title_view))
        } else {
            ViewHolder(inflate(parent, com.ixdania.contact.R.layout.item_nation_code_header))
        }
    }

    override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(inflate(parent, R.layout.item_invitefriend))
    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String) {
        (holder?.itemView as? TextView)?.text = indexTitle
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, entity: GroupInfo?) {
        val itemView = holder.itemView
        // A null entity leaves the recycled row exactly as it was last bound.
        if (entity == null) return
        itemView.findViewById<TextView>(R.id.tvContactName).apply {
            this.setBoldText(true)
            this.text = entity.name ?: ""
        }

        val avatar = entity.avatar
        PictureHelper.loadImageAvatar(avatar, itemView.findViewById<CircleImageView>(R.id.ivAvatar))
        val cbToggle = itemView.findViewById<CheckBox>(R.id.cbToggle)
        if (isGroupChat) {
            cbToggle.visibility = View.VISIBLE
            cbToggle.isChecked = entity.isSelect
            // Returning true consumes every touch, so the CheckBox never toggles itself. The state
            // flips only through sendEvent on ACTION_UP, which means once per tap. The listener is
            // reattached on every bind, so it always captures the row's current entity.
            cbToggle.setOnTouchListener { view, motionEvent ->
                val action = motionEvent.action
                if (action == MotionEvent.ACTION_UP) {
                    sendEvent(view.findViewById(R.id.cbToggle), entity)
                }
                true
            }
        } else {
            cbToggle.visibility = View.GONE
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val query = constraint?.toString()
                // A null or empty query returns suggestList itself. If suggestList is also null,
                // the count is 0 and values is null, so publishResults leaves the data unchanged.
                val filterList = if (query.isNullOrEmpty()) {
                    suggestList
                } else {
                    val filter = query.toLowerCase(Locale.getDefault())
                    ArrayList<GroupInfo>().apply {
                        suggestList?.forEach {
                            val filterContent = it.name.toLowerCase(Locale.getDefault())
                            // The match ignores case in the default locale. For example, the query
                            // "ab" matches "Lab Group", because "lab group" contains "ab".
                            if (filterContent.contains(filter) || filterContent.startsWith(filter) || filterContent.endsWith(filter)) {
                                add(it)
                            }
                        }
                    }
                }
                return FilterResults().apply {
                    count = filterList?.size ?: 0
                    values = filterList
                }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results != null && results.values != null) {
                    // The values are either suggestList or the ArrayList built above. The cast to
                    // MutableList depends on that.
                    setDatas(results.values as MutableList<GroupInfo>)
                }
            }
        }
    }

    fun setOnUpdateCountListener(onUpdateCountListener: OnUpdateGroupListener) {
        this.onUpdateCountListener = onUpdateCountListener
    }

    /**
     * position indexes the adapter's current data, which is the filtered list after a search.
     * Every row is redrawn, not just the one at position.
     */
    fun removeCheck(position : Int) {
        getmDatas()[position].apply {
            isSelect = false
        }
        notifyDataSetChanged()
    }

    /**
     * The model is flipped first and the box is synced to it, so the listener receives the group
     * with its new selection state.
     */
    fun sendEvent(cbToggle: CheckBox, model: GroupInfo) {
        model.isSelect = !model.isSelect
        cbToggle.isChecked = model.isSelect
        onUpdateCountListener?.onUpdateCount(model)
    }

    interface OnUpdateGroupListener {
        fun onUpdateCount(groupInfo: GroupInfo)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
