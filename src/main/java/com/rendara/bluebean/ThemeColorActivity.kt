/*
 * Lists the available theme colours in a three-column grid and applies the one the user taps.
 * onCreate pairs each Chinese name with the English name and swatch drawable at the same index,
 * and marks the entry whose index matches the stored position as selected. A tap moves the single
 * selection to that item and records its index with Theme and in shared preferences under
 * THEME_COLOR_POSITION. It then switches the skin: the English name WHITE restores the default
 * theme, and any other name loads a skin named by its lower-cased English name.
 */
package com.rendara.bluebean

import adapter.ThemeColorAdapter
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.rendara.aillo.common.utils.SharedPreferencesHelper
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.core.model.ThemeColorModel
import skin.support.SkinCompatManager
import java.util.Locale

/**
 * 主题颜色
 */
class ThemeColorActivity : BaseToolbarActivity() {
    companion object {
        const val THEME_COLOR_POSITION = "theme_color_position"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thume_color)
        title = getString(R.string.theme_color)
        // Defaults to 0, so when nothing is stored the first entry is shown as selected.
        val themeStoredPosition = SharedPreferencesHelper.getInt(this, THEME_COLOR_POSITION, 0)
        val themeColorCh = resources.getStringArray(R.array.theme_color_ch_arrays)
        val themeColorEn = resources.getStringArray(R.array.theme_color_en_arrays)
        val themeColors = arrayListOf(R.drawable.shape_theme_white_color, R.drawable.shape_theme_blue_color)
        val list = ArrayList<ThemeColorModel>()
        for (position in themeColorCh.indices) {
            val isSelect = themeStoredPosition == position
            // The loop runs over the Chinese name array, so the English array and this two-entry
            // drawable list must be at least as long; a third name would throw on this lookup.
            val image = themeColors[position]
            val description = themeColorCh[position]
            val descriptionEn = themeColorEn[position]
            list.add(ThemeColorModel(image, description, descriptionEn, isSelect))
        }
        with(mAdapter) {
            setOnItemClickListener { _, _, position ->
                mAdapter.data.forEach {
                    it.isSelect = false
                }
                (mAdapter.data[position] as ThemeColorModel).isSelect = true
                mAdapter.notifyDataSetChanged()
                Theme.setThemePosition(position)
                // 保存主题颜色的 position
                SharedPreferencesHelper.putInt(this@ThemeColorActivity, THEME_COLOR_POSITION, position)
                // 换肤操作
                val themeColorEn = (mAdapter.data[position] as ThemeColorModel).description_en
                when (themeColorEn) {
                    "WHITE" -> {
                        SkinCompatManager.getInstance().restoreDefaultTheme()
                    }
                    else -> {
                        // For example, an English name of BLUE loads the skin named blue. The
                        // listener ignores every callback, so a failed load is not reported.
                        SkinCompatManager.getInstance().loadSkin(themeColorEn.toLowerCase(Locale.getDefault()), object : SkinCompatManager.SkinLoaderListener {
                            override fun onStart() {
                            }

                            override fun onSuccess() {

                            }

                            override fun onFailed(errMsg: String?) {

                            }
                        }, 1)
                    }
                }

            }
        }
        with(findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = GridLayoutManager(this@ThemeColorActivity, 3)
            adapter = mAdapter
        }

        mAdapter.replaceData(list)
    }

    private val mAdapter: ThemeColorAdapter by lazy {
        ThemeColorAdapter()
    }
}
