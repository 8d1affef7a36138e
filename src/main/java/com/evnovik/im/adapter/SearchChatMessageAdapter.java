/*
 * Binds the messages an in-conversation search finds into rows that show the sender's avatar and
 * name, the message content, its date and a divider. The sender is chosen in one of three ways. If
 * the sender id equals the logged-in user's id, the user's own info is used. Otherwise a single
 * chat uses the conversation's friend info, and any other chat type uses a member cache filled by
 * setMemberList. If that cache was never filled, group rows get an empty avatar, and their name
 * comes only from the message's own user name.
 */
package com.evnovik.im.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.Conversation;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.GroupMember;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.kxt.LongExtensionKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.List;

/**
 * @ Describe 会话内查询适配器
 */
public final class SearchChatMessageAdapter extends BaseRecyclerViewAdapter<ChatMessage, SearchChatMessageAdapter.ViewHolder> {

    /**
     * May be null. In that case isSingleChat is false, and the friend lookup returns null.
     */
    private final Conversation conversation;
    private boolean isSingleChat;
    private final HashMap<String, GroupMember> members;
    private final Lazy friendInfoLazy;
    private final Lazy userInfoLazy;

    public SearchChatMessageAdapter(Conversation conversation) {
        this.conversation = conversation;
        // areEqual accepts null, so a null conversation or chat type gives false, and rows take
        // the group-member path.
        isSingleChat = Intrinsics.areEqual(conversation != null ? conversation.getChatType() : null, "single");
        members = new HashMap<>();

        // The first row that needs the friend is read once. Every later row reuses that cached
        // value for the adapter's lifetime.
        friendInfoLazy = LazyKt.lazy(new Function0<FriendInfo>() {
            @Override
            public final FriendInfo invoke() {
                Conversation current = SearchChatMessageAdapter.this.conversation;
                return current != null ? current.getFriendInfo() : null;
            }
        });
        // The user info is read from AppSharePre on the first isMySelf call and kept afterwards,
        // so a later profile change is not picked up.
        userInfoLazy = LazyKt.lazy(UserInfoProvider.INSTANCE);
    }

    private final FriendInfo getFriendInfo() {
        return (FriendInfo) friendInfoLazy.getValue();
    }

    private final UserInfo getUserInfo() {
        return (UserInfo) userInfoLazy.getValue();
    }

    /**
     * 成員緩存
     */
    private final GroupMember getSenderInfo(String chatId) {
        // Returns null when the cache is empty. HashMap.get also gives null for a sender id that
        // is not cached.
        return members.size() == 0 ? null : members.get(chatId);
    }

    /**
     * 设置群成员列表
     */
    public final void setMemberList(List<? extends GroupMember> memberList) {
        // Entries are keyed by user id, so a duplicate id keeps the last member. Repeated calls
        // add to the cache and never clear it.
        for (GroupMember member : memberList) {
            members.put(member.getUserId(), member);
        }
    }

    /**判断是否是自己发的消息*/
    private final boolean isMySelf(ChatMessage data) {
        return Intrinsics.areEqual(getUserInfo().getId(), data.getSender());
    }

    @Override
    protected boolean areContentsTheSame(ChatMessage oldItem, ChatMessage newItem) {
        // Content counts as the same when the message ids match. This includes the case where both
        // ids are null.
        return Intrinsics.areEqual(oldItem != null ? oldItem.getMessageId() : null, newItem != null ? newItem.getMessageId() : null);
    }

    @Override
    protected boolean areItemsTheSame(ChatMessage oldItem, ChatMessage newItem) {
        return Intrinsics.areEqual(oldItem, newItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        View view = holder.itemView;
        ChatMessage message = getData().get(position);

        // These start empty, so a sender that cannot be resolved loads an empty avatar and a blank
        // name.
        String avatar = "";
        String username = "";
        if (isMySelf(message)) {
            // 我的信息
            avatar = TextUtils.isEmpty(getUserInfo().getAvatar()) ? avatar : getUserInfo().getAvatar();
            username = getUserInfo().getName();
        } else {
            if (isSingleChat) {
                // 单聊，是个人信息
                FriendInfo friend = getFriendInfo();
                // A null friend or a null avatar both fall back to "".
                avatar = friend != null ? friend.getAvatar() : null;
                if (avatar == null) {
                    avatar = "";
                }

                FriendInfo friendForName = getFriendInfo();
                username = friendForName != null ? friendForName.getShowname() : null;
                if (username == null) {
                    username = "";
                }
            } else {
                // 群成员
                GroupMember memberInfo = getSenderInfo(message.getSender());
                String memberAvatar = memberInfo != null ? memberInfo.getAvatar() : null;
                if (memberAvatar == null) {
                    memberAvatar = "";
                }

                avatar = memberAvatar;
                // A non-empty name on the message wins over the cached member name. For example, a
                // message user name "Ann" is shown even if the member is cached as "Anna".
                if (!TextUtils.isEmpty(message.getUserName())) {
                    username = message.getUserName();
                } else if (memberInfo != null) {
                    String memberName = memberInfo.getName();
                    if (memberName != null) {
                        username = memberName;
                    }
                }
            }
        }

        RoundImageView avatarView = (RoundImageView) view.findViewById(R.id.ivAvatar);
        ImageViewExtensionKt.loadAvatar(avatarView, avatar);
        TextView titleTv = (TextView) view.findViewById(R.id.tvSectionTitle);
        titleTv.setText(username);
        TextView contentTv = (TextView) view.findViewById(R.id.tvSectionContent);
        contentTv.setText(message.getContent());
        TextView dateTv = (TextView) view.findViewById(R.id.tvSectionDate);
        // The message timestamp is formatted by the toMessageDate extension.
        dateTv.setText(LongExtensionKt.toMessageDate(message.getTimestamp()));
        View lineView = view.findViewById(R.id.line);
        // 最后一项不显示分割线
        lineView.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       return new ViewHolder(ViewExtensionKt.inflate(parent, R.layout.item_recycler_section_body));

    }

    public final class ViewHolder extends BaseRecyclerViewAdapter<ChatMessage, ViewHolder>.BaseViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
