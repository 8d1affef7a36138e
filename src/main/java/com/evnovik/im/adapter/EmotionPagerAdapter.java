/*
 * Pages the emoji panel, one prebuilt GridView per page. Each page's view is also its key object,
 * so isViewFromObject only needs to compare identity.
 */
package com.evnovik.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * 功能描述：表情ViewPager适配器
 */
public class EmotionPagerAdapter extends PagerAdapter {
    /** 表情页界面集合 */
    private List<GridView> gvs;


    public EmotionPagerAdapter(List<GridView> views) {
        gvs = views;
    }

    @Override
    public int getCount() {
        return gvs.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page's view but keeps it in the list, so the same GridView is added back
        // when the page returns.
        container.removeView(gvs.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(gvs.get(position));
        return gvs.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
