/*
 * Binds a group chat's messages to a RecyclerView. Each ChatMessage becomes a send or receive row,
 * chosen by its type string and by whether its sender id equals the logged-in user's id.
 * onCreateViewHolder builds the holders, which wire their clicks once and later read the current
 * message from mDatas by layout position. onBindViewHolder sends each message to a per-type
 * presenter that fills the views. The rows share state: the members map supplies sender names and
 * avatars, mMultiDatas and the multi-select flag drive checkboxes and clicks, and one AudioUtil
 * with playingMessage plays voice clips. Resend, delete, favourite and menu actions go through the
 * host activity cast to ChatHost.
 */
package com.evnovik.im.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.lzy.okgo.OkGo;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.R;
import com.evnovik.im.activity.ChatActivity;
import com.evnovik.im.activity.ChatCollectionActivity;
import com.evnovik.im.activity.FileOpenActivity;
import com.evnovik.im.activity.ForwardLinkActivity;
import com.evnovik.im.activity.FriendInfoActivity;
import com.evnovik.im.activity.FriendVerifyActivity;
import com.evnovik.im.activity.GroupChatActivity;
import com.evnovik.im.activity.GroupMemberInfoActivity;
import com.evnovik.im.activity.PreviewActivity;
import com.evnovik.im.activity.SystemNoticeDetailActivity;
import com.evnovik.im.amap.AMapLocationActivity;
import com.evnovik.im.application.MyApplication;
import com.evnovik.im.common.aop.SingleClick;
import com.evnovik.im.common.listener.OnItemLongClickListener;
import com.evnovik.im.common.listener.OnSelectListener;
import com.evnovik.im.common.net.UpDownloadInterface;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.AttachmentManager;
import com.evnovik.im.common.utils.DateFormatHelper;
import com.evnovik.im.common.utils.DisplayUtils;
import com.evnovik.im.common.utils.Formatter;
import com.evnovik.im.common.utils.PictureHelper;
import com.evnovik.im.common.utils.StickyHeaderDecoration;
import com.evnovik.im.common.utils.StringUtils;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.common.utils.Utils;
import com.evnovik.im.common.utils.VoipUtils;
import com.evnovik.im.common.widget.FileThumbnailView;
import com.evnovik.im.common.widget.ImageLogoView;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.common.widget.ThumbnailView;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.GroupMember;
import com.evnovik.im.core.database.dao.MessageDao;
import com.evnovik.im.core.model.AddFriendBean;
import com.evnovik.im.core.model.AddFriendType;
import com.evnovik.im.core.model.ArticleMessageModel;
import com.evnovik.im.core.model.ChatPlace;
import com.evnovik.im.core.model.ContactCardModel;
import com.evnovik.im.core.model.MessageType;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.core.utils.DeleteUtils;
import com.evnovik.im.helper.ChatHelper;
import com.evnovik.im.helper.CustomUrlSpan;
import com.evnovik.im.helper.ImageLoadHelper;
import com.evnovik.im.helper.Router;
import com.evnovik.im.helper.UpDownloadHelper;
import com.evnovik.im.jobs.DownloadFileJob;
import com.evnovik.im.utils.AudioUtil;
import com.evnovik.im.utils.InterceptLinkUtil;
import com.evnovik.im.views.SelectableTextHelper;
import com.evnovik.im.views.WaveView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.litepal.crud.DataSupport;

public class GroupChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderDecoration.StickyHeaderAdapter<GroupChatAdapter.LastSeenViewHolder> {
    /**
     * Used only by the error-level log in receiveVideoPresenter, which fires on every bind of a
     * received video row.
     */
    private final static String TAG = "receiveVideoPresenter";
    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. Only their distinctness matters, and they are all distinct. Any message
     * type outside the known set maps to Integer.MAX_VALUE, which both switches send to their
     * default branch and the unknown-row holder.
     */
    private final int CHAT_SEND_TXT = 0x00000001;

    private final int CHAT_SEND_IMAGE = 0x00000002;

    private final int CHAT_SEND_VOICE = 0x00000003;

    private final int CHAT_SEND_VIDEO = 0x00000004;

    private final int CHAT_SEND_FILE = 0x00000005;

    private final int CHAT_SEND_CARD = 0x00000006;

    private final int CHAT_RECEIVE_TXT = 0x00000007;

    private final int CHAT_RECEIVE_IMAGE = 0x00000008;

    private final int CHAT_RECEIVE_VOICE = 0x00000009;

    private final int CHAT_RECEIVE_VIDEO = 0x0000000a;

    private final int CHAT_RECEIVE_FILE = 0x0000000b;

    private final int CHAT_SEND_SYSTEM = 0x0000000d;

    private final int CHAT_SEND_ARTICLE = 0x0000000c;

    private final int CHAT_RECEIVE_SYSTEM = 0x0000000e;

    private final int CHAT_SEND_LOCATION = 0x0000000f;

    private final int CHAT_RECEIVE_LOCATION = 0x00000010;

    private final int CHAT_RECEIVE_CARD = 0x00000011;

    private final int CHAT_RECEIVE_ARTICLE = 0x00000012;

    private final int CHAT_SEND_COLLECTION = 0x0000001b;

    private final int CHAT_RECEIVE_COLLECTION = 0x0000001c;

    /**
     * Rows in display order; position 0 is the only row that gets extra bottom padding. setData
     * replaces this reference with the caller's own list, and getData hands the live list out, so
     * the adapter and its callers can share one list object.
     */
    private List<ChatMessage> mDatas = new ArrayList<>();

    /**
     * Group members keyed by user id, filled only by setMemberList. While it is empty every sender
     * resolves to null, and rows show the generic member label with no avatar change.
     */
    private Map<String, GroupMember> members = new HashMap<>();

    /**
     * Receives taps on a row's background rather than its bubble. Holders call it without a null
     * check, so it must be set before rows can be tapped.
     */
    private OnChildClickListener onChildClickListener;

    private Activity mContext;

    /**
     * Public and possibly null. Every long-press handler checks it before calling and returns true
     * either way, so the press is always consumed and no click follows.
     */
    public OnItemLongClickListener onItemLongClickListener = null;

    /**
     * The single player for all voice rows, created in initAudio from the constructor. Only one
     * clip plays at a time, and its callbacks refresh whichever message playingMessage points to.
     */
    private AudioUtil audioUtil;

    /**
     * The last message whose playback was started from audio state 3 in playAudio. The completion
     * and stop listeners reset it to state 3 and refresh its row. It is never set back to null, so
     * it may point at a message that has since left the list.
     */
    private ChatMessage playingMessage = null;

    /**
     * The read flag the current clip had before playAudio marked it read. False means a clip from
     * another sender that was unread, and that makes the completion listener chain on to the next
     * clip. Own clips always reset it to true.
     */
    private boolean isReadAudio = true;

    /**
     * Messages picked in multi-select mode. Membership uses contains and remove, so it follows
     * ChatMessage.equals. putMultiWhenNewsCome may replace the whole list with a filtered copy, so
     * outside code should not hold on to the old reference.
     */
    private List<ChatMessage> mMultiDatas = new ArrayList<>();
    /**
     * Whether rows show selection checkboxes and MultiSelectClickListener toggles picks instead of
     * running actions; changed only by setMultiSelectOff.
     */
    private boolean isOpenMultiSelect = false;

    /**
     * Open text-selection helpers keyed by the message's back id. It holds at most one entry,
     * because clearSelectCopyView dismisses and clears all others before it adds a new one.
     */
    private HashMap<String, SelectableTextHelper> selectMap;
    /**
     * Count of file messages among the current picks. It is recomputed from mMultiDatas at the
     * start of every putMultiData call, so a stale value never carries over, and it is capped at
     * nine.
     */
    private int selectFileMessage;
    /**
     * The logged-in user's profile, read once in the constructor. Its id decides send versus
     * receive layouts and auto-advance in playAudio, and it hides the add button on the user's own
     * card.
     */
    private UserInfo userInfo;
    /**
     * Turns message text into link-marked text for both text row types; sent rows pass true and
     * received rows pass false.
     */
    private InterceptLinkUtil interceptLinkUtil;

    /**
     * The context must implement ChatHost, because getActivity casts it on every host call. The
     * audio listeners are installed here, so changes in playback state reach the rows from the
     * first bind on.
     */
    public GroupChatAdapter(Activity context) {
        super();
        this.mContext = context;
        userInfo = AppSharePre.getPersonalInfo();
        selectMap = new HashMap<>();
        selectFileMessage = 0;
        interceptLinkUtil = new InterceptLinkUtil(context);
        initAudio();
    }

