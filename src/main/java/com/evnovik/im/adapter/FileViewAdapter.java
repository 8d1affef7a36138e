/*
 * Lists file messages as rows that show the sender's name and avatar, the file name, size, type
 * icon and time, and a tap on a row opens the file screen. How the sender is shown depends on the
 * type given to the constructor. Messages from the signed-in user show the "me" string. Type 1
 * uses the single FriendInfo set through setFriendInfo. Any other type looks the sender up among
 * group members, first in the map filled by setMemberList and then in the LitePal table. For type
 * 1, setFriendInfo must be called before rows from others are bound.
 */
package com.evnovik.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evnovik.im.R;
import com.evnovik.im.activity.FileOpenActivity;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.AttachmentManager;
import com.evnovik.im.common.utils.DataUtils;
import com.evnovik.im.common.utils.Formatter;
import com.evnovik.im.common.utils.PictureHelper;
import com.evnovik.im.common.utils.Utils;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.GroupMember;
import com.evnovik.im.core.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class FileViewAdapter extends BaseRecyclerViewAdapter<ChatMessage, FileViewAdapter.FileViewHolder> {
    private Context context;
    private UserInfo userInfo;
    private FriendInfo friendInfo;
    /**
     * Group members keyed by user id; setMemberList fills it and getSenderInfo reads it while rows
     * are bound.
     */
    private Map<String, GroupMember> members = new HashMap<>();
    /**
     * Holds only the most recently inflated row view, since each onCreateViewHolder call
     * overwrites it.
     */
    private View mInflate;
    /**
     * Decides how senders other than the current user are resolved in onBindViewHolder: 1 means
     * one friend, any other value means group members.
     */
    private int type;

    public FileViewAdapter(@NonNull Context context, int type) {
        super();
        this.context = context;
        this.type = type;
        // Read once here, so own-message detection uses the user id as it was when the adapter was
        // built.
        this.userInfo = AppSharePre.getPersonalInfo();
    }

    class FileViewHolder extends BaseViewHolder {
        private TextView nameView;
        private TextView fileNameView;
        private TextView fileSizeView;
        private TextView dateView;
        private ImageView avatarView;
        private ImageView fileIconView;
        private LinearLayout containerLayout;

        FileViewHolder(@NonNull View inflate) {
            super(inflate);
            avatarView = Utils.findViewsById(inflate, R.id.ivHead);
            fileIconView = Utils.findViewsById(inflate, R.id.ivFileIcon);
            nameView = Utils.findViewsById(inflate, com.rendara.bluebean.R.id.tvName);
            dateView = Utils.findViewsById(inflate, R.id.tvDate);
            fileNameView = Utils.findViewsById(inflate, com.rendara.bluebean.R.id.tvFileName);
            fileSizeView = Utils.findViewsById(inflate, com.rendara.bluebean.R.id.tvFileSize);
            containerLayout = Utils.findViewsById(inflate, R.id.llinearlayout);
            // The position is read at tap time rather than captured here, because the holder is
            // reused for other rows; the message id of the row currently shown goes to
            // FileOpenActivity.
            containerLayout.setOnClickListener(v -> FileOpenActivity.Companion.start(context, getData().get(getLayoutPosition()).getMessageId()));
        }
    }

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public GroupMember getSenderInfo(String sendId) {
        // Returns null both when no members are loaded yet and when the id is not in the map.
        if (members.size() == 0) return null;
        else {
            return members.get(sendId);
        }
    }

    public void setFriendInfo(FriendInfo friendInfo) {
        this.friendInfo = friendInfo;
    }

    /**
     * Members are only added, never cleared: a later list adds to earlier ones, and a repeated
     * user id replaces the older entry.
     */
    public void setMemberList(List<GroupMember> list) {
        for (GroupMember member : list) {
            members.put(member.getUserId(), member);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        ChatMessage chatMessage = getData().get(position);
        holder.fileNameView.setText(chatMessage.getFileName());
        // getSender() is dereferenced directly, so a message with no sender throws here.
        if (chatMessage.getSender().equals(userInfo.getId())) {
            holder.nameView.setText(context.getString(R.string.me));
            PictureHelper.INSTANCE.loadImageAvatar(userInfo.getAvatar(), holder.avatarView);
        } else if(type == 1){
            // friendInfo must already be set for type 1, or this line throws.
            holder.nameView.setText(friendInfo.getShowname());
            PictureHelper.INSTANCE.loadImageAvatar(friendInfo.getAvatar(), holder.avatarView);
        }else {
            // The in-memory map is tried first, then the stored member row for this room and
            // sender. When neither holds the sender, the name is cleared and the default avatar
            // shown.
            GroupMember memberInfo = getSenderInfo(chatMessage.getSender());
            if(memberInfo == null)
            memberInfo = DataSupport.where("roomId=? and userId=?", chatMessage.getRoomid(), chatMessage.getSender()).findFirst(GroupMember.class);
            if (memberInfo == null) {
                holder.nameView.setText("");
                PictureHelper.INSTANCE.loadImageAvatar(null, holder.avatarView);
            } else {
            String name = Formatter.INSTANCE.formatShowName(memberInfo.getUserId(), memberInfo.getShowName());
            // formatShowName may return null, in which case an empty name is shown.
            holder.nameView.setText(name == null ? "" : name);
            PictureHelper.INSTANCE.loadImageAvatar(memberInfo.getAvatar(), holder.avatarView);
            }
        }
        holder.dateView.setText(DataUtils.times5(chatMessage.getTimestamp()));
        // The size is stored as text and parsed with Long.valueOf, so a non-numeric value throws
        // NumberFormatException; a missing size leaves the field blank.
        if (null != chatMessage.getFileSize())
            holder.fileSizeView.setText(Formatter.INSTANCE.formatFileSize(Long.valueOf(chatMessage.getFileSize())));
        else
            holder.fileSizeView.setText("");
        // The icon is picked from the file name's type and cleared when there is no name.
        if (null != chatMessage.getFileName())
            holder.fileIconView.setImageResource(AttachmentManager.INSTANCE.getFileTypeResource(chatMessage.getFileName()));
        else
            holder.fileIconView.setImageDrawable(null);

    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        mInflate = LayoutInflater.from(context).inflate(R.layout.item_file_view, viewGroup, false);
        return new FileViewHolder(mInflate);
    }

    @Override
    protected boolean areItemsTheSame(ChatMessage oldItem, ChatMessage newItem) {
        return false;
    }

    @Override
    protected boolean areContentsTheSame(ChatMessage oldItem, ChatMessage newItem) {
        return false;
    }
}
