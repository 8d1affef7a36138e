/*
 * Shows one group member's name and avatar from a GroupMember passed as an Intent extra. The add
 * button sends that member's user id to Router's user search with the Group add-friend type.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.PictureHelper;
import com.evnovik.im.core.database.GroupMember;
import com.evnovik.im.core.model.AddFriendType;
import com.evnovik.im.helper.Router;

public class GroupMemberInfoActivity extends BaseToolbarActivity implements View.OnClickListener{

    /**
     * Intent extra key; the value must be a Serializable GroupMember, because initView reads it
     * with getSerializableExtra.
     */
    public static final String GROUP_MEMBER_KEY="memberInfo";

    private Button addBt;

    private ImageView headCiv;

    private TextView nickTv;

    private GroupMember groupMember;

    @Override
    public void onClick(View view) {
        // Only the add button is routed here; the member's id and the Group source type are passed
        // to the search.
        if(view.getId() == R.id.item_search_bt_add){
            Router.INSTANCE.searchUser(groupMember.getUserId(),this, AddFriendType.Group.getType());
        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    public void bindEvent(){
        addBt.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_info);
    }


    @Override
    protected void initView() {
        setTitle(getString(R.string.group_member_info));
        // Must be set before loadData, which reads the name and avatar from it without a null
        // check.
        groupMember = (GroupMember)getIntent().getSerializableExtra(GROUP_MEMBER_KEY);
        addBt = findViewById(R.id.item_search_bt_add);
        headCiv = findViewById(R.id.item_search_civ_head);
        nickTv = findViewById(R.id.item_search_tv_nick);
        // Wires the click before loading the data; neither step depends on the other's result.
        bindEvent();
        loadData();
    }

    public void loadData(){
        nickTv.setText(groupMember.getName());
        PictureHelper.INSTANCE.loadImageAvatar(groupMember.getAvatar(),headCiv);
    }

}