    /**
     * Fills a received collection row: measureInfo as the title, content as the body, the sender's
     * name and avatar from the member, and the date line with the matching checkbox margin.
     */
    private void chatReceiveCollectionPresenter(final ChatCollectionReceiveHolder holder, ChatMessage chatMessage, GroupMember groupMember) {
        holder.tvTitle.setText(chatMessage.getMeasureInfo());
        holder.tvContent.setText(chatMessage.getContent());
        commonUserPresenter(holder.headName, holder.ivChatAvatar, groupMember);
        // Every presenter pairs date visibility with hasDateView, so the selection checkbox gets a
        // 10dp top margin only when a date line sits above it. That keeps the box lined up with
        // the bubble either way.
        if (chatMessage.isDisplayTime()) {
            holder.dateTv.setVisibility(View.VISIBLE);
            holder.dateTv.setText(chatMessage.getDescrpiton());
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.cvSelect.setLayoutParams(hasDateView(false));
            holder.dateTv.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a sent collection row with title, body, send indicators and date line.
     */
    private void chatSendCollectionPresenter(final ChatCollectionSendHolder holder, ChatMessage chatMessage) {
        holder.tvTitle.setText(chatMessage.getMeasureInfo());
        holder.tvContent.setText(chatMessage.getContent());
        // Both indicators are hidden first because holders are recycled and may still show a
        // previous message's state. Send state 0 or -1 then shows the spinner and 2 shows the
        // retry icon; state 1 or any other value leaves both hidden.
        holder.ivError.setVisibility(View.GONE);
        holder.loadPb.setVisibility(View.GONE);
        if (chatMessage.getSendState() == 0 || chatMessage.getSendState() == -1) {
            holder.loadPb.setVisibility(View.VISIBLE);
        } else if (chatMessage.getSendState() == 2) {
            holder.ivError.setVisibility(View.VISIBLE);
        }
        if (chatMessage.isDisplayTime()) {
            holder.dateTv.setVisibility(View.VISIBLE);
            holder.dateTv.setText(chatMessage.getDescrpiton());
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.cvSelect.setLayoutParams(hasDateView(false));
            holder.dateTv.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a sent video row. State 0 shows only the thumbnail's own progress, 1 shows the play
     * icon, and 2 shows both the retry icon and the play icon. Any other state leaves both icons
     * hidden, because they are reset before the switch.
     */
    private void chatSendVideoPresenter(final ChatVideoSendHolder holder, ChatMessage chatMessage) {
        if (chatMessage.isDisplayTime()) {
            holder.dateTv.setVisibility(View.VISIBLE);
            holder.dateTv.setText(chatMessage.getDescrpiton());
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.dateTv.setVisibility(View.GONE);
            holder.cvSelect.setLayoutParams(hasDateView(false));
        }
        boolean isLoading = false;
        holder.errorIcon.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
        switch (chatMessage.getSendState()) {
            case 0:
                isLoading = true;
                break;
            case 1:
                holder.playIcon.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.errorIcon.setVisibility(View.VISIBLE);
                holder.playIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        holder.thumbnail.loadThumbnail(chatMessage);
        // isLoading stays false for every state but 0, so a sent or failed video never shows the
        // thumbnail progress, even if a recycled holder did before.
        holder.thumbnail.setProgressVisible(isLoading);

    }

    /**
     * Shows the checkbox only in multi-select mode and never for card messages, which matches
     * putMultiData refusing cards. The checked state is recomputed from mMultiDatas on each bind,
     * because a recycled checkbox keeps its old state. A click passes the message to putMultiData,
     * which toggles the pick and refreshes the row, so the box is redrawn from the selection list.
     */
    private void initSelectView(CheckBox cvSelect, final ChatMessage chatMessage) {
        if (isOpenMultiSelect) {
            if (chatMessage.getType().equals(MessageType.CARD.type)) {
                cvSelect.setVisibility(View.GONE);
                return;
            }
            cvSelect.setVisibility(View.VISIBLE);
            if (mMultiDatas.contains(chatMessage)) {
                cvSelect.setChecked(true);
            } else {
                cvSelect.setChecked(false);
            }
            cvSelect.setOnClickListener(v -> {
                putMultiData(chatMessage);
            });
        } else {
            cvSelect.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null past the end of the list; LastSeenHeader turns that null into an empty string
     * before it compares ids.
     */
    private String getCurrentMessageId(int pos) {
        if (getItem(pos) == null) {
            return null;
        }
        return getItem(pos).getMessageId();
    }

    /**
     * If this message has no open helper yet, dismisses every other popup and records this one, so
     * a long press on a second message closes the first. A repeat long press on the same message
     * leaves the map as it is.
     */
    private void clearSelectCopyView(ChatMessage message, SelectableTextHelper selectTextHelper) {
        if (!selectMap.containsKey(message.getBackId())) {
            clearSelectAll();
            selectMap.put(message.getBackId(), selectTextHelper);
        }
    }

    /**
     * Fills a sent contact-card row from the JSON in content, which Gson parses into
     * ContactCardModel; an empty content leaves name, number and avatar as the recycled views had
     * them.
     */
    private void sendCardPresenter(final ChatCardSendHolder holder, ChatMessage chatMessage) {
        if (chatMessage.isDisplayTime()) {
            holder.dateText.setText(chatMessage.getDescrpiton());
            holder.dateText.setVisibility(View.VISIBLE);
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.dateText.setVisibility(View.GONE);
            holder.cvSelect.setLayoutParams(hasDateView(false));
        }
        holder.errorIcon.setVisibility(View.GONE);
        holder.loadProgress.setVisibility(View.GONE);
        holder.addText.setVisibility(View.GONE);
        holder.sendText.setVisibility(View.GONE);
        // Send state 0 shows the spinner and 2 shows the retry icon; every other value keeps both
        // hidden, because they were reset just above.
        int sendState = chatMessage.getSendState();
        if (sendState != 0) {
            if (sendState == 2) {
                holder.errorIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.loadProgress.setVisibility(View.VISIBLE);
        }
        String content = chatMessage.getContent();
        if (!TextUtils.isEmpty(content)) {
            ContactCardModel contactCardModel = new com.google.gson.Gson().fromJson(content, ContactCardModel.class);
            holder.nameText.setText(contactCardModel.getName());
            String uid = contactCardModel.getUid();
            // A card with a uid shows it after an ID prefix, otherwise the mobile number. For
            // example, uid 1001 displays as ID：1001, while a card with no uid shows its phone
            // field.
            if (TextUtils.isEmpty(uid)) {
                holder.mobileText.setText(contactCardModel.getMobile());
            } else {
                holder.mobileText.setText("ID：" + uid);
            }
            PictureHelper.INSTANCE.loadImageAvatar(contactCardModel.getAvatar(), holder.avatarView);
            // Friends get the send button, which opens a chat. Non-friends get the add button
            // unless the card's friend id is the viewer's own id, so a user's own card shows
            // neither button.
            boolean isFriend = contactCardModel.isFriend();
            if (isFriend) {
                holder.sendText.setVisibility(View.VISIBLE);
            } else {
                String friendId = contactCardModel.getFriendId();
                if (!friendId.equals(userInfo.getId())) {
                    holder.addText.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Article and link messages keep their payload as JSON in measureInfo, parsed into
     * ArticleMessageModel. Parse errors are caught and printed instead of failing the bind, and a
     * cover image is loaded only when the model has one.
     */
    private void sendArticlePresenter(final ChatArticleSendHolder holder, ChatMessage chatMessage) {
        String measureInfo = chatMessage.getMeasureInfo();

        if (chatMessage.isDisplayTime()) {
            holder.tvChatDate.setText(chatMessage.getDescrpiton());
            holder.tvChatDate.setVisibility(View.VISIBLE);
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.tvChatDate.setVisibility(View.GONE);
            holder.cvSelect.setLayoutParams(hasDateView(false));
        }
        try {
            if (!measureInfo.isEmpty()) {
                ArticleMessageModel articleMessageModel = new com.google.gson.Gson().fromJson(measureInfo, ArticleMessageModel.class);
                if (!TextUtils.isEmpty(articleMessageModel.getCoverImg())) {
                    PictureHelper.INSTANCE.loadImagePic(articleMessageModel.getCoverImg(), holder.ivCoverImg, R.mipmap.ic_avatar);
                }
                holder.tvContent.setText(articleMessageModel.getTitle());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same article parsing as sendArticlePresenter, plus the sender's name and avatar drawn
     * through commonUserPresenter before the payload is read.
     */
    private void receiveArticlePresenter(final ChatArticleReceivedHolder holder, ChatMessage chatMessage, GroupMember groupMember) {

        if (chatMessage.isDisplayTime()) {
            holder.tvChatDate.setText(chatMessage.getDescrpiton());
            holder.tvChatDate.setVisibility(View.VISIBLE);
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.tvChatDate.setVisibility(View.GONE);
            holder.cvSelect.setLayoutParams(hasDateView(false));
        }
        commonUserPresenter(holder.tvChatUserName, holder.logoView, groupMember);
        String measureInfo = chatMessage.getMeasureInfo();
        try {
            if (!measureInfo.isEmpty()) {
                ArticleMessageModel articleMessageModel = new com.google.gson.Gson().fromJson(measureInfo, ArticleMessageModel.class);
                if (!TextUtils.isEmpty(articleMessageModel.getCoverImg())) {
                    PictureHelper.INSTANCE.loadImagePic(articleMessageModel.getCoverImg(), holder.ivCoverImg, R.mipmap.ic_avatar);
                }
                holder.tvContent.setText(articleMessageModel.getTitle());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the place text, map image and send indicators for a sent location.
     */
    private void sendLocationPresenter(final ChatLocationSendHolder holder, ChatMessage chatMessage) {
        if (chatMessage.isDisplayTime()) {
            holder.tvChatLocationDate.setVisibility(View.VISIBLE);
            holder.tvChatLocationDate.setText(chatMessage.getDescrpiton());
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.tvChatLocationDate.setVisibility(View.GONE);
            holder.cvSelect.setLayoutParams(hasDateView(false));
        }
        // locationInfo is JSON that fastjson parses into ChatPlace; the name and address text is
        // set only when parsing returns an object.
        ChatPlace location = JSON.parseObject(chatMessage.getLocationInfo(), ChatPlace.class);
        if (location != null) {
            String name = location.getName() == null ? "" : location.getName();
            String address = location.getAddress() == null ? "" : location.getAddress();
            // Name and address are joined with no separator and null parts count as empty, so name
            // "Cafe" with a null address shows "Cafe", and name "A" with address "B" shows "AB".
            String place = name + address;
            holder.tvChatLocation.setText(place);
        }
        String img_path = chatMessage.getLocal_path();
        String fileUrl;
        // A local snapshot is preferred when its path is set and the file still exists on disk;
        // otherwise the image URL stored in the location is loaded.
        if (TextUtils.isEmpty(img_path) || !new File(img_path).exists()) {
            fileUrl = location.getLocationImg();
        } else {
            fileUrl = img_path;
        }
        holder.ivChatLocationFailed.setVisibility(View.GONE);
        holder.pbChatLocationBar.setVisibility(View.GONE);
        PictureHelper.INSTANCE.loadImageFromPath(fileUrl, holder.ivChatLocation, 0, false);

        // State 0 shows the spinner and 2 the retry icon. State 1 and any other value keep both
        // hidden, as they were reset just above.
        switch (chatMessage.getSendState()) {
            case 0:
                holder.pbChatLocationBar.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.ivChatLocationFailed.setVisibility(View.GONE);
                holder.pbChatLocationBar.setVisibility(View.GONE);
                break;
            case 2:
                holder.pbChatLocationBar.setVisibility(View.GONE);
                holder.ivChatLocationFailed.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Received location row. Encrypted messages load the map image through
     * ImageLoadHelper.loadLocationGroupCrypto, which gets both the message and the parsed place;
     * plain ones load the stored image URL. When locationInfo parses to null, neither the text nor
     * the image is set.
     */
    private void receiveLocationPresenter(final ChatLocationReceiveHolder holder, ChatMessage chatMessage, GroupMember groupMember) {
        if (chatMessage.isDisplayTime()) {
            holder.tvChatLocationDate.setVisibility(View.VISIBLE);
            holder.tvChatLocationDate.setText(chatMessage.getDescrpiton());
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.tvChatLocationDate.setVisibility(View.GONE);
            holder.cvSelect.setLayoutParams(hasDateView(false));
        }
        commonUserPresenter(holder.tvChatUserName, holder.logoView, groupMember);
        String locationInfo = chatMessage.getLocationInfo();
        ChatPlace location = JSON.parseObject(locationInfo, ChatPlace.class);
        if (location != null) {
            String name = location.getName() == null ? "" : location.getName();
            String address = location.getAddress() == null ? "" : location.getAddress();
            String place = name + address;
            holder.tvChatLocation.setText(place);
            if (chatMessage.isCrypto()) {
                ImageLoadHelper.INSTANCE.loadLocationGroupCrypto(chatMessage, location, holder.ivChatLocation);
            } else {
                PictureHelper.INSTANCE.loadImageFromPath(location.getLocationImg(), holder.ivChatLocation, 0, false);
            }
        }
    }


    /**
     * Follows the card rules of sendCardPresenter, plus the sender's name and avatar. Both action
     * buttons are hidden first so a recycled row does not keep an old one. A null card avatar
     * becomes an empty string before loading, and JSON errors are caught and printed.
     */
    private void receiveCardPresenter(final ChatCardReceiveHolder holder, ChatMessage chatMessage, GroupMember groupMember) {
        if (chatMessage.isDisplayTime()) {
            holder.dateTv.setText(chatMessage.getDescrpiton());
            holder.dateTv.setVisibility(View.VISIBLE);
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.dateTv.setVisibility(View.GONE);
            holder.cvSelect.setLayoutParams(hasDateView(false));
        }
        String content = chatMessage.getContent();
        holder.tvItemAdd.setVisibility(View.GONE);
        holder.tvItemSend.setVisibility(View.GONE);
        commonUserPresenter(holder.tvChatUserName, holder.logoAvatarView, groupMember);
        if (!TextUtils.isEmpty(content)) {
            try {
                ContactCardModel contactCardModel = new com.google.gson.Gson().fromJson(content, ContactCardModel.class);
                String avatar = contactCardModel.getAvatar();
                if (avatar == null) {
                    avatar = "";
                }
                PictureHelper.INSTANCE.loadImageAvatar(avatar, holder.ivCardAvatar);
                holder.tvItemName.setText(contactCardModel.getName());
                String uid = contactCardModel.getUid();
                if (TextUtils.isEmpty(uid)) {
                    holder.tvItemMobile.setText(contactCardModel.getMobile());
                } else {
                    holder.tvItemMobile.setText("ID：" + uid);
                }

                boolean isFriend = contactCardModel.isFriend();
                if (isFriend) {
                    holder.tvItemSend.setVisibility(View.VISIBLE);
                } else {
                    String friendId = contactCardModel.getFriendId();
                    if (!friendId.equals(userInfo.getId())) {
                        holder.tvItemAdd.setVisibility(View.VISIBLE);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only position 0 gets a 10dp bottom padding, and every other row is reset to zero. The reset
     * is needed because padding stays on a view when it is recycled to another position.
     */
    private void setBottomPadding(View view, int position) {
        if (position == 0) {
            view.setPadding(0, 0, 0, DisplayUtils.dp2px(view.getContext(), 10));
        } else {
            view.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * A null member, as when setMemberList has not run or the sender is not in it, shows the
     * group_member string and leaves the avatar view untouched. Otherwise the name comes from
     * Formatter.formatShowName on the user id and show name, and the avatar view also gets the
     * member's admin type.
     */
    private void commonUserPresenter(TextView userName, ImageLogoView imageAvatar, GroupMember groupMember) {
        if (groupMember == null) {
            userName.setText(mContext.getString(R.string.group_member));
        } else {
            String showName = Formatter.INSTANCE.formatShowName(groupMember.getUserId(), groupMember.getShowName());
            userName.setText(showName);
            PictureHelper.INSTANCE.loadImageAvatar(groupMember.getAvatar(), imageAvatar.getImageAvatar());
            imageAvatar.setAdminType(groupMember.getAdminType());
        }
    }

    /**
     * Received file row. The size string is parsed as a long and formatted by
     * Formatter.formatFileSize, and an empty size leaves the old text. The type icon is picked
     * from the file name by AttachmentManager, and only when a name exists.
     */
    private void onFileReceivePresenter(ChatFileReceiveHolder holder, int position, ChatMessage message, GroupMember member) {
        if (message.isDisplayTime()) {
            holder.dateText.setText(message.getDescrpiton());
            holder.dateText.setVisibility(View.VISIBLE);
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.dateText.setVisibility(View.GONE);
            holder.cvSelect.setLayoutParams(hasDateView(false));
        }

        commonUserPresenter(holder.userNameText, holder.logoView, member);
        holder.fileNameText.setText(message.getFileName());
        if (!TextUtils.isEmpty(message.getFileSize())) {
            String fileSize = Formatter.INSTANCE.formatFileSize(Long.valueOf(message.getFileSize()));
            holder.fileSizeText.setText(fileSize);
        }
        if (message.getFileName() != null) {
            int fileTypeResource = AttachmentManager.INSTANCE.getFileTypeResource(message.getFileName());
            holder.fileTypeIcon.setImageResource(fileTypeResource);
        }
    }

    /**
     * Used for system, withdraw and delete notices alike. Delete notices never show the date,
     * because that check runs after the isDisplayTime branch and overrides it.
     */
    private void onSystemPresenter(ChatSystemHolder holder, ChatMessage message) {
        if (message.isDisplayTime()) {
            holder.dateText.setText(message.getDescrpiton());
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }
        holder.noticeText.setText(message.getContent());
        if (MessageType.DELETE.type.equals(message.getType())) {
            holder.dateText.setVisibility(View.GONE);
        }
    }

    /**
     * Rows for unrecognised message types show only the date line and the sender.
     */
    private void onUnKnowPresenter(ChatUnknownHolder holder, ChatMessage message, GroupMember member) {
        if (message.isDisplayTime()) {
            holder.dateText.setText(message.getDescrpiton());
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }
        commonUserPresenter(holder.userNameText, holder.logoView, member);
    }

    /**
     * Installs the two player callbacks that keep playingMessage's row in step with what the
     * player is doing.
     */
    private void initAudio() {
        audioUtil = new AudioUtil(mContext);
        audioUtil.setOnCompletionListener(player -> {
            // The message may have left the list while it played; index -1 skips the refresh, but
            // auto-advance below still runs.
            int position = getData().indexOf(playingMessage);
            if (position != -1) {
                playingMessage.setAudioState(3);
                notifyMessage(playingMessage, position);
            }
            // Auto-advance runs only when the finished clip was unread before it started. For
            // example, tapping an unread voice note plays it and then whatever
            // ChatHelper.getNextAudio returns from the list, while replaying a clip already read
            // stops after it.
            if (!isReadAudio) {
                ChatMessage message = ChatHelper.INSTANCE.getNextAudio(userInfo, playingMessage, getData());
                if (message != null) {
                    playAudio(message);
                }
            }

        });

        // When the player reports a stop, the current message is reset to state 3 and its row is
        // refreshed; notifyMessage ignores index -1.
        audioUtil.setOnStopListener(mediaPlayer -> {
            if (playingMessage != null) {
                playingMessage.setAudioState(3);
                int index = mDatas.indexOf(playingMessage);
                notifyMessage(playingMessage, index);
            }
        });

    }

    /**
     * Passes the message as payload to notifyItemChanged and skips -1, the indexOf result for a
     * message that is no longer in the list.
     */
    private void notifyMessage(ChatMessage chatMessage, int position) {
        if (position != -1) {
            notifyItemChanged(position, chatMessage);
        }
    }

    private ChatHost getActivity() {
        // the adapter is built with its chat screen: a GroupChatActivity, or a ChatActivity for ChatAdapter
        return (ChatHost) mContext;
    }

    /**
     * Builds fresh wrap-content params on each call, with a 10dp left margin always and a 10dp top
     * margin only when a date line is shown, both converted from dp through DisplayUtils.dp.
     */
    private LinearLayout.LayoutParams hasDateView(boolean hasDate) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (hasDate) {
            params.setMargins(DisplayUtils.dp(mContext, 10.0F), DisplayUtils.dp(mContext, 10.0F), 0, 0);
        } else {
            params.setMargins(DisplayUtils.dp(mContext, 10.0F), 0, 0, 0);
        }
        return params;
    }

    /**
     * Looks up the first stored message that shares the row's back id.
     */
    private void interruptSending(int position) {
        ChatMessage item = getItem(position);
        ChatMessage firstMessage = MessageDao.INSTANCE.getFirstMessage(item.getBackId());
        // only messages that were never sent are dropped; the transfer tagged with the back id is cancelled too
        if (firstMessage != null && firstMessage.getSourceId() == null) {
            DeleteUtils.deleteMessage(firstMessage);
            removeItem(position);
            OkGo.getInstance().cancelTag((Object) firstMessage.getBackId());
        }
    }

    /**
     * Stops a playing clip, resets it to state 3 and refreshes its row, then unregisters the
     * sensor. The sensor is unregistered even when nothing is playing.
     */
    public void stopSensor() {
        if (audioUtil != null) {
            if (playingMessage != null) {
                playingMessage.setAudioState(3);
                audioUtil.stopPlay();
                int position = mDatas.indexOf(playingMessage);
                if (position != -1) {
                    notifyMessage(playingMessage, position);
                }
            }
            audioUtil.unregisterSensor();
        }
    }

    /**
     * Toggles playback of a voice message, downloading it first when needed.
     */
    private void playAudio(ChatMessage message) {
        // While VoipUtils reports a call, tapping a clip has no effect.
        if (VoipUtils.INSTANCE.isCalling()) {
            return;
        }
        // A download is needed when there is no local path, or when the message is not in send
        // state 1 and someone else sent it. For example, a received clip in state 0 with a path
        // still goes to downloadAudio, while the user's own clip with a path never does.
        boolean hasFile = TextUtils.isEmpty(message.getLocal_path()) || ((message.getSendState() != 1) && !message.getSender().equals(AppSharePre.getId()));

        if (hasFile) {
            downloadAudio(message);
            return;
        }
        String path = message.getLocal_path();
        File file = new File(path);
        // The path is recorded but the file is gone: encrypted clips only show the
        // file_does_not_exist toast, while plain ones are fetched again.
        if (!file.exists()) {
            if (message.isCrypto()) {
                ToastUtils.getInstance().shortToast(MyApplication.getInstance().getString(R.string.file_does_not_exist));
            } else {
                downloadAudio(message);
            }
            return;
        }

        // Reset to true so the user's own clips never auto-advance. For others' clips the old read
        // flag is kept, then the message is marked read and saved through replaceSave.
        isReadAudio = true;
        if (!this.userInfo.getId().equals(message.getSender())) {
            isReadAudio = message.isRead();
            message.setRead(true);
            message.replaceSave();
        }
        int audioState = message.getAudioState();
        int position = mDatas.indexOf(message);
        try {
            // The audio state machine: 3 starts playback and becomes 1; 1 or 4 stops and becomes
            // 3; 2 resumes with restart and becomes 4. onBindViewHolder maps the same values to
            // the play button and wave animation. Only the start case sets playingMessage, and
            // errors from the player are printed rather than thrown.
            switch (audioState) {
                case 1:
                case 4:
                    message.setAudioState(3);
                    audioUtil.stopPlay();
                    notifyMessage(message, position);
                    break;
                case 3:
                    message.setAudioState(1);
                    audioUtil.startPlay(path);
                    playingMessage = message;
                    notifyMessage(message, position);
                    break;
                case 2:
                    message.setAudioState(4);
                    audioUtil.restart();
                    notifyMessage(message, position);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send state 3 marks a download already running, so a second tap is ignored.
     */
    private void downloadAudio(ChatMessage message) {

        boolean isDOWNLOADING = message.getSendState() == 3;
        if (isDOWNLOADING) {
            return;
        }
        // The download goes ahead for a sent plain message, a failed one, or one in state 0. An
        // encrypted message in state 1 falls through to the cannot_download toast. For example,
        // plain state 1 downloads and encrypted state 1 does not.
        if ((message.getSendState() == 1 && !message.isCrypto())
                || message.getSendState() == 2
                || message.getSendState() == 0
                || (message.isCrypto() && message.getSendState() == 2)) {
            UpDownloadHelper.INSTANCE.downloadFile(message, new UpDownloadInterface.OnDownloadCallback() {
                @Override
                public void onFailure(String s) {
                    // On failure the message is set to state 2 and saved, which lets a later tap
                    // try again.
                    message.setSendState(2);
                    message.replaceSave();
                }

                @Override
                public void onSuccess(File file) {
                    // On success the path is recorded, the state set to 1 and the message marked
                    // read and saved, then playAudio runs again. With state 1 and a path, the
                    // second call passes the download check and plays if the file exists.
                    if (file != null) {
                        message.setLocal_path(file.getAbsolutePath());
                        message.setSendState(1);
                        message.setRead(true);
                        message.replaceSave();
                        playAudio(message);
                    }
                }

                @Override
                public void onProgress(com.lzy.okgo.model.Progress progress) {

                }
            }, false);
        } else {
            ToastUtils.getInstance().shortToast(mContext.getString(R.string.cannot_download));
        }
    }

    /**
     * Used only by LastSeenHeader.getHeader, because onCreateHeaderViewHolder returns null.
     */
    private LastSeenViewHolder onCreateLastSeenViewHolder(ViewGroup parent) {
        return new LastSeenViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.conversation_item_last_seen, parent, false));
    }

    /**
     * Holder for the conversation_item_last_seen marker row; it keeps no view references.
     */
    static class LastSeenViewHolder extends RecyclerView.ViewHolder {

        LastSeenViewHolder(@NonNull View itemView) {
            super(itemView);
            final TextView label = itemView.findViewById(R.id.textView);
        }

    }

    /**
     * Received text row. All listeners are set once here and read the current message through
     * getLayoutPosition, so they keep working after the holder is recycled to another message.
     */
    class ChatTextReceiveHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView contentText;
        private ImageLogoView logoView;
        private TextView nameText;
        private CheckBox cvSelect;
        private LinearLayout contentLayout;
        private LinearLayout rootLayout;
        private SelectableTextHelper selectHelper;

        ChatTextReceiveHolder(View view) {
            super(view);
            dateText = Utils.findViewsById(view, R.id.tvChatDate);
            contentText = Utils.findViewsById(view, com.rendara.bluebean.R.id.tvContent);
            logoView = Utils.findViewsById(view, R.id.logoView);
            nameText = Utils.findViewsById(view, R.id.item_chat_txt_left_name);
            cvSelect = Utils.findViewsById(view, R.id.cvSelect);
            contentLayout = Utils.findViewsById(view, R.id.item_chat_ll_content);
            rootLayout = Utils.findViewsById(view, R.id.itemRootView);
            // A tap while a selection popup is open only closes the popup; otherwise the
            // root-click listener gets the message.
            rootLayout.setOnClickListener(v -> {
                if (selectMap.size() > 0) {
                    clearSelectAll();
                } else {
                    onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition()));
                }
            });
            // Long-press on the bubble first closes any other popup. A message whose id fails
            // StringUtils.isValidLong consumes the press without a popup; others open the select
            // view at 0,0 with the point from getActivity().getPoint().
            contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ChatMessage chatMessage = mDatas.get(getLayoutPosition());
                    clearSelectCopyView(chatMessage, selectHelper);
                    if (!StringUtils.isValidLong(chatMessage.getMessageId())) {
                        return true;
                    }
                    // Sets the CustomUrlSpan long-click flag before showing the popup;
                    // clearSelectAll sets it back to false.
                    CustomUrlSpan.Companion.setLongClick(true);
                    selectHelper.showSelectView(0, 0, chatMessage, getActivity().getPoint());
                    return true;
                }
            });
            // Wraps contentText so its text can be selected, with 20dp handles in the select_color
            // and textBlue colours.
            selectHelper = new SelectableTextHelper.Builder(contentText)
                    .setSelectedColor(mContext.getResources().getColor(R.color.select_color))
                    .setCursorHandleSizeInDp(20)
                    .setCursorHandleColor(mContext.getResources().getColor(R.color.textBlue))
                    .build();

            selectHelper.setSelectListener(new OnSelectListener() {

                @Override
                public void onTextLongClick(int start, int end) {

                    // Long-press on the text does nothing in multi-select mode; otherwise it
                    // behaves like the bubble long-press.
                    if (isOpenMultiSelect()) {

                    } else {
                        ChatMessage chatMessage = mDatas.get(getLayoutPosition());
                        clearSelectCopyView(chatMessage, selectHelper);
                        if (!StringUtils.isValidLong(chatMessage.getMessageId())) {
                            return;
                        }
                        CustomUrlSpan.Companion.setLongClick(true);
                        selectHelper.showSelectView(0, 0, chatMessage, getActivity().getPoint());
                    }
                }

                @Override
                public void onTextSelected(CharSequence content) {
                }

                @Override
                public void onClick() {
                    // A plain tap on the text toggles the pick only in multi-select mode.
                    if (isOpenMultiSelect()) {
                        putMultiData(mDatas.get(getLayoutPosition()));
                    }
                }

                @Override
                public void onForwardClick(String text) {
                    // Closes the popup, writes the chosen text into the content of the list's own
                    // message object and opens ForwardLinkActivity with it. The change is not
                    // saved to storage here.
                    clearSelectAll();
                    ChatMessage message = mDatas.get(getLayoutPosition());
                    message.setContent(text);
                    ForwardLinkActivity.Companion.start(mContext, message);
                }

                @Override
                public void onFavoriteClick() {
                    // The whole message is sent to the host for favouriting before the popup is
                    // closed.
                    getActivity().addFavorite(mDatas.get(getLayoutPosition()));
                    clearSelectAll();
                }

                @Override
                public void onDeleteClick() {
                    // Deletion is left to the host's dialog, which gets both the position and the
                    // message.
                    ChatHost activity = getActivity();
                    ChatMessage msg = mDatas.get(getLayoutPosition());
                    activity.showDeleteDialog(getLayoutPosition(), msg);
                }

                @Override
                public void onRecallClick() {
                    ChatMessage chatMessage = mDatas.get(getLayoutPosition());
                    // Recalling is left to the host, which sends the withdraw message.
                    getActivity().sendWithdrawMessage(chatMessage);
                }

                // Closes the popup and turns multi-select on. setMultiSelectOff(true) clears
                // earlier picks and asks the host to show its menu.
                @Override
                public void onMultiSelect() {
                    clearSelectAll();
                    setMultiSelectOff(true);
                }
            });

            // An avatar tap opens the sender's profile through startInfo. In multi-select mode the
            // tag set below makes the wrapper toggle this message instead.
            logoView.setOnClickListener(new MultiSelectClickListener(v -> startInfo(getAdapterPosition())) {
                @Override
                public void onClick(View v) {
                    // The tag must be set before super.onClick, which reads it back in
                    // multi-select mode; every wrapper in this file follows the same order.
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });

        }
    }

    /**
     * Received image row. Tapping the thumbnail opens the preview; a long press goes to the shared
     * long-click listener with the thumbnail as the anchor view.
     */
    class ChatImageReceiveHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private ImageLogoView logoView;
        private ThumbnailView thumbnail;
        private TextView nameText;
        private CheckBox cvSelect;

        ChatImageReceiveHolder(View view) {
            super(view);
            dateText = Utils.findViewsById(view, R.id.tvChatDate);
            logoView = Utils.findViewsById(view, R.id.logoView);
            thumbnail = Utils.findViewsById(view, R.id.thumbnailView);
            nameText = Utils.findViewsById(view, R.id.item_chat_txt_left_name);
            cvSelect = Utils.findViewsById(view, R.id.cvSelect);
            view.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));
            thumbnail.setOnClickListener(new MultiSelectClickListener(v -> {
                ChatMessage chatMessage = mDatas.get(getLayoutPosition());
                startBigImage(chatMessage, thumbnail.getThumbnail());
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            thumbnail.setOnLongClickListener(v -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(thumbnail, getLayoutPosition());
                }
                return true;
            });
            logoView.setOnClickListener(new MultiSelectClickListener(v -> startInfo(getAdapterPosition())) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
        }
    }

    /**
     * Received file row. Tapping the bubble opens FileOpenActivity with the message id, and the
     * avatar opens the sender's profile.
     */
    class ChatFileReceiveHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView userNameText;
        private TextView fileSizeText;
        private ImageLogoView logoView;
        private ImageView fileTypeIcon;
        private TextView fileNameText;
        private ConstraintLayout contentLayout;
        private CheckBox cvSelect;

        ChatFileReceiveHolder(@NonNull View itemView) {
            super(itemView);
            dateText = Utils.findViewsById(itemView, R.id.tvChatDate);
            userNameText = Utils.findViewsById(itemView, R.id.tvChatUserName);
            fileSizeText = Utils.findViewsById(itemView, R.id.tvChatFileSize);
            logoView = Utils.findViewsById(itemView, R.id.logoView);
            fileTypeIcon = Utils.findViewsById(itemView, R.id.ivChatFileType);
            fileNameText = Utils.findViewsById(itemView, R.id.tvChatFileName);
            contentLayout = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.constraintLayout);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);

            itemView.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));

            contentLayout.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                FileOpenActivity.Companion.start(mContext, mDatas.get(pos).getMessageId());
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }

            });
            logoView.setOnClickListener(new MultiSelectClickListener(view -> startInfo(getAdapterPosition())) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });

            contentLayout.setOnLongClickListener(view1 -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(contentLayout, getLayoutPosition());
                }
                return true;
            });
        }
    }

    /**
     * Received voice row. Besides handling clicks, it observes its bound message's property
     * changes, so the play icon animation and the download spinner update without a full rebind.
     */
    class ChatVoiceReceiveHolder extends RecyclerView.ViewHolder implements PropertyChangeListener {
        private ChatMessage boundMessage;
        private TextView dateText;
        private TextView durationText;
        private ConstraintLayout contentLayout;
        private ProgressBar progressBar;
        private ImageView playButton;
        private WaveView waveView;
        private ImageView playIcon;
        private ImageLogoView logoView;
        private TextView userNameText;
        private ImageView unreadDot;
        private CheckBox cvSelect;
        private LinearLayout rootLayout;

        ChatVoiceReceiveHolder(View itemView) {
            super(itemView);
            dateText = Utils.findViewsById(itemView, R.id.tvChatDate);
            durationText = Utils.findViewsById(itemView, R.id.item_chat_txt_left_duration);
            contentLayout = Utils.findViewsById(itemView, R.id.item_chat_left_voice_ll_content);
            progressBar = Utils.findViewsById(itemView, R.id.item_chat_pb_left_progress);
            playButton = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.ivPlay);
            waveView = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.waveView);
            playIcon = Utils.findViewsById(itemView, R.id.item_chat_right_voice_iv_play);
            logoView = Utils.findViewsById(itemView, R.id.logoView);
            userNameText = Utils.findViewsById(itemView, R.id.item_chat_txt_left_name);
            unreadDot = Utils.findViewsById(itemView, R.id.item_group_tv_unread);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            rootLayout = Utils.findViewsById(itemView, R.id.itemRootView);

            rootLayout.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));
            // Tapping the bubble toggles playback through playAudio, which also starts a download
            // when the clip is not available locally.
            contentLayout.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                ChatMessage chatMessage = mDatas.get(pos);
                playAudio(chatMessage);
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }

            });
            // The wave view reports the playback time as text, which replaces the duration label
            // while it runs.
            waveView.setOnCurrentTimeListener(currentTime -> {
                durationText.setText(currentTime);
            });
            logoView.setOnClickListener(new MultiSelectClickListener(view -> startInfo(getAdapterPosition())) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            contentLayout.setOnLongClickListener(view1 -> {
                if (onItemLongClickListener != null) {
                    int pos = getLayoutPosition();
                    onItemLongClickListener.onItemLongClick(contentLayout, pos);
                }
                return true;
            });

        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The "playing" property swaps between the animated drawable and a static icon; the
            // drawable must be set before it is cast to AnimationDrawable and started. The
            // "upOrDownLoad" property shows or hides the spinner.
            if (evt.getPropertyName().equals("playing")) {
                if (boundMessage.isPlaying()) {
                    playIcon.setImageResource(R.drawable.receive_voice_anim);
                    AnimationDrawable animationDrawable = (AnimationDrawable) playIcon.getDrawable();
                    animationDrawable.start();
                } else {
                    playIcon.setImageResource(R.drawable.voice_left3);
                }
            } else if (evt.getPropertyName().equals("upOrDownLoad")) {
                if (boundMessage.isUpOrDownLoad()) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Moves the listener from the previous message to the new one, so a recycled holder stops
         * reacting to the message it showed before. onBindViewHolder calls it on every bind.
         */
        public void bindMessage(ChatMessage message) {
            if (boundMessage != null) {
                boundMessage.removePropertyChangeListener(this);
            }
            boundMessage = message;
            boundMessage.addPropertyChangeListener(this);
        }
    }

    /**
     * Received video row. A tap opens the preview with the message id and the thumbnail's image
     * view.
     */
    class ChatVideoReceiveHolder extends RecyclerView.ViewHolder {
        private TextView dateTv;
        private TextView userNameText;
        private ConstraintLayout contentLayout;
        private ImageLogoView logoView;
        private ThumbnailView thumbnail;
        private CheckBox cvSelect;

        ChatVideoReceiveHolder(@NonNull View itemView) {
            super(itemView);
            dateTv = Utils.findViewsById(itemView, R.id.tvChatDate);
            userNameText = Utils.findViewsById(itemView, R.id.tvChatUserName);
            contentLayout = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.constraintLayout);
            logoView = Utils.findViewsById(itemView, R.id.logoView);
            thumbnail = Utils.findViewsById(itemView, R.id.thumbnailView);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            itemView.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));

            contentLayout.setOnClickListener(new MultiSelectClickListener(v -> {
                ChatMessage chatMessage = mDatas.get(getLayoutPosition());
                startVideoActivity(chatMessage.getMessageId(), thumbnail.getThumbnail());
            }) {

                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            logoView.setOnClickListener(new MultiSelectClickListener(view -> startInfo(getAdapterPosition())) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            contentLayout.setOnLongClickListener(view1 -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(contentLayout, getLayoutPosition());
                }
                return true;
            });
        }
    }

    /**
     * Sent text row with the same selection popup as the received row, plus a retry icon. Unlike
     * the received row, a tap on the background always goes to the root-click listener, even while
     * a popup is open.
     */
    class ChatTextSendHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView contentText;
        private ProgressBar progressBar;
        private ImageView errorIcon;
        private LinearLayout rootLayout;
        private SelectableTextHelper selectHelper;
        LinearLayout contentLayout;
        CheckBox cvSelect;

        ChatTextSendHolder(View itemView) {
            super(itemView);
            dateText = Utils.findViewsById(itemView, R.id.tvChatDate);
            contentText = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.tvContent);
            progressBar = Utils.findViewsById(itemView, R.id.pb);
            errorIcon = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.ivError);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            contentLayout = Utils.findViewsById(itemView, R.id.llContent);
            rootLayout = Utils.findViewsById(itemView, R.id.itemRootView);
            rootLayout.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));

            contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ChatMessage chatMessage = mDatas.get(getLayoutPosition());
                    clearSelectCopyView(chatMessage, selectHelper);
                    if (!StringUtils.isValidLong(chatMessage.getMessageId())) {
                        return true;
                    }
                    CustomUrlSpan.Companion.setLongClick(true);
                    selectHelper.showSelectView(0, 0, chatMessage, getActivity().getPoint());
                    return true;
                }

            });
            selectHelper = new SelectableTextHelper.Builder(contentText)
                    .setSelectedColor(mContext.getResources().getColor(R.color.select_color))
                    .setCursorHandleSizeInDp(20)
                    .setCursorHandleColor(mContext.getResources().getColor(R.color.textBlue))
                    .build();
            selectHelper.setSelectListener(new OnSelectListener() {

                @Override
                public void onTextLongClick(int start, int end) {

                    if (isOpenMultiSelect()) {

                    } else {
                        ChatMessage chatMessage = mDatas.get(getLayoutPosition());
                        clearSelectCopyView(chatMessage, selectHelper);
                        if (!StringUtils.isValidLong(chatMessage.getMessageId())) {
                            return;
                        }
                        CustomUrlSpan.Companion.setLongClick(true);
                        selectHelper.showSelectView(0, 0, chatMessage, getActivity().getPoint());
                    }
                }

                @Override
                public void onTextSelected(CharSequence content) {
                }

                @Override
                public void onClick() {
                    if (isOpenMultiSelect()) {
                        putMultiData(mDatas.get(getLayoutPosition()));
                    }
                }

                @Override
                public void onForwardClick(String text) {
                    clearSelectAll();
                    ChatMessage message = mDatas.get(getLayoutPosition());
                    message.setContent(text);
                    ForwardLinkActivity.Companion.start(mContext, message);
                }

                @Override
                public void onFavoriteClick() {
                    getActivity().addFavorite(mDatas.get(getLayoutPosition()));
                    clearSelectAll();
                }

                @Override
                public void onDeleteClick() {
                    ChatHost activity = getActivity();
                    ChatMessage msg = mDatas.get(getLayoutPosition());
                    activity.showDeleteDialog(getLayoutPosition(), msg);
                }

                @Override
                public void onRecallClick() {
                    ChatMessage chatMessage = mDatas.get(getLayoutPosition());
                    getActivity().sendWithdrawMessage(chatMessage);
                }

                @Override
                public void onMultiSelect() {
                    clearSelectAll();
                    setMultiSelectOff(true);
                }
            });
            // Retry does nothing in multi-select mode. Otherwise the icon is swapped for the
            // spinner at once and the host resends the message as TEXT; the next bind redraws from
            // the message's send state.
            errorIcon.setOnClickListener(v -> {
                if (isOpenMultiSelect()) {

                } else {

                    int pos = getLayoutPosition();

                    ChatMessage chatMessage = mDatas.get(pos);

                    errorIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    getActivity().reSendMessage(MessageType.TEXT, chatMessage);

                }
            });

        }
    }

    /**
     * Sent image row. Tapping the thumbnail's progress view cancels an unsent upload through
     * interruptSending.
     */
    class ChatImageSendHolder extends RecyclerView.ViewHolder {
        private ThumbnailView thumbnail;
        private TextView dateText;
        private ProgressBar progressBar;
        private ImageView errorIcon;
        private CheckBox cvSelect;

        ChatImageSendHolder(View itemView) {
            super(itemView);
            thumbnail = Utils.findViewsById(itemView, R.id.thumbnailView);
            dateText = Utils.findViewsById(itemView, R.id.tvChatDate);
            progressBar = Utils.findViewsById(itemView, R.id.pb);
            errorIcon = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.ivError);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            itemView.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));

            thumbnail.setOnLongClickListener(view -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(thumbnail, getLayoutPosition());
                }
                return true;
            });
            thumbnail.getProgressView().setOnClickListener(view -> {
                interruptSending(getLayoutPosition());
            });
            thumbnail.setOnClickListener(new MultiSelectClickListener(v -> {

                int pos = getLayoutPosition();
                ChatMessage chatMessage = mDatas.get(pos);
                startBigImage(chatMessage, thumbnail.getThumbnail());
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }

            });
            // Retry shows the thumbnail's loading state right away and resends the message as
            // IMAGE.
            errorIcon.setOnClickListener(v -> {
                if (isOpenMultiSelect()) {

                } else {

                    int pos = getLayoutPosition();

                    ChatMessage chatMessage = mDatas.get(pos);
                    errorIcon.setVisibility(View.GONE);
                    thumbnail.showLoading();
                    getActivity().reSendMessage(MessageType.IMAGE, chatMessage);

                }
            });

        }
    }

    /**
     * Sent voice row. It can cancel, retry and play, and it observes its bound message like the
     * received row does.
     */
    class ChatVoiceSendHolder extends RecyclerView.ViewHolder implements PropertyChangeListener {
        private ChatMessage boundMessage;
        private TextView dateText;
        private ConstraintLayout contentLayout;
        private ImageView playButton;
        private WaveView waveView;
        private TextView durationText;
        private ProgressBar progressBar;
        private ImageView playIcon;
        private ImageView errorIcon;
        private ImageView deleteIcon;
        private CheckBox cvSelect;
        private LinearLayout rootLayout;

        ChatVoiceSendHolder(View itemView) {
            super(itemView);
            dateText = Utils.findViewsById(itemView, R.id.tvChatDate);
            contentLayout = Utils.findViewsById(itemView, R.id.llContent);
            playButton = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.ivPlay);
            waveView = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.waveView);
            durationText = Utils.findViewsById(itemView, R.id.item_chat_right_voice_tv_duration);
            progressBar = Utils.findViewsById(itemView, R.id.pb);
            playIcon = Utils.findViewsById(itemView, R.id.item_chat_right_voice_iv_play);
            errorIcon = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.ivError);
            deleteIcon = Utils.findViewsById(itemView, R.id.ivDelete);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            waveView.setOnCurrentTimeListener(currentTime -> {
                durationText.setText(currentTime);
            });
            rootLayout = Utils.findViewsById(itemView, R.id.itemRootView);
            rootLayout.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));
            // Retry resends as AUDIO only when getItem finds a row at this position.
            errorIcon.setOnClickListener(v -> {
                if (isOpenMultiSelect()) {
                } else {
                    ChatMessage chatMessage = getItem(getLayoutPosition());
                    if (chatMessage != null) {
                        errorIcon.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        getActivity().reSendMessage(MessageType.AUDIO, chatMessage);
                    }
                }
            });
            // With the delete icon showing, both the icon and the bubble cancel the send through
            // interruptSending instead of playing the clip.
            deleteIcon.setOnClickListener(v -> {
                if (deleteIcon.getVisibility() == View.VISIBLE) {
                    interruptSending(getLayoutPosition());
                }
            });
            contentLayout.setOnClickListener(new MultiSelectClickListener(view -> {
                int pos = getLayoutPosition();
                ChatMessage chatMessage = mDatas.get(pos);
                if (deleteIcon.getVisibility() == View.VISIBLE) {
                    interruptSending(getLayoutPosition());
                } else {
                    playAudio(chatMessage);
                }
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            contentLayout.setOnLongClickListener(view -> {
                int pos = getLayoutPosition();
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(contentLayout, pos);
                }
                return true;
            });
        }


        /**
         * Reacts to any property change of the bound message, not only "playing", by redrawing the
         * play icon from isPlaying.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (boundMessage.isPlaying()) {
                playIcon.setImageResource(R.drawable.send_voice_anim);
                AnimationDrawable animationDrawable = (AnimationDrawable) playIcon.getDrawable();
                animationDrawable.start();
            } else {
                playIcon.setImageResource(R.drawable.voice_right3);
            }
        }

        public void bindMessage(ChatMessage message) {
            if (boundMessage != null) {
                boundMessage.removePropertyChangeListener(this);
            }
            boundMessage = message;
            boundMessage.addPropertyChangeListener(this);
        }
    }

    /**
     * Used for both system view types with a standalone layout, so it has no checkbox and
     * initSelectView is never called for it.
     */
    class ChatSystemHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView noticeText;
        private ConstraintLayout rootLayout;

        ChatSystemHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.item_chat_system_right_date);
            noticeText = itemView.findViewById(R.id.tvSystemNotice);
            rootLayout = itemView.findViewById(R.id.itemRootView);
            rootLayout.setOnClickListener(v -> {
                onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition()));
            });
        }

    }

    /**
     * Has no listeners, so unknown rows ignore taps, long presses and multi-select.
     */
    class ChatUnknownHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView userNameText;
        private ImageLogoView logoView;

        ChatUnknownHolder(@NonNull View itemView) {
            super(itemView);
            dateText = Utils.findViewsById(itemView, R.id.tvChatDate);
            userNameText = Utils.findViewsById(itemView, R.id.tvChatUserName);
            logoView = Utils.findViewsById(itemView, R.id.logoView);

        }
    }

    /**
     * Sent video row. Tapping the progress view cancels the send; retry hides the play icon, shows
     * loading and resends as VIDEO.
     */
    class ChatVideoSendHolder extends RecyclerView.ViewHolder {
        private TextView dateTv;
        private ConstraintLayout contentLayout;
        private ImageView errorIcon;
        private ImageView playIcon;
        private ThumbnailView thumbnail;
        private CheckBox cvSelect;

        ChatVideoSendHolder(@NonNull View itemView) {
            super(itemView);
            dateTv = Utils.findViewsById(itemView, R.id.tvChatDate);
            contentLayout = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.constraintLayout);
            thumbnail = Utils.findViewsById(itemView, R.id.thumbnailView);
            playIcon = Utils.findViewsById(itemView, R.id.ivVideoIcon);
            errorIcon = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.ivError);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            thumbnail.getProgressView().setOnClickListener(view -> {
                interruptSending(getLayoutPosition());
            });
            itemView.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));
            contentLayout.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                ChatMessage chatMessage = mDatas.get(pos);
                startVideoActivity(chatMessage.getMessageId(), thumbnail.getThumbnail());
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            contentLayout.setOnLongClickListener(view -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(contentLayout, getLayoutPosition());
                }
                return true;
            });
            errorIcon.setOnClickListener(v -> {
                if (isOpenMultiSelect()) {
                } else {
                    int pos = getLayoutPosition();

                    ChatMessage chatMessage = mDatas.get(pos);
                    errorIcon.setVisibility(View.GONE);
                    thumbnail.showLoading();
                    playIcon.setVisibility(View.GONE);
                    getActivity().reSendMessage(MessageType.VIDEO, chatMessage);
                }
            });
        }
    }

    /**
     * Sent file row. thumbnailView and thumbnailOverlay are both found by R.id.thumbnailView, and
     * a tap on that view cancels sending.
     */
    class ChatFileSendHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private FileThumbnailView thumbnailView;
        private ImageView errorIcon;
        private TextView fileNameText;
        private TextView fileSizeText;
        private ConstraintLayout contentLayout;
        private CheckBox cvSelect;
        private FileThumbnailView thumbnailOverlay;

        ChatFileSendHolder(@NonNull View itemView) {
            super(itemView);
            dateText = Utils.findViewsById(itemView, R.id.tvChatDate);
            thumbnailView = Utils.findViewsById(itemView, R.id.thumbnailView);
            errorIcon = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.ivError);
            fileNameText = Utils.findViewsById(itemView, R.id.tvChatFileName);
            fileSizeText = Utils.findViewsById(itemView, R.id.tvChatFileSize);
            contentLayout = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.constraintLayout);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            thumbnailOverlay = Utils.findViewsById(itemView, R.id.thumbnailView);

            itemView.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));

            contentLayout.setOnClickListener(new MultiSelectClickListener(v -> {
                FileOpenActivity.Companion.start(mContext, mDatas.get(getLayoutPosition()).getMessageId());
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            thumbnailOverlay.setOnClickListener(v -> interruptSending(getLayoutPosition()));

            contentLayout.setOnLongClickListener(view -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(contentLayout, getLayoutPosition());
                }
                return true;
            });

            // Retry shows the thumbnail again and resends as FILE only when getItem finds a row at
            // this position.
            errorIcon.setOnClickListener(v -> {
                if (isOpenMultiSelect()) {
                } else {
                    errorIcon.setVisibility(View.GONE);
                    thumbnailView.setVisibility(View.VISIBLE);
                    ChatMessage chatMessage = getItem(getLayoutPosition());
                    if (chatMessage != null) {
                        getActivity().reSendMessage(MessageType.FILE, chatMessage);
                    }
                }
            });

        }

    }

    /**
     * Sent card row. A tap on the bubble searches for the card's user, add opens
     * FriendVerifyActivity with getFriendBean, and send opens a one-to-one chat.
     */
    class ChatCardSendHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private ProgressBar loadProgress;
        private ImageView avatarView;
        private ImageView errorIcon;
        private TextView nameText;
        private TextView mobileText;
        private TextView addText;
        private TextView sendText;
        private ConstraintLayout contentLayout;
        private CheckBox cvSelect;

        ChatCardSendHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition()));
            });
            dateText = Utils.findViewsById(itemView, R.id.tvChatDate);
            loadProgress = Utils.findViewsById(itemView, R.id.pb);
            avatarView = Utils.findViewsById(itemView, R.id.ivItemAvatar);
            errorIcon = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.ivError);
            nameText = Utils.findViewsById(itemView, R.id.tvItemName);
            mobileText = Utils.findViewsById(itemView, R.id.tvItemMobile);
            addText = Utils.findViewsById(itemView, R.id.tvItemAdd);
            sendText = Utils.findViewsById(itemView, R.id.tvItemSend);
            contentLayout = Utils.findViewsById(itemView, R.id.llContent);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            contentLayout.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                startUserInfo(pos);
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            addText.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                FriendVerifyActivity.start(mContext, getFriendBean(pos));
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            contentLayout.setOnLongClickListener(view -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(view, getLayoutPosition());
                }
                return true;
            });
            // Finishes this screen, then starts ChatActivity for the card's friend from the same
            // context, taking the friend from the freshly parsed ContactCardModel.
            sendText.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                ChatMessage chatMessage = mDatas.get(pos);
                ContactCardModel contactCardModel = new com.google.gson.Gson().fromJson(chatMessage.getContent(), ContactCardModel.class);
                mContext.finish();
                ChatActivity.Companion.start(mContext, contactCardModel.getFriend());
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });

            errorIcon.setOnClickListener(v -> {
                if (isOpenMultiSelect()) {
                } else {
                    int pos = getLayoutPosition();
                    ChatMessage chatMessage = mDatas.get(pos);
                    errorIcon.setVisibility(View.GONE);
                    loadProgress.setVisibility(View.VISIBLE);
                    // Cards are resent through the TEXT message type, after the spinner replaces
                    // the retry icon.
                    getActivity().reSendMessage(MessageType.TEXT, chatMessage);
                }
            });

        }
    }

    /**
     * Received card row with the same actions as the sent card, plus an avatar tap that opens the
     * sender's profile.
     */
    class ChatCardReceiveHolder extends RecyclerView.ViewHolder {
        private TextView dateTv;
        private RoundImageView ivCardAvatar;
        private TextView tvChatUserName;
        private TextView tvItemName;
        private TextView tvItemMobile;
        private TextView tvItemSend;
        private TextView tvItemAdd;
        private ConstraintLayout llContent;
        private ImageLogoView logoAvatarView;
        private CheckBox cvSelect;

        ChatCardReceiveHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition()));
            });
            dateTv = Utils.findViewsById(itemView, R.id.tvChatDate);
            ivCardAvatar = Utils.findViewsById(itemView, R.id.ivCardAvatar);
            logoAvatarView = Utils.findViewsById(itemView, R.id.logoAvatarView);
            tvChatUserName = Utils.findViewsById(itemView, R.id.tvChatUserName);
            tvItemName = Utils.findViewsById(itemView, R.id.tvItemName);
            llContent = Utils.findViewsById(itemView, R.id.llContent);
            tvItemMobile = Utils.findViewsById(itemView, R.id.tvItemMobile);
            tvItemAdd = Utils.findViewsById(itemView, R.id.tvItemAdd);
            tvItemSend = Utils.findViewsById(itemView, R.id.tvItemSend);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            llContent.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                startUserInfo(pos);
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            tvItemAdd.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                FriendVerifyActivity.start(mContext, getFriendBean(pos));
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            llContent.setOnLongClickListener(view -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(view, getLayoutPosition());
                }
                return true;
            });
            logoAvatarView.setOnClickListener(new MultiSelectClickListener(view -> startInfo(getAdapterPosition())) {

                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            tvItemSend.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                ChatMessage chatMessage = mDatas.get(pos);
                ContactCardModel contactCardModel = new com.google.gson.Gson().fromJson(chatMessage.getContent(), ContactCardModel.class);
                mContext.finish();
                ChatActivity.Companion.start(mContext, contactCardModel.getFriend());
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });

        }
    }

    /**
     * Sent article row. A tap parses measureInfo again and passes the model to onArticleClick; an
     * empty measureInfo makes the tap do nothing.
     */
    public class ChatArticleSendHolder extends RecyclerView.ViewHolder {
        private TextView tvChatDate;
        private ImageView ivCoverImg;
        private TextView tvContent;
        private ConstraintLayout constraintLayout;
        private CheckBox cvSelect;

        ChatArticleSendHolder(@NonNull View itemView) {
            super(itemView);
            constraintLayout = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.constraintLayout);
            tvChatDate = Utils.findViewsById(itemView, R.id.tvChatArticleDate);
            ivCoverImg = Utils.findViewsById(itemView, R.id.ivCoverImg);
            tvContent = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.tvContent);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            constraintLayout.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                String measureInfo = getItem(pos).getMeasureInfo();
                if (!TextUtils.isEmpty(measureInfo)) {
                    ArticleMessageModel articleMessageModel = new com.google.gson.Gson().fromJson(measureInfo, ArticleMessageModel.class);
                    onArticleClick(articleMessageModel);
                }
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });

            constraintLayout.setOnLongClickListener(view -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(constraintLayout, getLayoutPosition());
                }
                return true;
            });


        }
    }

    /**
     * Received article row. Its tap logic matches the sent row, and the avatar opens the sender's
     * profile.
     */
    public class ChatArticleReceivedHolder extends RecyclerView.ViewHolder {
        private TextView tvChatDate;
        private ImageView ivCoverImg;
        private TextView tvContent;
        private ConstraintLayout constraintLayout;
        private ImageLogoView logoView;
        private TextView tvChatUserName;
        private CheckBox cvSelect;

        ChatArticleReceivedHolder(@NonNull View itemView) {
            super(itemView);
            constraintLayout = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.constraintLayout);
            tvChatDate = Utils.findViewsById(itemView, R.id.tvChatDate);
            ivCoverImg = Utils.findViewsById(itemView, R.id.ivCoverImg);
            logoView = Utils.findViewsById(itemView, R.id.logoView);
            tvContent = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.tvContent);
            tvChatUserName = Utils.findViewsById(itemView, R.id.tvChatUserName);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            constraintLayout.setOnClickListener(new MultiSelectClickListener(view -> {
                int pos = getLayoutPosition();
                String measureInfo = getItem(pos).getMeasureInfo();
                if (!TextUtils.isEmpty(measureInfo)) {
                    ArticleMessageModel articleMessageModel = new com.google.gson.Gson().fromJson(measureInfo, ArticleMessageModel.class);
                    onArticleClick(articleMessageModel);
                }
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });

            logoView.setOnClickListener(new MultiSelectClickListener(view -> startInfo(getAdapterPosition())) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });

            constraintLayout.setOnLongClickListener(view -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(constraintLayout, getLayoutPosition());
                }
                return true;
            });


        }
    }

    /**
     * Sent location row. A tap opens the location activity with the parsed place; retry resends as
     * LOCATION only when a row exists at this position.
     */
    public class ChatLocationSendHolder extends RecyclerView.ViewHolder {
        private TextView tvChatLocation;
        private ImageView ivChatLocation;
        private TextView tvChatLocationDate;
        private ConstraintLayout constraintLayout;
        private ProgressBar pbChatLocationBar;
        private ImageView ivChatLocationFailed;
        private CheckBox cvSelect;

        ChatLocationSendHolder(@NonNull View itemView) {
            super(itemView);
            tvChatLocation = Utils.findViewsById(itemView, R.id.tvChatLocation);
            ivChatLocation = Utils.findViewsById(itemView, R.id.ivChatLocation);
            tvChatLocationDate = Utils.findViewsById(itemView, R.id.tvChatDate);
            constraintLayout = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.constraintLayout);
            pbChatLocationBar = Utils.findViewsById(itemView, R.id.pb);
            ivChatLocationFailed = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.ivError);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            itemView.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));

            ivChatLocationFailed.setOnClickListener(v -> {
                if (isOpenMultiSelect()) {

                } else {
                    ChatMessage chatMessage = getItem(getLayoutPosition());
                    if (chatMessage == null) {
                        return;
                    }

                    ivChatLocationFailed.setVisibility(View.GONE);
                    pbChatLocationBar.setVisibility(View.VISIBLE);
                    getActivity().reSendMessage(MessageType.LOCATION, chatMessage);
                }
            });
            constraintLayout.setOnClickListener(new MultiSelectClickListener(view -> {
                int position = getLayoutPosition();
                ChatMessage message = mDatas.get(position);
                // Objects.requireNonNull fails at once if the list slot is null, before the
                // location is parsed.
                String locationInfo = Objects.requireNonNull(message).getLocationInfo();
                ChatPlace location = JSON.parseObject(locationInfo, ChatPlace.class);
                AMapLocationActivity.Companion.start(mContext, location);
            }) {
                @Override
                public void onClick(View v) {
                    v.setTag(mDatas.get(getLayoutPosition()));
                    super.onClick(v);
                }
            });
            constraintLayout.setOnLongClickListener(view -> {
                int position = getLayoutPosition();
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(view, position);
                }
                return true;
            });
        }
    }

    /**
     * Both sensor methods check for null, but initAudio in the constructor always creates
     * audioUtil.
     */
    public void registerSensor() {
        if (audioUtil != null) {
            audioUtil.registerSensor();
        }
    }

    public void unregisterSensor() {
        if (audioUtil != null) {
            audioUtil.unregisterSensor();
        }
    }

    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        this.onChildClickListener = onChildClickListener;
    }

    /**
     * Returns the live list, so changes made by callers affect the adapter directly and need their
     * own notify call.
     */
    public List<ChatMessage> getData() {
        return mDatas;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Appends messages, skipping system messages flagged as resends. It then recomputes time
     * descriptions over the whole list through ChatHelper.getTimeDescription, which can change the
     * date lines of rows already shown. It does not notify the RecyclerView, so callers must. For
     * example, adding text, a resent system message and an image appends two rows.
     */
    public void addAll(List<ChatMessage> messages) {

        List<ChatMessage> result = Stream.of(messages)
                .filter(m -> {
                    if (m.getType().equals(MessageType.SYSTEM.type)) {
                        return !m.isReSend();
                    } else {
                        return true;
                    }
                }).collect(Collectors.toList());
        mDatas.addAll(result);
        ChatHelper.INSTANCE.getTimeDescription(mDatas);

    }

    /**
     * Same filter and relabelling, but the kept messages are inserted starting at index location.
     */
    public void addAll(int location, List<ChatMessage> messages) {

        List<ChatMessage> result = Stream.of(messages)
                .filter(m -> {
                    if (m.getType().equals(MessageType.SYSTEM.type)) {
                        return !m.isReSend();
                    } else {
                        return true;
                    }
                }).collect(Collectors.toList());
        mDatas.addAll(location, result);
        ChatHelper.INSTANCE.getTimeDescription(mDatas);
    }

    /** Swaps the whole list for these messages, filtered and time-labelled as addAll does. */
    public void replaceAllData(List<ChatMessage> messages) {
        mDatas.clear();
        addAll(messages);
    }

    /**
     * Appends without the system filter or time relabelling, and reports only the inserted range.
     * With 20 rows and 5 new ones it notifies 5 insertions starting at position 20. A null list is
     * ignored.
     */
    public void addData(List<ChatMessage> messages) {
        if (messages == null) {
            return;
        }
        mDatas.addAll(messages);
        notifyItemRangeInserted(mDatas.size() - messages.size(), messages.size());
    }

    /**
     * Empties the shared list itself and redraws everything.
     */
    public void clearData() {
        getData().clear();
        notifyDataSetChanged();
    }

    /**
     * Picks a view type from the message type string and whether the sender equals the user's id.
     * Link messages reuse the article types, and withdraw, delete and system share the system
     * types.
     */
    @Override
    public int getItemViewType(int position) {

        String type = mDatas.get(position).getType();
        switch (type) {
            case "text":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_TXT : CHAT_RECEIVE_TXT;
            case "image":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_IMAGE : CHAT_RECEIVE_IMAGE;
            case "audio":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_VOICE : CHAT_RECEIVE_VOICE;
            case "video":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_VIDEO : CHAT_RECEIVE_VIDEO;
            case "file":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_FILE : CHAT_RECEIVE_FILE;
            case "card":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_CARD : CHAT_RECEIVE_CARD;
            case "article":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_ARTICLE : CHAT_RECEIVE_ARTICLE;
            case "collection":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_COLLECTION : CHAT_RECEIVE_COLLECTION;
            case "withdraw":
            case "delete":
            case "system":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_SYSTEM : CHAT_RECEIVE_SYSTEM;
            case "location":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_LOCATION : CHAT_RECEIVE_LOCATION;
            case "link":
                return userInfo.getId().equals(mDatas.get(position).getSender()) ? CHAT_SEND_ARTICLE : CHAT_RECEIVE_ARTICLE;
            // Unknown type strings fall to Integer.MAX_VALUE, which reaches the unknown-row
            // holder.
            default:
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Most types inflate item_chat_base and add their own content layout into its fllContent
     * frame, so the holder finds shared views such as the date line and checkbox next to the
     * content views.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_base, parent, false);
        View contentView;
        switch (viewType) {
            case CHAT_SEND_TXT:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_text_right, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatTextSendHolder(view);
                break;
            case CHAT_SEND_IMAGE:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_right_image, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatImageSendHolder(view);
                break;
            case CHAT_SEND_VOICE:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_right_voice, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatVoiceSendHolder(view);
                break;
            case CHAT_SEND_COLLECTION:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_collection_right, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatCollectionSendHolder(view);
                break;
            case CHAT_SEND_ARTICLE:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_right_article, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatArticleSendHolder(view);
                break;
            case CHAT_SEND_VIDEO:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_chat_video_send, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatVideoSendHolder(view);
                break;
            case CHAT_SEND_FILE:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_right_file, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatFileSendHolder(view);
                break;
            case CHAT_SEND_CARD:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_card_right, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatCardSendHolder(view);
                break;
            case CHAT_SEND_LOCATION:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_chat_location_send, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatLocationSendHolder(view);
                break;
            // System rows skip the base shell and inflate item_chat_right_system on its own for
            // both directions.
            case CHAT_SEND_SYSTEM:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_right_system, parent, false);
                holder = new ChatSystemHolder(contentView);
                break;
            case CHAT_RECEIVE_TXT:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_chat_txt_lef, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatTextReceiveHolder(view);
                break;
            case CHAT_RECEIVE_IMAGE:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_chat_left_image, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatImageReceiveHolder(view);
                break;
            case CHAT_RECEIVE_ARTICLE:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_chat_left_article, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatArticleReceivedHolder(view);
                break;
            case CHAT_RECEIVE_VOICE:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_chat_left_voice, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatVoiceReceiveHolder(view);
                break;
            case CHAT_RECEIVE_COLLECTION:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_chat_collection_left, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatCollectionReceiveHolder(view);
                break;
            case CHAT_RECEIVE_VIDEO:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_video_receiver, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatVideoReceiveHolder(view);
                break;
            case CHAT_RECEIVE_FILE:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_chat_left_file, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatFileReceiveHolder(view);
                break;
            case CHAT_RECEIVE_CARD:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_group_card_left, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatCardReceiveHolder(view);
                break;

            case CHAT_RECEIVE_LOCATION:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_group_chat_location_receive, parent, false);
                ((FrameLayout) view.findViewById(R.id.fllContent)).addView(contentView);
                holder = new ChatLocationReceiveHolder(view);
                break;
            case CHAT_RECEIVE_SYSTEM:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_right_system, parent, false);
                holder = new ChatSystemHolder(contentView);
                break;
            // Anything unmatched gets the standalone unknown layout and holder.
            default:
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_chat_left_unknow, parent, false);
                holder = new ChatUnknownHolder(contentView);
                break;
        }

        return holder;
    }

    /**
     * Binds one row. It resolves the sender member once and stamps the position into the message's
     * index, which getMultiData sorts by, then routes by view type. Each branch checks the
     * holder's class and returns early on a mismatch, and that also skips the padding update at
     * the end.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final ChatMessage message = mDatas.get(position);
        GroupMember groupMember = getSenderInfo(message.getSender());
        message.setIndex(position);
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case CHAT_SEND_TXT:
                if (!(holder instanceof ChatTextSendHolder)) {
                    return;
                }
                ChatTextSendHolder textSendHolder = (ChatTextSendHolder) holder;
                initSelectView(textSendHolder.cvSelect, message);
                if (message.isDisplayTime()) {
                    textSendHolder.dateText.setText(message.getDescrpiton());
                    textSendHolder.dateText.setVisibility(View.VISIBLE);
                    textSendHolder.cvSelect.setLayoutParams(hasDateView(true));
                } else {
                    textSendHolder.cvSelect.setLayoutParams(hasDateView(false));
                    textSendHolder.dateText.setVisibility(View.GONE);
                }
                // Send state 0 shows the spinner, 1 shows neither, and any other value, including
                // 3, shows the retry icon.
                if (message.getSendState() == 0) {
                    textSendHolder.progressBar.setVisibility(View.VISIBLE);
                    textSendHolder.errorIcon.setVisibility(View.GONE);
                } else if (message.getSendState() == 1) {
                    textSendHolder.errorIcon.setVisibility(View.GONE);
                    textSendHolder.progressBar.setVisibility(View.GONE);
                } else {
                    textSendHolder.errorIcon.setVisibility(View.VISIBLE);
                    textSendHolder.progressBar.setVisibility(View.GONE);
                }
                // recordUrl turns the content into link-marked text, passing true for the user's
                // own messages, and LinkMovementMethod makes the spans clickable. Any error falls
                // back to the plain content.
                try {
                    CharSequence recordUrl = interceptLinkUtil.recordUrl(message.getContent(), true);
                    textSendHolder.contentText.setText(recordUrl);
                    textSendHolder.contentText.setMovementMethod(LinkMovementMethod.getInstance());

                } catch (Exception ex) {
                    ex.printStackTrace();
                    textSendHolder.contentText.setText(message.getContent());
                }

                break;
            case CHAT_SEND_IMAGE:
                if (!(holder instanceof ChatImageSendHolder)) {
                    return;
                }

                final ChatImageSendHolder imageSendHolder = (ChatImageSendHolder) holder;
                initSelectView(imageSendHolder.cvSelect, message);
                if (message.isDisplayTime()) {
                    imageSendHolder.dateText.setText(message.getDescrpiton());
                    imageSendHolder.dateText.setVisibility(View.VISIBLE);
                    imageSendHolder.cvSelect.setLayoutParams(hasDateView(true));
                } else {
                    imageSendHolder.dateText.setVisibility(View.GONE);
                    imageSendHolder.cvSelect.setLayoutParams(hasDateView(false));
                }
                // The holder's spinner shows only in state 0, and the retry icon only in state 2.
                boolean isLoading = false;
                imageSendHolder.errorIcon.setVisibility(View.GONE);
                switch (message.getSendState()) {
                    case 0:
                        isLoading = true;
                        break;
                    case 2:
                        imageSendHolder.errorIcon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                if (isLoading) {
                    imageSendHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    imageSendHolder.progressBar.setVisibility(View.GONE);
                }
                // A message with no sourceId, the same test interruptSending uses for unsent
                // messages, keeps the thumbnail's progress visible.
                if (message.getSourceId() != null && !message.getSourceId().isEmpty()) {
                    imageSendHolder.thumbnail.setProgressVisible(false);
                } else {
                    imageSendHolder.thumbnail.setProgressVisible(true);
                }
                imageSendHolder.thumbnail.loadThumbnail(message);
                break;
            case CHAT_SEND_VOICE:
                if (!(holder instanceof ChatVoiceSendHolder)) {
                    return;
                }
                ChatVoiceSendHolder voiceHolder = (ChatVoiceSendHolder) holder;
                initSelectView(voiceHolder.cvSelect, message);
                // Binding comes first so the property listener tracks this message before any
                // state is drawn.
                voiceHolder.bindMessage(message);
                if (message.isDisplayTime()) {
                    voiceHolder.dateText.setText(message.getDescrpiton());
                    voiceHolder.dateText.setVisibility(View.VISIBLE);
                    voiceHolder.cvSelect.setLayoutParams(hasDateView(true));
                } else {
                    voiceHolder.dateText.setVisibility(View.GONE);
                    voiceHolder.cvSelect.setLayoutParams(hasDateView(false));
                }
                // measureInfo holds the waveform data of a voice message; without it the wave view
                // uses its default data.
                if (TextUtils.isEmpty(message.getMeasureInfo())) {
                    voiceHolder.waveView.setNormalData();
                } else {
                    voiceHolder.waveView.addData(ChatHelper.INSTANCE.transform(message.getMeasureInfo()));
                }
                // Mirrors playAudio's states. State 1 starts the wave animation over the duration
                // in milliseconds, so 7 becomes 7000; 2 pauses; 4 restarts; 3 stops and shows the
                // full duration. Any other value only shows the duration.
                switch (message.getAudioState()) {
                    case 2:
                        voiceHolder.playButton.setSelected(false);
                        voiceHolder.waveView.pause();
                        break;
                    case 1:
                        voiceHolder.durationText.setText(DateFormatHelper.INSTANCE.getDuration(message.getDuration()));
                        voiceHolder.playButton.setSelected(true);
                        voiceHolder.waveView.start(Long.valueOf(message.getDuration()) * 1000L);
                        break;
                    case 4:
                        voiceHolder.playButton.setSelected(true);
                        voiceHolder.waveView.restart();
                        break;
                    case 3:
                        voiceHolder.durationText.setText(DateFormatHelper.INSTANCE.getDuration(message.getDuration()));
                        voiceHolder.playButton.setSelected(false);
                        voiceHolder.waveView.stop();
                        break;
                    default:
                        voiceHolder.durationText.setText(DateFormatHelper.INSTANCE.getDuration(message.getDuration()));
                        break;
                }
                // Send state 0 shows the spinner, 1 shows neither, and 2 shows the retry icon.
                if (message.getSendState() == 0) {
                    voiceHolder.progressBar.setVisibility(View.VISIBLE);
                    voiceHolder.errorIcon.setVisibility(View.GONE);
                } else if (message.getSendState() == 1) {
                    voiceHolder.progressBar.setVisibility(View.GONE);
                    voiceHolder.errorIcon.setVisibility(View.GONE);
                } else if (message.getSendState() == 2) {
                    voiceHolder.progressBar.setVisibility(View.GONE);
                    voiceHolder.errorIcon.setVisibility(View.VISIBLE);
                }
                break;
            case CHAT_SEND_VIDEO:
                if (!(holder instanceof ChatVideoSendHolder)) {
                    return;
                }
                ChatVideoSendHolder videoSendHolder = (ChatVideoSendHolder) holder;
                initSelectView(videoSendHolder.cvSelect, message);
                chatSendVideoPresenter(videoSendHolder, message);
                break;
            case CHAT_SEND_COLLECTION:
                if (!(holder instanceof ChatCollectionSendHolder)) {
                    return;
                }
                ChatCollectionSendHolder collectionSendHolder = (ChatCollectionSendHolder) holder;
                initSelectView(collectionSendHolder.cvSelect, message);
                chatSendCollectionPresenter(collectionSendHolder, message);
                break;
            case CHAT_SEND_FILE:
                if (!(holder instanceof ChatFileSendHolder)) {
                    return;
                }
                ChatFileSendHolder fileSendHolder = (ChatFileSendHolder) holder;
                initSelectView(fileSendHolder.cvSelect, message);
                if (message.isDisplayTime()) {
                    fileSendHolder.dateText.setText(message.getDescrpiton());
                    fileSendHolder.dateText.setVisibility(View.VISIBLE);
                    fileSendHolder.cvSelect.setLayoutParams(hasDateView(true));
                } else {
                    fileSendHolder.dateText.setVisibility(View.GONE);
                    fileSendHolder.cvSelect.setLayoutParams(hasDateView(false));
                }
                fileSendHolder.fileNameText.setText(message.getFileName());
                if (!TextUtils.isEmpty(message.getFileSize())) {
                    String fileSize = Formatter.INSTANCE.formatFileSize(Long.valueOf(message.getFileSize()));
                    fileSendHolder.fileSizeText.setText(fileSize);
                }

                // The file-type icon is drawn inside the thumbnail view, which also carries the
                // upload progress.
                int fileTypeResource = AttachmentManager.INSTANCE.getFileTypeResource(message.getFileName());
                fileSendHolder.thumbnailView.loadThumbnail(fileTypeResource);

                // Progress shows only in state 0 and the retry icon only in state 2; the icon is
                // reset first for recycled rows.
                boolean showProgress = false;
                fileSendHolder.errorIcon.setVisibility(View.GONE);
                switch (message.getSendState()) {
                    case 2:
                        fileSendHolder.errorIcon.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        showProgress = true;
                        break;
                    default:

                }

                fileSendHolder.thumbnailView.setProgressVisible(showProgress);

                break;
            case CHAT_SEND_CARD:
                if (!(holder instanceof ChatCardSendHolder)) {
                    return;
                }
                ChatCardSendHolder cardSendHolder = (ChatCardSendHolder) holder;
                initSelectView(cardSendHolder.cvSelect, message);
                sendCardPresenter(cardSendHolder, message);
                break;

            case CHAT_SEND_ARTICLE:
                if (!(holder instanceof ChatArticleSendHolder)) {
                    return;
                }
                ChatArticleSendHolder chatArticleSendHolder = (ChatArticleSendHolder) holder;
                initSelectView(chatArticleSendHolder.cvSelect, message);
                sendArticlePresenter(chatArticleSendHolder, message);
                break;
            case CHAT_RECEIVE_ARTICLE:
                if (!(holder instanceof ChatArticleReceivedHolder)) {
                    return;
                }
                ChatArticleReceivedHolder chatArticleReceivedHolder = (ChatArticleReceivedHolder) holder;
                initSelectView(chatArticleReceivedHolder.cvSelect, message);
                receiveArticlePresenter(chatArticleReceivedHolder, message, groupMember);
                break;
            case CHAT_SEND_LOCATION:
                if (!(holder instanceof ChatLocationSendHolder)) {
                    return;
                }
                ChatLocationSendHolder chatLocationSendHolder = (ChatLocationSendHolder) holder;
                initSelectView(chatLocationSendHolder.cvSelect, message);
                sendLocationPresenter(chatLocationSendHolder, message);
                setBottomPadding(holder.itemView, position);
                break;
            case CHAT_RECEIVE_LOCATION:
                if (!(holder instanceof ChatLocationReceiveHolder)) {
                    return;
                }
                ChatLocationReceiveHolder chatLocationReceiveHolder = (ChatLocationReceiveHolder) holder;
                initSelectView(chatLocationReceiveHolder.cvSelect, message);
                receiveLocationPresenter(chatLocationReceiveHolder, message, groupMember);
                break;
            case CHAT_RECEIVE_CARD:
                if (!(holder instanceof ChatCardReceiveHolder)) {
                    return;
                }
                ChatCardReceiveHolder cardReceiveHolder = (ChatCardReceiveHolder) holder;
                initSelectView(cardReceiveHolder.cvSelect, message);
                receiveCardPresenter(cardReceiveHolder, message, groupMember);
                break;
            case CHAT_RECEIVE_TXT:
                if (!(holder instanceof ChatTextReceiveHolder)) {
                    return;
                }
                ChatTextReceiveHolder textReceiveHolder = (ChatTextReceiveHolder) holder;
                initSelectView(textReceiveHolder.cvSelect, message);
                if (message.isDisplayTime()) {
                    textReceiveHolder.dateText.setText(message.getDescrpiton());
                    textReceiveHolder.dateText.setVisibility(View.VISIBLE);
                    textReceiveHolder.cvSelect.setLayoutParams(hasDateView(true));
                } else {
                    textReceiveHolder.dateText.setVisibility(View.GONE);
                    textReceiveHolder.cvSelect.setLayoutParams(hasDateView(false));
                }
                commonUserPresenter(textReceiveHolder.nameText, textReceiveHolder.logoView, groupMember);
                try {
                    CharSequence recordUrl = interceptLinkUtil.recordUrl(message.getContent(), false);
                    textReceiveHolder.contentText.setText(recordUrl);
                    textReceiveHolder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    textReceiveHolder.contentText.setText(message.getContent());
                }
                break;
            case CHAT_RECEIVE_IMAGE:
                if (!(holder instanceof ChatImageReceiveHolder)) {
                    return;
                }
                ChatImageReceiveHolder imageReceiveHolder = (ChatImageReceiveHolder) holder;
                initSelectView(imageReceiveHolder.cvSelect, message);
                if (message.isDisplayTime()) {
                    imageReceiveHolder.dateText.setText(message.getDescrpiton());
                    imageReceiveHolder.dateText.setVisibility(View.VISIBLE);
                    imageReceiveHolder.cvSelect.setLayoutParams(hasDateView(true));
                } else {
                    imageReceiveHolder.dateText.setVisibility(View.GONE);
                    imageReceiveHolder.cvSelect.setLayoutParams(hasDateView(false));
                }
                commonUserPresenter(imageReceiveHolder.nameText, imageReceiveHolder.logoView, groupMember);
                imageReceiveHolder.thumbnail.loadReceiveImage(message);

                break;
            case CHAT_RECEIVE_COLLECTION:
                if (!(holder instanceof ChatCollectionReceiveHolder)) {
                    return;
                }
                ChatCollectionReceiveHolder collectionReceiveHolder = (ChatCollectionReceiveHolder) holder;
                initSelectView(collectionReceiveHolder.cvSelect, message);
                chatReceiveCollectionPresenter(collectionReceiveHolder, message, groupMember);
                break;
            case CHAT_RECEIVE_VOICE:
                if (!(holder instanceof ChatVoiceReceiveHolder)) {
                    return;
                }
                ChatVoiceReceiveHolder voiceReceiveHolder = (ChatVoiceReceiveHolder) holder;
                initSelectView(voiceReceiveHolder.cvSelect, message);
                voiceReceiveHolder.bindMessage(message);
                if (message.isDisplayTime()) {
                    voiceReceiveHolder.dateText.setText(message.getDescrpiton());
                    voiceReceiveHolder.dateText.setVisibility(View.VISIBLE);
                    voiceReceiveHolder.cvSelect.setLayoutParams(hasDateView(true));
                } else {
                    voiceReceiveHolder.dateText.setVisibility(View.GONE);
                    voiceReceiveHolder.cvSelect.setLayoutParams(hasDateView(false));
                }
                if (TextUtils.isEmpty(message.getMeasureInfo())) {
                    voiceReceiveHolder.waveView.setNormalData();
                } else {
                    voiceReceiveHolder.waveView.addData(ChatHelper.INSTANCE.transform(message.getMeasureInfo()));
                }
                commonUserPresenter(voiceReceiveHolder.userNameText, voiceReceiveHolder.logoView, groupMember);
                switch (message.getAudioState()) {
                    case 2:
                        voiceReceiveHolder.playButton.setSelected(false);
                        voiceReceiveHolder.waveView.pause();
                        break;
                    case 1:
                        voiceReceiveHolder.durationText.setText(DateFormatHelper.INSTANCE.getDuration(message.getDuration()));
                        voiceReceiveHolder.playButton.setSelected(true);
                        voiceReceiveHolder.waveView.start(Long.valueOf(message.getDuration()) * 1000L);
                        break;
                    case 4:
                        voiceReceiveHolder.playButton.setSelected(true);
                        voiceReceiveHolder.waveView.restart();
                        break;
                    case 3:
                        voiceReceiveHolder.durationText.setText(DateFormatHelper.INSTANCE.getDuration(message.getDuration()));
                        voiceReceiveHolder.playButton.setSelected(false);
                        voiceReceiveHolder.waveView.stop();
                        break;
                    default:
                        voiceReceiveHolder.durationText.setText(DateFormatHelper.INSTANCE.getDuration(message.getDuration()));
                        break;
                }
                // For received clips only state 3, a download in progress, shows the spinner. The
                // dot marks clips not played yet, because playAudio sets the read flag.
                voiceReceiveHolder.progressBar.setVisibility(View.GONE);
                if (message.getSendState() == 3) {
                    voiceReceiveHolder.progressBar.setVisibility(View.VISIBLE);
                }
                if (message.isRead()) {
                    voiceReceiveHolder.unreadDot.setVisibility(View.GONE);
                } else {
                    voiceReceiveHolder.unreadDot.setVisibility(View.VISIBLE);
                }
                break;
            case CHAT_RECEIVE_VIDEO:

                if (!(holder instanceof ChatVideoReceiveHolder)) {
                    return;
                }
                ChatVideoReceiveHolder videoReceiveHolder = (ChatVideoReceiveHolder) holder;
                initSelectView(videoReceiveHolder.cvSelect, message);
                receiveVideoPresenter(videoReceiveHolder, message, groupMember);
                break;
            case CHAT_RECEIVE_FILE:
                if (!(holder instanceof ChatFileReceiveHolder)) {
                    return;
                }
                ChatFileReceiveHolder fileReceiveHolder = (ChatFileReceiveHolder) holder;
                initSelectView(fileReceiveHolder.cvSelect, message);
                onFileReceivePresenter(fileReceiveHolder, position, message, groupMember);
                break;
            case CHAT_RECEIVE_SYSTEM:
            case CHAT_SEND_SYSTEM:
                if (!(holder instanceof ChatSystemHolder)) {
                    return;
                }
                onSystemPresenter((ChatSystemHolder) holder, message);
                break;
            default:
                if (!(holder instanceof ChatUnknownHolder)) {
                    return;
                }
                onUnKnowPresenter((ChatUnknownHolder) holder, message, groupMember);
                break;
        }
        // Padding is applied last for every branch that matched its holder.
        setBottomPadding(holder.itemView, position);

    }

    public boolean isOpenMultiSelect() {
        return isOpenMultiSelect;
    }

    // in multi-select mode a click toggles the selection of the message stored in the view's tag
    private class MultiSelectClickListener implements View.OnClickListener {
        /**
         * The real action, run only outside multi-select mode.
         */
        View.OnClickListener delegate;

        public MultiSelectClickListener(View.OnClickListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onClick(View v) {
            // Outside multi-select the wrapped action runs. Inside it, the tag set by each
            // subclass decides which message is toggled, and a missing tag does nothing.
            if (!isOpenMultiSelect()) {
                delegate.onClick(v);
            } else {
                ChatMessage chatMessage = (ChatMessage) v.getTag();
                if (chatMessage != null) {
                    putMultiData(chatMessage);
                }
            }
        }
    }

    /**
     * Dismisses every open selection popup and empties the map. The CustomUrlSpan long-click flag
     * is always reset to false, even when nothing was open.
     */
    public void clearSelectAll() {
        if (selectMap.size() > 0) {
            for (String key : selectMap.keySet()) {
                selectMap.get(key).dismiss();
            }
            selectMap.clear();
        }
        CustomUrlSpan.Companion.setLongClick(false);
    }


    /**
     * Finds the message by equals, stores the given instance in that slot and refreshes that row
     * with the message as payload. A message not in the list triggers a full refresh instead.
     */
    public void notifyItem(ChatMessage chatMessage) {
        int position = mDatas.indexOf(chatMessage);
        if (position != -1) {
            mDatas.set(position, chatMessage);
            notifyItemChanged(position, chatMessage);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Moves a message already in the list to position 0 and refreshes everything; a message not in
     * the list is ignored.
     */
    public void notifyAdd(ChatMessage chatMessage) {
        int position = mDatas.indexOf(chatMessage);
        if (position != -1) {
            mDatas.remove(position);
            mDatas.add(0, chatMessage);
            notifyDataSetChanged();
        }
    }

    /**
     * Logs the image path under TAG on every bind, then fills the date line, the sender and the
     * received-video thumbnail.
     */
    private void receiveVideoPresenter(final ChatVideoReceiveHolder holder, ChatMessage chatMessage, GroupMember groupMember) {
        Log.e(TAG, "receiveVideoPresenter: " + chatMessage.getImage_path());
        if (chatMessage.isDisplayTime()) {
            holder.dateTv.setVisibility(View.VISIBLE);
            holder.dateTv.setText(chatMessage.getDescrpiton());
            holder.cvSelect.setLayoutParams(hasDateView(true));
        } else {
            holder.dateTv.setVisibility(View.GONE);
            holder.cvSelect.setLayoutParams(hasDateView(false));
        }
        commonUserPresenter(holder.userNameText, holder.logoView, groupMember);
        holder.thumbnail.loadReceiveVideo(chatMessage);

    }

    /**
     * Received collection row. The sender line is made visible at creation, and both the body and
     * the whole row forward long presses.
     */
    public class ChatCollectionReceiveHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;

        private TextView tvContent;
        private ImageLogoView ivChatAvatar;
        private CheckBox cvSelect;
        private TextView dateTv;
        private TextView headName;

        ChatCollectionReceiveHolder(View view) {
            super(view);
            tvTitle = Utils.findViewsById(view, com.evnovik.im.base.R.id.tvTitle);
            tvContent = Utils.findViewsById(view, com.rendara.bluebean.R.id.tvContent);
            ivChatAvatar = Utils.findViewsById(view, R.id.logoView);
            cvSelect = Utils.findViewsById(view, R.id.cvSelect);
            dateTv = Utils.findViewsById(view, R.id.tvChatDate);
            headName = Utils.findViewsById(view, R.id.item_chat_txt_left_name);
            headName.setVisibility(View.VISIBLE);
            tvContent.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                ChatMessage chatMessage = getItem(pos);
                // Reads the stored copy of the message, whose image path field carries the
                // download marker. The marker is written with replaceSave, so it lasts across
                // taps.
                ChatMessage item = MessageDao.INSTANCE.getMessage(chatMessage.getMessageId());
                // No local path at all: mark it downloading, save, and start DownloadFileJob,
                // whose callback opens ChatCollectionActivity with the fetched path and its
                // measureInfo.
                if (item.getLocal_path() == null) {
                    item.setImage_path("downing");
                    item.replaceSave();
                    new DownloadFileJob(mContext).downloadFile(chatMessage,
                            message -> ChatCollectionActivity.Companion.start(mContext, message.getLocal_path(),
                                    chatMessage.getRoomid(), chatMessage.getMessageId(), message.getMeasureInfo(), 0));
                } else {
                    File file = new File(item.getLocal_path());
                    // A path that is empty, missing on disk or zero bytes long counts as not
                    // downloaded.
                    if (item.getLocal_path() == null || item.getLocal_path().isEmpty() || !file.exists() || file.length() <= 0) {
                        // a "downing" marker means a fetch is still running, so none is started
                        // again; the loading toast shows in both branches
                        if ("downing".equals(item.getImage_path())) {
                        } else {
                            item.setImage_path("downing");
                            item.replaceSave();
                            new DownloadFileJob(mContext).downloadFile(chatMessage,
                                    message -> ChatCollectionActivity.Companion.start(mContext, message.getLocal_path(),
                                            chatMessage.getRoomid(), chatMessage.getMessageId(), message.getMeasureInfo(), 0));
                        }
                        ToastUtils.getInstance().shortToast("数据正在加载...");
                    } else {
                        // A usable file marks the stored copy done and opens the collection at
                        // once from that path.
                        item.setImage_path("done");
                        item.replaceSave();
                        ChatCollectionActivity.Companion.start(mContext, item.getLocal_path(), chatMessage.getRoomid(), chatMessage.getMessageId(), item.getMeasureInfo(), 0);
                    }
                }

            }) {
                @Override
                public void onClick(View view) {
                    int position = getLayoutPosition();
                    view.setTag(mDatas.get(position));
                    super.onClick(view);
                }
            });
            tvContent.setOnLongClickListener(v -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(tvContent, getLayoutPosition());
                }
                return true;
            });
            view.setOnLongClickListener(v -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(view, getLayoutPosition());
                }
                return true;
            });
        }
    }

    /**
     * Sent collection row. A tap opens ChatCollectionActivity straight from the row's own local
     * path with no download check; retry resends as COLLECTION.
     */
    public class ChatCollectionSendHolder extends RecyclerView.ViewHolder {
        private ImageView ivError;

        private TextView tvTitle;
        private TextView tvContent;
        private ProgressBar loadPb;
        private CheckBox cvSelect;
        private TextView dateTv;

        ChatCollectionSendHolder(View view) {
            super(view);
            ivError = Utils.findViewsById(view, com.rendara.bluebean.R.id.ivError);
            tvTitle = Utils.findViewsById(view, com.evnovik.im.base.R.id.tvTitle);
            tvContent = Utils.findViewsById(view, com.rendara.bluebean.R.id.tvContent);
            loadPb = Utils.findViewsById(view, R.id.pb);
            dateTv = Utils.findViewsById(view, R.id.tvChatDate);
            cvSelect = Utils.findViewsById(view, R.id.cvSelect);
            tvContent.setOnClickListener(new MultiSelectClickListener(v -> {
                int pos = getLayoutPosition();
                ChatMessage chatMessage = getItem(pos);
                ChatCollectionActivity.Companion.start(mContext, chatMessage.getLocal_path(), chatMessage.getRoomid(), chatMessage.getMessageId(), chatMessage.getMeasureInfo(), 0);
            }) {
                @Override
                public void onClick(View view) {
                    int position = getLayoutPosition();
                    view.setTag(mDatas.get(position));
                    super.onClick(view);
                }
            });
            tvContent.setOnLongClickListener(v -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(tvContent, getLayoutPosition());
                }
                return true;
            });
            view.setOnLongClickListener(v -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(view, getLayoutPosition());
                }
                return true;
            });
            ivError.setOnClickListener(v -> {
                if (isOpenMultiSelect()) {
                } else {
                    ivError.setVisibility(View.GONE);
                    loadPb.setVisibility(View.VISIBLE);
                    loadPb.setVisibility(View.VISIBLE);
                    ChatMessage chatMessage = getItem(getLayoutPosition());
                    getActivity().reSendMessage(MessageType.COLLECTION, chatMessage);
                }
            });
        }
    }

    /**
     * Parses the card in the row's content and looks up its friend id through Router.searchUser
     * with the Card source type.
     */
    public void startUserInfo(int pos) {
        ChatMessage message = mDatas.get(pos);
        ContactCardModel contactCardModel = new com.google.gson.Gson().fromJson(message.getContent(), ContactCardModel.class);
        Router.INSTANCE.searchUser(contactCardModel.getFriendId(), mContext, AddFriendType.Card.getType());
    }

    /**
     * Received location row. A tap opens the location activity with the parsed place, and the
     * avatar opens the sender's profile.
     */
    public class ChatLocationReceiveHolder extends RecyclerView.ViewHolder {
        private TextView tvChatLocation;
        private ImageLogoView logoView;
        private TextView tvChatUserName;
        private ImageView ivChatLocation;
        private TextView tvChatLocationDate;
        private ConstraintLayout constraintLayout;
        private CheckBox cvSelect;

        ChatLocationReceiveHolder(@NonNull View itemView) {
            super(itemView);
            tvChatLocation = Utils.findViewsById(itemView, R.id.tvChatLocation);
            tvChatUserName = Utils.findViewsById(itemView, R.id.tvChatUserName);
            logoView = Utils.findViewsById(itemView, R.id.logoView);
            ivChatLocation = Utils.findViewsById(itemView, R.id.ivChatLocation);
            tvChatLocationDate = Utils.findViewsById(itemView, R.id.tvChatDate);
            constraintLayout = Utils.findViewsById(itemView, com.rendara.bluebean.R.id.constraintLayout);
            cvSelect = Utils.findViewsById(itemView, R.id.cvSelect);
            itemView.setOnClickListener(v -> onChildClickListener.onRootViewClick(mDatas.get(getLayoutPosition())));

            constraintLayout.setOnClickListener(new MultiSelectClickListener(v -> {
                int position = getLayoutPosition();
                ChatMessage message = mDatas.get(position);
                String locationInfo = Objects.requireNonNull(message).getLocationInfo();
                ChatPlace location = JSON.parseObject(locationInfo, ChatPlace.class);
                AMapLocationActivity.Companion.start(mContext, location);
            }) {
                @Override
                public void onClick(View view) {
                    int position = getLayoutPosition();
                    view.setTag(mDatas.get(position));
                    super.onClick(view);
                }
            });
            logoView.setOnClickListener(new MultiSelectClickListener(view -> startInfo(getAdapterPosition())) {
                @Override
                public void onClick(View view) {
                    int position = getLayoutPosition();
                    view.setTag(mDatas.get(position));
                    super.onClick(view);
                }
            });
            constraintLayout.setOnLongClickListener(view -> {
                int position = getLayoutPosition();
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(view, position);
                }
                return true;
            });
        }
    }

    /**
     * Image and video previews both open PreviewActivity with the message id and the thumbnail's
     * image view, passing false, and both carry the project's SingleClick annotation.
     */
    @SingleClick
    private void startBigImage(ChatMessage message, ImageView imageView) {
        PreviewActivity.Companion.start(mContext, message.getMessageId(), imageView, false);

    }

    @SingleClick
    private void startVideoActivity(String messageId, ImageView imageView) {
        PreviewActivity.Companion.start(mContext, messageId, imageView, false);
    }

    /**
     * Returns null for positions at or past the end of the list; retry handlers and the header
     * code check for that null.
     */
    public ChatMessage getItem(int position) {
        if (mDatas.size() > position) {
            return mDatas.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Replaces the list reference itself, so the adapter then shares the caller's list, and
     * redraws every row.
     */
    public void setData(List<ChatMessage> datas) {
        this.mDatas = datas;
        notifyDataSetChanged();
    }

    public interface OnChildClickListener {
        void onRootViewClick(ChatMessage message);
    }

    /**
     * Keeps an open selection consistent when a new message arrives. A withdraw notice drops the
     * pick with the same id, along with any picked withdraw messages, and the list is replaced by
     * the filtered copy. Each pick that is the same object as a list row then gets that row's
     * position as its index, so getMultiData sorts by the current order; after two rows are
     * prepended, a pick at index 3 becomes 5.
     */
    public void putMultiWhenNewsCome(ChatMessage chatMessage) {
        if (isOpenMultiSelect() && !mMultiDatas.isEmpty()) {
            if (chatMessage != null && MessageType.WITHDRAW.type.equals(chatMessage.getType())) {
                List<ChatMessage> result = Stream.of(mMultiDatas)
                        .filter(m -> !chatMessage.getMessageId().equals(m.getMessageId()) && !MessageType.WITHDRAW.type.equals(m.getType()))
                        .collect(Collectors.toList());
                mMultiDatas = result;
            }
            for (int i = 0; i < mDatas.size(); i++) {
                for (int j = 0; j < mMultiDatas.size(); j++) {
                    ChatMessage message = mMultiDatas.get(j);
                    if (mDatas.get(i).getMessageId().equals(message.getMessageId())) {
                        if (message == mDatas.get(i)) {
                            message.setIndex(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles a message in the selection and refuses cards. Removing a file decrements the count;
     * adding one increments it and refuses anything past nine, so with nine files picked a tenth
     * shows select_most_nine_messages and is not added. Additions go through
     * ChatHelper.checkFileDownload: its first and third callbacks add and refresh the message, and
     * its second asks the host to show a download dialog.
     */
    public void putMultiData(ChatMessage chatMessage) {
        if (chatMessage.getType().equals(MessageType.CARD.type)) {
            return;
        }
        selectFileMessage = ChatHelper.INSTANCE.isFilterFileCount(mMultiDatas);
        if (mMultiDatas.contains(chatMessage)) {
            if (ChatHelper.INSTANCE.isFileMessage(chatMessage)) {
                selectFileMessage--;
            }
            mMultiDatas.remove(chatMessage);
            notifyItem(chatMessage);
        } else {
            if (ChatHelper.INSTANCE.isFileMessage(chatMessage)) {
                selectFileMessage++;
                if (selectFileMessage > 9) {
                    ToastUtils.getInstance().shortToast(mContext.getString(R.string.select_most_nine_messages));
                    return;
                }
            }
            ChatHelper.INSTANCE.checkFileDownload(chatMessage, message -> {
                mMultiDatas.add(message);
                notifyItem(message);
                return null;
            }, (m, i) -> {
                getActivity().showDownloadDialog(chatMessage, m, i);
                return null;
            }, m -> {
                mMultiDatas.add(m);
                notifyItem(m);
                return null;
            }, false);
        }
    }

    /**
     * Type 0 opens the URL in an external viewer through ACTION_VIEW, but only when it starts with
     * http or www; otherwise nothing happens. Any other type opens SystemNoticeDetailActivity with
     * the URL and title.
     */
    private void onArticleClick(ArticleMessageModel article) {
        if (article.getType()==0){
            if (article.getUrl() != null && !article.getUrl().isEmpty() && (article.getUrl().startsWith("http") || article.getUrl().startsWith("www"))) {
                Uri webpage = Uri.parse(article.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                mContext.startActivity(intent);
            }
        }else {
            SystemNoticeDetailActivity.Companion.start(mContext,article.getUrl(), article.getTitle());
        }

    }

    /**
     * Sorts the selection in place by index, highest first, and returns the live list, so indices
     * 2, 5 and 0 come back as 5, 2, 0. The indices come from onBindViewHolder and
     * putMultiWhenNewsCome.
     */
    public List<ChatMessage> getMultiData() {
        Comparator<ChatMessage> comparator = new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage chatMessage, ChatMessage t1) {
                if (t1.getIndex() > chatMessage.getIndex()) {
                    return 1;
                }
                return -1;
            }
        };
        Collections.sort(mMultiDatas, comparator);
        return mMultiDatas;
    }

    /**
     * The argument becomes the new mode: true opens multi-select, as onMultiSelect passes, and
     * false closes it. Either way earlier picks are cleared, the host shows or hides its menu, and
     * every row is refreshed one at a time so the checkboxes appear or disappear.
     */
    public void setMultiSelectOff(boolean isShowDialog) {
        mMultiDatas.clear();
        getActivity().showMultiMenu(isShowDialog);
        isOpenMultiSelect = isShowDialog;
        for (int i = 0; i < mDatas.size(); i++) {
            notifyItem(mDatas.get(i));
        }
    }

    /**
     * Adds or overwrites members by user id without removing old ones, then redraws all rows so
     * names and avatars update.
     */
    public void setMemberList(List<GroupMember> groupMemberList) {
        for (GroupMember member : groupMemberList) {
            members.put(member.getUserId(), member);
        }
        notifyDataSetChanged();
    }

    /**
     * Every row shares header id 0; whether a header is drawn is decided by
     * LastSeenHeader.hasHeader.
     */
    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    @Override
    public LastSeenViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public void onBindHeaderViewHolder(LastSeenViewHolder viewholder, int position) {
        // Gives the marker row the same position-based bottom padding as chat rows.
        if (viewholder instanceof LastSeenViewHolder) {
            setBottomPadding(viewholder.itemView, position);
        }
    }

    /**
     * A sticky decoration that draws the last-seen marker above the row whose message id equals
     * the id given at construction, while the host reports the unread marker as visible.
     */
    public static class LastSeenHeader extends StickyHeaderDecoration {

        private final GroupChatAdapter adapter;
        private final String messageId;

        public LastSeenHeader(GroupChatAdapter adapter, String messageId) {
            super(adapter, false, false);
            this.adapter = adapter;
            this.messageId = messageId;
        }

        @Override
        protected RecyclerView.ViewHolder getHeader(
                RecyclerView parent,
                StickyHeaderDecoration.StickyHeaderAdapter adapter,
                int position) {
            // Builds and measures the header itself: width fixed to the parent's, height
            // unspecified, both less the parent's padding. It is then laid out at the origin so it
            // can be drawn.
            final GroupChatAdapter.LastSeenViewHolder holder = this.adapter.onCreateLastSeenViewHolder(parent);
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(), holder.itemView.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(), holder.itemView.getLayoutParams().height);
            holder.itemView.measure(childWidth, childHeight);
            holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
            return holder;
        }

        @Override
        protected int getHeaderTop(
                RecyclerView parent,
                View child,
                View header,
                int adapterPos,
                int layoutPos) {
            // The header is drawn at the decorated top of its row.
            return Objects.requireNonNull(parent.getLayoutManager()).getDecoratedTop(child);
        }

        @Override
        protected boolean hasHeader(RecyclerView parent, StickyHeaderDecoration.StickyHeaderAdapter adapter, int position) {
            // The host's visibility flag and an id match are both needed. With messageId m1, only
            // the row holding m1 gets the marker.
            boolean visibility = this.adapter.getActivity().unReadMessageVisibility();
            String currentId = this.adapter.getCurrentMessageId(position);
            currentId = currentId == null ? "" : currentId;
            return visibility && currentId.equals(messageId);
        }
    }

    /**
     * Builds a friend request from the card in the row's content: its friend id, avatar and name,
     * with the Card source type.
     */
    public AddFriendBean getFriendBean(int pos) {
        ChatMessage message = mDatas.get(pos);
        ContactCardModel contactCardModel = new com.google.gson.Gson().fromJson(message.getContent(), ContactCardModel.class);
        AddFriendBean bean = new AddFriendBean();
        bean.setIdFlag(contactCardModel.getFriendId());
        bean.setAvatar(contactCardModel.getAvatar());
        bean.setName(contactCardModel.getName());
        bean.setSource(AddFriendType.Card.getType());
        return bean;
    }

    /**
     * Removes the row and refreshes the rows after it, so their position-based binding, such as
     * the stored index and padding, is done again. With 10 rows, removing position 3 refreshes 6
     * rows starting at 3.
     */
    public void removeItem(int position) {
        mDatas.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, (mDatas.size() - position));
    }

    /**
     * Opens a profile for a message's sender. A FriendInfo row for that user whose delFlag is
     * "false" opens FriendInfoActivity; otherwise GroupMemberInfoActivity opens only when
     * Router.forbid returns true for the member's room. Both use request code 3, and unknown
     * senders do nothing.
     */
    private void startInfo(int pos) {
        GroupMember member = getSenderInfo(mDatas.get(pos).getSender());
        if (member == null) {
            return;
        }
        FriendInfo friendInfo = DataSupport.where("friend_id=? and delFlag=?", member.getUserId(), "false").findFirst(FriendInfo.class);
        if (friendInfo != null) {
            Intent intent = new Intent(mContext, FriendInfoActivity.class);
            intent.putExtra("friendInfoList", friendInfo);
            intent.putExtra("type", 1);
            mContext.startActivityForResult(intent, 3);
        } else {
            if (Router.INSTANCE.forbid(member.getRoomId())) {
                Intent intent = new Intent(mContext, GroupMemberInfoActivity.class);
                intent.putExtra("memberInfo", member);
                mContext.startActivityForResult(intent, 3);
            }
        }
    }

    /**
     * Returns null while no members are loaded or the id is absent; commonUserPresenter and
     * startInfo treat null as an unknown member.
     */
    public GroupMember getSenderInfo(String userId) {
        if (members.size() == 0) {
            return null;
        }
        return members.get(userId);
    }



    /**
     * Stops and releases the shared player; it is meant for when the host is finished with voice
     * playback.
     */
    public void release() {
        audioUtil.stopPlay();
        audioUtil.release();
    }
}
