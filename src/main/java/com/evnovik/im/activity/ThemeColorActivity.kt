/*
 * Shows the app's theme colors in a three-column grid and applies the one the user taps. On open,
 * it builds one item per entry of the Chinese name array, pairing it by index with the English
 * name array and the image list. The item whose index equals the stored position is marked
 * selected. Each tap moves the selection, saves the new position in shared preferences and tells
 * Theme about it. It then switches the skin.
 */
package com.evnovik.im.activity

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.ThemeColorAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.core.model.ThemeColorModel
import skin.support.SkinCompatManager
import java.util.Locale

/**
* 主题切换
*/
class ThemeColorActivity : BaseToolbarActivity() {

    /**
     * 主题颜色选择适配器
     */
    private val mAdapter: ThemeColorAdapter by lazy { ThemeColorAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thume_color)

        setTitle(getString(R.string.theme_color))

        //主题或者默认色
        val initTheme = SharedPreferencesHelper.getInt(this, THEME_COLOR_POSITION, 0)
        val themeChColorArrays = resources.getStringArray(R.array.theme_color_ch_arrays)
        val themeEnColoArrays = resources.getStringArray(R.array.theme_color_en_arrays)
        //主题色图片
        val imageData = arrayListOf(R.drawable.shape_theme_white_color, R.drawable.shape_theme_blue_color)
        //主题色列表（图片，中文名，英文名，是否选中）
        val testArr = mutableListOf<ThemeColorModel>()

        // The Chinese array sets the count, so imageData and the English array need at least as
        // many entries. imageData has two.
        for (i in themeChColorArrays.indices) {
            // With no stored position the default 0 selects the first item. A stored 1 selects the
            // second.
            testArr.add(ThemeColorModel(imageData[i], themeChColorArrays[i], themeEnColoArrays[i], initTheme == i))
        }

        // Clearing every flag before setting the tapped one keeps exactly one item selected. The
        // full refresh then redraws the old and new items.
        mAdapter.setOnItemClickListener { _, _, i ->

            mAdapter.data.forEach {
                it.select = false
            }
            mAdapter.data[i].select = true

            mAdapter.notifyDataSetChanged()
            Theme.setThemePosition(i)
            //设置主题色位置
            SharedPreferencesHelper.putInt(this, THEME_COLOR_POSITION, i)

            //更换皮肤
            val colorEnStr = mAdapter.data[i].description_en
            // WHITE returns to the built-in theme. Any other English name is lowercased and loaded
            // as a skin, so a name BLUE would load skin blue.
            if (colorEnStr == "WHITE") {
                SkinCompatManager.getInstance().restoreDefaultTheme()
            } else {
                SkinCompatManager.getInstance().loadSkin(colorEnStr.toLowerCase(Locale.getDefault()), object : SkinCompatManager.SkinLoaderListener {
                    override fun onSuccess() {}
                    override fun onFailed(message: String) {}
                    override fun onStart() {}
                }, 1)

            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(this@ThemeColorActivity, 3)
            adapter = mAdapter
        }

        mAdapter.replaceData(testArr)
    }


    /**
     * The position key is read once when the screen opens and rewritten on every tap.
     */
    companion object {

        const val THEME_INIT_BOO = "theme_init_boo"

        /**
         * 主题颜色位置
         */
        const val THEME_COLOR_POSITION = "theme_color_position"
    }

}
