/*
 * Shows files shared in a chat as two tabs, pictures/videos and files, for either a friend or a
 * group. The intent's "type" extra picks the source. A value of 1 reads a FriendInfo; any other
 * value reads a GroupInfo, including the default -1. Both fragments are built for that record.
 * MyPagerAdapter serves pages from mFragment and titles from mTitles, so the two must keep the
 * same length and order.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;

import com.google.android.material.tabs.TabLayout;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.GroupInfo;

import com.evnovik.im.fragment.FileFragment;
import com.evnovik.im.fragment.PicAndVideoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天文件
 */
public class ChatFileActivity extends BaseToolbarActivity {
    private List<Fragment> mFragment;
    private ViewPager vpPager;
    private TabLayout tlTabLayout;
    private int type;
    private FriendInfo friendInfo;
    private GroupInfo groupInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_file);
        hideElevation();
        // initView is called directly after the layout is set, because the views it looks up live
        // in activity_chat_file.
        initView();
    }

    @Override
    public void initView() {
        setTitle(getString(R.string.chat_file));
        // With the -1 default, a missing extra falls to the group branch and reads "groupInfo".
        type = getIntent().getIntExtra("type", -1);
        mFragment = new ArrayList<>();
        if (type == 1) {//friend
            friendInfo = (FriendInfo) getIntent().getSerializableExtra("friendInfo");
            mFragment.add(PicAndVideoFragment.getInstance(friendInfo));
            mFragment.add(FileFragment.getInstance(friendInfo));
        } else {
            groupInfo = (GroupInfo) getIntent().getSerializableExtra("groupInfo");
            mFragment.add(PicAndVideoFragment.getInstance(groupInfo));
            mFragment.add(FileFragment.getInstance(groupInfo));
        }
        vpPager = findViewById(R.id.vpPager);
        tlTabLayout = findViewById(R.id.tlTabLayout);
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());

        TabLayout.Tab tabOne = tlTabLayout.newTab();
        TabLayout.Tab tabTwo = tlTabLayout.newTab();
        tlTabLayout.addTab(tabOne);
        tlTabLayout.addTab(tabTwo);

        // The offscreen limit equals the page count (2), so both fragments stay alive when
        // switching tabs.
        vpPager.setOffscreenPageLimit(mFragment.size());
        // setupWithViewPager fills the tab strip from the pager adapter, so the visible labels
        // come from getPageTitle.
        tlTabLayout.setupWithViewPager(vpPager);
        vpPager.setAdapter(adapter);
    }


    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are indexed by page position in mFragment order: 0 is pictures/videos and 1 is
         * files.
         */
        private String[] mTitles = new String[]{getString(R.string.pic_video), getString(R.string.file)};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragment.get(position);
        }

        @Override
        public int getCount() {
            return mFragment.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Log.e("TAG_position", "position" + position);
            return mTitles[position];
        }
    }
}
