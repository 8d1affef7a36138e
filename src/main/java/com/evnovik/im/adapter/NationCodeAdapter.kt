/*
 * Shows dial-code entries in an indexed list with title rows, and narrows that list by a typed
 * query. The entries used for filtering are held separately in suggestions and set through
 * setSuggests. getFilter matches the query against them on Android's filter worker thread, then
 * hands the matches to setDatas on the main thread. If setSuggests has not been called, filtering
 * never changes the list. Each content row shows the Chinese or the default name depending on the
 * app language, plus the dial code.
 */
package com.evnovik.im.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.utils.AppLanguageUtils
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.core.model.NationCodeBean
import kotlinx.android.synthetic.main.item_nation_code.view.*
import java.util.Locale

class NationCodeAdapter (val context: Context) :
        IndexableAdapter<NationCodeBean>(), Filterable {

    override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_nation_code_header))
    }

    override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_nation_code))
    }

    /**
     * The title row layout is expected to be a bare TextView; with any other root the as? cast
     * yields null and the title is left unset.
     */
    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, indexTitle: String?) {
        (holder.itemView as? TextView)?.text = indexTitle
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, entity: NationCodeBean?) {
        //设置内容
        with(holder.itemView) {
            if (entity != null) {

                // The Chinese name is chosen by the language of the row's own context, so the same
                // entry can read differently from row to row only if contexts differ in language.
                if (AppLanguageUtils.isChinese(item_nation_tv_name.context)) {
                    item_nation_tv_name.text = entity.cn_name
                } else {
                    item_nation_tv_name.text = entity.name
                }

                // Holders are recycled, so the text must be cleared: without the empty string, a
                // row whose entry has no dial code would keep the code of the entry it showed
                // before.
                if (!TextUtils.isEmpty(entity.dial_code)) {
                    item_nation_tv_code.text = entity.dial_code
                } else {
                    item_nation_tv_code.text = ""
                }

            }
        }
    }

    private var suggestions:List<NationCodeBean>? = null

    fun setSuggests(list:List<NationCodeBean>){
        suggestions = list
    }


    override fun getFilter(): Filter {

        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                if (!TextUtils.isEmpty(charSequence)) {
                    var constraint = charSequence.toString()
                    // Only the query and the English name are lowercased; dial codes and Chinese
                    // names are compared as they are. For example, typing "CHi" becomes "chi" and
                    // is checked against "china" for an entry named "China".
                    constraint = constraint.lowercase(Locale.getDefault())
                    val FilteredArrayNames = ArrayList<NationCodeBean>()

                    suggestions?.filter {

                        val dialCode = it.dial_code
                        val name = it.name.lowercase(Locale.getDefault())
                        val cnName =it.cn_name

                        DataHelper.isMatch(dialCode, constraint)
                                || DataHelper.isMatch(name, constraint)
                                || DataHelper.isMatch(cnName, constraint)

                    }?.forEach{
                        FilteredArrayNames.add(it);
                    }

                    filterResults.count = FilteredArrayNames.size
                    filterResults.values = FilteredArrayNames
                } else {
                    // An empty or null query restores the whole suggestion list. If suggestions is
                    // still null, values stays null and publishResults leaves the shown data as it
                    // was.
                    filterResults.count = suggestions?.size ?: 0
                    filterResults.values = suggestions
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, results: FilterResults?) {
                results?.values?.let {
                    // values is only ever a list built by performFiltering above, which is what
                    // the unchecked cast relies on.
                    setDatas(it as List<NationCodeBean>)
                }
            }
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
