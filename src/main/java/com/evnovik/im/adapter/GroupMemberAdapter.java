/*
 * Shows a room's members followed by two action cells. There are at most ten member cells. The add
 * cell appears only in invite mode, and the delete cell only for the owner. setDatas replaces the
 * member list and setInvite changes both flags; each then rebinds every row. Tapping a member's
 * avatar opens the friend profile when a non-deleted FriendInfo exists for that user, or else the
 * group member screen when Router.forbid allows it for the room. The action cells start
 * AddMemberActivity or DeleteMemberActivity with the room id, and every startActivityForResult
 * here casts the context, so it must be an Activity.
 */
package com.evnovik.im.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.R;
import com.evnovik.im.activity.AddMemberActivity;
import com.evnovik.im.activity.DeleteMemberActivity;
import com.evnovik.im.activity.FriendInfoActivity;
import com.evnovik.im.activity.GroupMemberInfoActivity;
import com.evnovik.im.activity.GroupSettingActivity;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.Formatter;
import com.evnovik.im.common.utils.PictureHelper;
import com.evnovik.im.common.utils.Utils;
import com.evnovik.im.common.widget.ImageLogoView;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.GroupMember;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.helper.Router;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.GroupMemberViewHolder> {
    private List<FriendInfo> mList;
    private List<GroupMember> groupMemberList;
    private boolean isInvite;
    private Context mContext;
    /**
     * Passed to the add and delete screens so they act on this room.
     */
    private String roomId;
    private boolean isOwner;
    /**
     * Current user, read once; used to ignore taps on one's own avatar and to drop oneself in
     * getOtherMembers.
     */
    private UserInfo userInfo;
    private boolean isEncrypt;

    public GroupMemberAdapter(Context context, String roomId, boolean isOwner, boolean isEncrypt) {
        groupMemberList = new ArrayList<>();
        isInvite = false;
        mContext = context;
        this.roomId = roomId;
        this.isOwner=isOwner;
        this.isEncrypt = isEncrypt;
        userInfo = AppSharePre.getPersonalInfo();
    }

    @Override
    public GroupMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //实例化自定义的ViewHolder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member, parent, false);
        return new GroupMemberViewHolder(view);
    }

    class GroupMemberViewHolder extends RecyclerView.ViewHolder {
        private ImageLogoView logoView;
        private TextView nameView;

        public GroupMemberViewHolder(View view) {
            super(view);
            logoView = Utils.findViewsById(view, com.rendara.bluebean.R.id.imageLogoView);
            nameView = Utils.findViewsById(view, com.rendara.bluebean.R.id.item_group_tv_name);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list yields no rows at all, so the action cells vanish as well.
        if (groupMemberList == null || groupMemberList.size() == 0) return 0;
        else {
            // Worked example: 3 members give 5 rows (0–2 members, 3 add, 4 delete); 9 give 11; 10
            // or more always give 12, showing only the first 10 members.
            if (groupMemberList.size() < 10) {
                return 2 + groupMemberList.size();
            }
            else
                return 12;
        }
    }

    public void setDatas(List<GroupMember> datas) {
        this.groupMemberList = datas;
        this.notifyDataSetChanged();
    }

    public List<GroupMember> getData() {
        return groupMemberList;
    }

    /**
     * Returns a new list holding every member except the first whose user id matches the current
     * user; if the user is absent it is a full copy, and the adapter's own list is left as is.
     */
    public List<GroupMember> getOtherMembers() {
        List<GroupMember> otherList = new ArrayList<>();
        int index = -1;
        for (int i = 0; i < groupMemberList.size(); i++) {
            if (groupMemberList.get(i).getUserId().equals(userInfo.getId())) {
                index = i;
                break;
            }
        }
        otherList.addAll(groupMemberList);
        if (index != -1)
            otherList.remove(index);
        return otherList;
    }

    public boolean isInvite() {
        return isInvite;
    }

    public void setInvite(boolean invite,boolean isOwner) {
        isInvite = invite;
        this.isOwner=isOwner;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(GroupMemberViewHolder holder, int i) {
        RoundImageView imageAvatar = holder.logoView.getImageAvatar();
        // Positions before the last two are member cells; because the count is capped, the index
        // never passes 9.
        if (i < this.getItemCount() - 2) {
            GroupMember model = groupMemberList.get(i);
            // Errors while loading the avatar or formatting the name are printed, and the rest of
            // the bind still runs.
            try {
                // A null or empty avatar is passed on as an empty string.
                PictureHelper.INSTANCE.loadImageAvatar(TextUtils.isEmpty(model.getAvatar()) ? "" : model.getAvatar(),imageAvatar);
                holder.nameView.setText(Formatter.INSTANCE.formatShowName(model.getUserId(), model.getShowName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.logoView.setAdminType(model.getAdminType());
            // Visibility is reset because a recycled holder may have been hidden as an action
            // cell.
            imageAvatar.setVisibility(View.VISIBLE);
            holder.nameView.setVisibility(View.VISIBLE);

            imageAvatar.setOnClickListener(view -> {
                if (userInfo.getId().equals(model.getUserId())) return;
                // delFlag is matched against the text "false", so only friend rows not marked
                // deleted count; with no match, Router.forbid decides whether the member screen
                // opens, and otherwise the tap does nothing.
                FriendInfo friendInfo = DataSupport.where("friend_id=? and delFlag=?", model.getUserId(), "false").findFirst(FriendInfo.class);
                if (friendInfo != null) {
                    Intent infoIntent = new Intent(mContext, FriendInfoActivity.class);
                    infoIntent.putExtra("friendInfoList", friendInfo);
                    // Every screen launched for a result here uses request code 3.
                    infoIntent.putExtra("type", 1);
                    ((Activity) mContext).startActivityForResult(infoIntent, 3);
                }else if(Router.INSTANCE.forbid(model.getRoomId())){
                    Intent stranger = new Intent(mContext, GroupMemberInfoActivity.class);
                    stranger.putExtra("memberInfo", model);
                    mContext.startActivity(stranger);
                }
            });
        } else if (i == this.getItemCount() - 2 && i != 0) {

            if (isInvite) {

                imageAvatar.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.add_member_icon));
                holder.logoView.setAdminType(0);
                holder.nameView.setText("");
                imageAvatar.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                // The listener is replaced on each bind, since this holder may earlier have
                // carried a member's listener.
                imageAvatar.setOnClickListener(view -> {
                    Intent intent = new Intent(mContext, AddMemberActivity.class);
                    intent.putExtra("roomid", roomId);
                    intent.putExtra("encrypt", isEncrypt);
                    ((Activity) mContext).startActivityForResult(intent, 3);
                });
            } else {
                holder.logoView.setAdminType(0);
                // Hidden with GONE, so the cell takes no space and receives no taps.
                imageAvatar.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.GONE);
            }
        } else if (i == getItemCount() - 1 && i != 0) {
            if(isOwner) {
                imageAvatar.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.delete_member_icon));
                holder.logoView.setAdminType(0);
                holder.nameView.setText("");
                imageAvatar.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                imageAvatar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, DeleteMemberActivity.class);
                        intent.putExtra("roomid", roomId);
                        ((Activity) mContext).startActivityForResult(intent, 3);
                    }
                });
            }else{
                holder.logoView.setAdminType(0);
                imageAvatar.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.GONE);
            }
        }
    }

}
