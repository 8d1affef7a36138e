/*
 * Shows a user's profile from an AddFriendBean passed in the intent and drives one action button:
 * invite when the bean has no room id, send a message when it has one. The bean arrives through
 * Companion.start under friend_key and is read in initView. While the screen exists it listens on
 * EventBus. When the shown user accepts a request, it stores the new room id and rebuilds the
 * button, so the next tap takes the chat path of InviteClickListener.
 */
package com.evnovik.im.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.application.MyApplication;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.model.AddFriendBean;
import com.evnovik.im.core.model.MessageEvent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class UserInfoActivity extends BaseToolbarActivity {

    /**
     * Created with a null marker, through the constructor that delegates to the private one.
     */
    public static final Companion Companion = new Companion(null);


    /**
     * Holds the same key literal used by Companion.start and initView.
     */
    private static final String FRIEND_KEY = "friend_key";

    /** The form the Kotlin callers use. */
    public static void start(Context context, AddFriendBean bean) {
        Companion.start(context, bean);
    }


    /**
     * May be null when the intent carries no bean; every read below checks for that.
     */
    private AddFriendBean friendModel;


    /**
     * Label and click handler follow the same rule as InviteClickListener. A bean with room id r1
     * shows send a message, while a null or empty room id shows the invite label.
     */
    private  final void initButton(AddFriendBean bean) {
        TextView btnInvite = (TextView) findViewById(R.id.btnInvite);
        CharSequence roomId;
        if (bean != null) {
            roomId = bean.getRoomId();
        } else {
            roomId = null;
        }
        btnInvite.setText(getString((roomId == null || roomId.length() == 0) ?
                R.string.add_invite_friend : R.string.send_a_message));

        ((TextView) findViewById(R.id.btnInvite)).setOnClickListener(new InviteClickListener(this, bean));
    }

    @Override
    protected void initView() {
        super.initView();
        String string = this.getString(R.string.view_user_info);
        this.setTitle(string);
        // The cast relies on Companion.start having stored an AddFriendBean under this key.
        this.friendModel = (AddFriendBean) this.getIntent().getSerializableExtra("friend_key");
        RoundImageView ivAvatar2 = (RoundImageView) this.findViewById(R.id.ivAvatar2);
        AddFriendBean bean = this.friendModel;
        ImageViewExtensionKt.loadAvatar(ivAvatar2, bean != null ? bean.getAvatar() : null);
        TextView tvUserName = (TextView) this.findViewById(R.id.tvUserName);
        bean = this.friendModel;
        tvUserName.setText(bean != null ? bean.getName() : null);
        TextView tvAccount = (TextView) this.findViewById(R.id.tvAccount);
        StringBuilder builder = (new StringBuilder()).append(this.getString(R.string.account));
        bean = this.friendModel;
        tvAccount.setText(builder.append(bean != null ? bean.getMobile() : null).toString());
        String uId = (bean = this.friendModel) != null ? bean.getUid() : null;
        String uid;
        // A missing uid shows the no_set string instead of a blank.
        if (uId == null) {
            uid = this.getString(R.string.no_set);
        } else {
            uid = uId;
        }

        TextView tvRegion = (TextView) this.findViewById(R.id.tvRegion);
        tvRegion.setText(this.getString(R.string.id) + "：" + uid);
        ImageView ivGender = (ImageView) this.findViewById(R.id.ivGender);
        bean = this.friendModel;
        String sex = bean != null ? bean.getSex() : null;
        // Only sex 0 gets ic_gender_12dp; any other value, null included, gets ic_feminie_12dp.
        ivGender.setImageResource(Intrinsics.areEqual((Object) sex, (Object) "0") ? R
                .mipmap.ic_gender_12dp : R.mipmap.ic_feminie_12dp);
        initButton(this.friendModel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_info);
        // Pairs with the unregister in onDestroy, so events arrive only while this activity
        // exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // Once the shown user accepts the request, store the new room and switch the button to chat.
    @Subscribe(

            threadMode = ThreadMode.MAIN
    )
    public final void onMessageEvent(MessageEvent messageEvent) {
        String target = messageEvent.getTarget();
        String behavior = messageEvent.getBehavior();
        if (Intrinsics.areEqual(target, "VerifyInfoActivity") && Intrinsics.areEqual(behavior, "agreeWithYou")) {
            ChatMessage eventMessage = messageEvent.getChatMessage();
            if (eventMessage != null) {
                ChatMessage chatMessage = eventMessage;
                AddFriendBean friend = this.friendModel;
                // idFlag is compared with the message sender; a null friendModel gives null, which
                // matches only a null sender.
                String socketId = friend != null ? friend.getIdFlag() : null;
                if (Intrinsics.areEqual(socketId, chatMessage.getSender())) {
                    CharSequence roomId = this.friendModel != null ? this.friendModel.getRoomId() : null;
                    // An existing room id means the button already shows the chat label, so
                    // nothing is redone.
                    if (roomId == null || roomId.length() == 0) {
                        AddFriendBean currentFriend = this.friendModel;
                        if (currentFriend != null) {
                            currentFriend.setRoomId(chatMessage.getRoomid());
                        }

                        this.initButton(this.friendModel);
                    }
                }
            }
        }

    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context, AddFriendBean bean) {
            // putExtra picks the Serializable overload, which initView reads back with
            // getSerializableExtra.
            context.startActivity((new Intent(context, UserInfoActivity.class)).putExtra("friend_key", bean));
        }

        public final void closeActivityExceptMain() {
            // Delegates to MyApplication; InviteClickListener calls it before opening a chat.
            MyApplication.closeActivityExceptMain();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
