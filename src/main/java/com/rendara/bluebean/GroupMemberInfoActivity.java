/*
 * Shows one group member's name and avatar, taken from the GroupMember passed in the intent under
 * GROUP_MEMBER_KEY, and lets the user start adding that member as a friend. initView reads the
 * extra, finds the views, wires the button and fills the views. The add button passes the member's
 * user id and the group add-friend type to Router.searchUser.
 */
package com.rendara.bluebean;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import base.BaseToolbarActivity;

import com.rendara.aillo.common.utils.PictureHelper;
import com.rendara.aillo.core.database.GroupMember;
import com.rendara.aillo.core.model.AddFriendType;

import helper.Router;

public class GroupMemberInfoActivity extends BaseToolbarActivity implements View.OnClickListener{
    public final static String GROUP_MEMBER_KEY = "memberInfo";
    private Button addBt;
    private ImageView headCiv;
    private TextView nickTv;
    private GroupMember groupMember;
    @Override
    protected void initView() {
        setTitle(getString(R.string.group_member_info));
        // The extra must be present: loadData and onClick dereference groupMember with no null
        // check.
        groupMember = (GroupMember) getIntent().getSerializableExtra(GROUP_MEMBER_KEY);
        addBt = findViewById(R.id.item_search_bt_add);
        headCiv = findViewById(R.id.item_search_civ_head);
        nickTv = findViewById(R.id.item_search_tv_nick);
        bindEvent();
        loadData();

    }


    public void bindEvent(){
        addBt.setOnClickListener(this);
    }

    public void loadData(){
        nickTv.setText(groupMember.getName());
        PictureHelper.INSTANCE.loadImageAvatar(groupMember.getAvatar(),headCiv);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_info);
    }

    @Override
    public void onClick(View v) {
        // Only the add button is handled; the friend type tells the search flow that the request
        // started from a group.
        if (v.getId() == R.id.item_search_bt_add){
            Router.INSTANCE.searchUser(groupMember.getUserId(),this, AddFriendType.Group.getType());
        }
    }
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
