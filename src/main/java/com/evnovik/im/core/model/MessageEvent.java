/*
 * A mutable event object whose constructors always set target, set behavior in every form but the
 * one-argument one, and then fill only the payload fields their parameters name. Every other field
 * keeps its Java default (null, 0 or false) until a setter changes it. Senders pick the
 * constructor that fits the behavior, and receivers read the fields that behavior implies, so both
 * sides must agree on which fields a given target and behavior carry.
 */
package com.evnovik.im.core.model;

import com.evnovik.im.core.database.ChatCollectionMessage;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.Conversation;
import com.evnovik.im.core.database.FavoriteRecord;
import android.os.Bundle;
import java.util.List;

/**
 * The one EventBus event of the app: target names the receiving screen, behavior what happened;
 * the other fields carry what that behavior needs.
 */
public class MessageEvent {
    /**
     * target is the only field that every constructor sets; behavior stays null when the
     * one-argument constructor is used.
     */
    private String target;
    private String behavior;
    private ChatMessage chatMessage;
    private ChatCollectionMessage chatCollectionMessage;
    private FavoriteRecord favoriteRecord;
    private Conversation conversation;
    private List<ChatMessage> messages;
    private RoomMessages roomMessages;
    private InputModel inputModel;
    private Bundle bundle;
    /**
     * consume and bundle are filled together, and only by the (target, behavior, consume, bundle)
     * constructor; otherwise consume is false and bundle is null.
     */
    private boolean consume;
    /**
     * progress is set by the chat-message and collection-message progress constructors; speed has
     * no constructor and stays 0 unless setSpeed is called.
     */
    private int progress;
    private long speed;
    /**
     * type comes only from the int-and-String constructor, while roomId is also filled by the
     * group-name constructor, so roomId alone does not tell which constructor built the event.
     */
    private int type;
    private int num;
    private String roomId;
    private String groupName;
    private String content;
    private boolean isShowCount;
    private boolean isIncludeMe;
    private boolean isReSend;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public ChatCollectionMessage getChatCollectionMessage() {
        return chatCollectionMessage;
    }

    public void setChatCollectionMessage(ChatCollectionMessage chatCollectionMessage) {
        this.chatCollectionMessage = chatCollectionMessage;
    }

    public FavoriteRecord getFavoriteRecord() {
        return favoriteRecord;
    }

    public void setFavoriteRecord(FavoriteRecord favoriteRecord) {
        this.favoriteRecord = favoriteRecord;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public RoomMessages getRoomMessages() {
        return roomMessages;
    }

    public void setRoomMessages(RoomMessages roomMessages) {
        this.roomMessages = roomMessages;
    }

    public InputModel getInputModel() {
        return inputModel;
    }

    public void setInputModel(InputModel inputModel) {
        this.inputModel = inputModel;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public boolean isConsume() {
        return consume;
    }

    /**
     * isConsume and getConsume read the same field, so either accessor name returns the same
     * value.
     */
    public boolean getConsume() {
        return consume;
    }

    public void setConsume(boolean consume) {
        this.consume = consume;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isShowCount() {
        return isShowCount;
    }

    public void setShowCount(boolean isShowCount) {
        this.isShowCount = isShowCount;
    }

    public boolean isIncludeMe() {
        return isIncludeMe;
    }

    public void setIncludeMe(boolean isIncludeMe) {
        this.isIncludeMe = isIncludeMe;
    }

    public boolean isReSend() {
        return isReSend;
    }

    public void setReSend(boolean isReSend) {
        this.isReSend = isReSend;
    }

    public MessageEvent(String target) {
        this.target = target;
    }

    public MessageEvent(String target, String behavior) {
        this.target = target;
        this.behavior = behavior;
    }

    /**
     * Delegates to the two-argument form, so target and behavior are set before the message; the
     * four-argument progress constructor also chains through here.
     */
    public MessageEvent(String target, String behavior, ChatMessage chatMessage) {
        this(target, behavior);
        this.chatMessage = chatMessage;
    }

    /**
     * A null literal as the third argument resolves to the ChatMessage overload, because boolean
     * cannot be null; this overload needs a literal true or false.
     */
    public MessageEvent(String target, String behavior, boolean isIncludeMe) {
        this(target, behavior);
        this.isIncludeMe = isIncludeMe;
    }

    public MessageEvent(String target, String behavior, ChatMessage chatMessage, int progress) {
        this(target, behavior, chatMessage);
        this.progress = progress;
    }

    /**
     * Chains straight to the two-argument form, so chatMessage stays null and only the collection
     * message and progress are set.
     */
    public MessageEvent(String target, String behavior, ChatCollectionMessage chatCollectionMessage, int progress) {
        this(target, behavior);
        this.chatCollectionMessage = chatCollectionMessage;
        this.progress = progress;
    }

    /**
     * This constructor and the next differ only in the type of the third parameter: an int selects
     * type, while a String selects groupName; both store roomId.
     */
    public MessageEvent(String target, String behavior, int type, String roomId) {
        this(target, behavior);
        this.type = type;
        this.roomId = roomId;
    }

    /**
     * A null groupName still resolves here, since the int overload cannot take null.
     */
    public MessageEvent(String target, String behavior, String groupName, String roomId) {
        this(target, behavior);
        this.groupName = groupName;
        this.roomId = roomId;
    }

    public MessageEvent(String target, String behavior, boolean consume, Bundle bundle) {
        this(target, behavior);
        this.consume = consume;
        this.bundle = bundle;
    }
}
