/*
 * Implements the chat composer bar: it inflates the input layout into itself and wires the emoji
 * panel, the audio record button, the send, camera, album and more buttons, and the
 * disappearing-message timer wheel. The bar switches between a collapsed state (multi-line text
 * field with send button) and an expanded state (single-line field with the extra items row),
 * using the isShowOpen flag and the visibility of other_items. Panel switching between keyboard,
 * emoji and extension containers goes through the InputAwareLayout given to initEmoji, so those
 * buttons do nothing until it is set. setRoomId builds the timer picker and loads the room's
 * stored timer, and the timer wheel stays inert before it runs.
 */
package com.evnovik.im.common.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.evnovik.im.common.R;
import com.evnovik.im.common.ext.TextWatcherExtKt;
import com.evnovik.im.common.listener.AudioTouchCallback;
import com.evnovik.im.common.utils.DataHelper;
import com.evnovik.im.common.utils.SoftInputHelper;
import com.evnovik.im.common.utils.Theme;
import com.evnovik.im.common.widget.index.Callback;
import com.evnovik.im.common.widget.index.IncinerateTimerPicker;
import com.evnovik.im.common.widget.index.PickerInfo;
import com.evnovik.im.core.database.RoomSettingRecords;
import com.evnovik.im.core.database.dao.RoomSettingHelper;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InputBarLayout extends LinearLayout {
    public InputBarLayout(Context context) {
        this(context, null);
    }

    public InputBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Null until setInputBarListener is called; every call site checks for null, so events raised
     * before then are dropped.
     */
    InputBarListener inputBarListener;
    /**
     * Set only by initEmoji; the emoji, more and reset paths skip their panel work while it is
     * null.
     */
    @Nullable
    private InputAwareLayout rootLinearLayout;
    /**
     * True once the user opens the extra items, and cleared by a length-changing edit or by
     * inputOperate. collapse returns early while it is true, so this flag keeps the expanded state
     * from being undone.
     */
    boolean isShowOpen;
    /**
     * Last status reported by the record button's touch callback; only reset reads it.
     */
    private int audioState;
    private String roomId;
    private boolean isCrypto;
    /**
     * Created by setRoomId; until then a tap on the timer wheel does nothing.
     */
    private IncinerateTimerPicker pickerDialog;

    public InputBarLayout(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from the constructor; inflating with this as the parent attaches the layout's children,
     * which is why later findViewById calls on this view find them.
     */
    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.input_chat_layout, this);
        final EmojiEditText text = root.findViewById(R.id.chatInput);
        final MyEmojiView view = root.findViewById(R.id.evMenu);
        view.setView(new OnEmojiClickListener() {
            @Override
            public final void onEmojiClick(@NotNull final EmojiImageView emoji, @NotNull Emoji imageView) {
                // A negative selection index means the field reports no cursor, in which case the
                // emoji is appended at the end.
                int start = text == null ? 0 : text.getSelectionStart();
                int end = text == null ? 0 : text.getSelectionEnd();
                if (start < 0) {
                    if (text != null) {
                        text.append(imageView.getUnicode());
                    }
                } else {
                    if (text != null) {
                        Editable editable = text.getText();
                        if(editable != null) {
                            // min and max normalise a selection dragged backwards: start 7, end 3
                            // replaces characters 3 to 7 with the emoji; equal values insert at
                            // the cursor.
                            editable.replace(Math.min(start, end), Math.max(start, end), imageView.getUnicode(), 0, imageView.getUnicode().length());
                        }
                    }
                }
                // The chosen emoji is recorded in the recent and variant stores, then the tapped
                // image is refreshed so it shows that variant.
                view.getRecent().addEmoji(imageView);
                view.getVariant().addVariant(imageView);
                emoji.updateEmoji(imageView);
            }
        }, new OnEmojiBackspaceClickListener() {
            @Override
            public final void onEmojiBackspaceClick(View view) {
                // Simulates a backspace key press from the soft keyboard
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                // The DEL event goes through the field's normal key handling, so it removes the
                // character before the cursor or the selected text.
                text.dispatchKeyEvent(event);
            }
        });
        ((AudioRecorderButton) root.findViewById(R.id.btnAudioRecord)).setAnchor(this);
        ((AudioRecorderButton) root.findViewById(R.id.btnAudioRecord)).setAudioTouchCallback(new AudioTouchCallback() {
            @Override
            public final void onTouchCallback(int status) {
                // Only stores the status; reset later decides from it whether recording UI must be
                // restored.
                audioState = status;
            }
        });
        initAudioButton();
        ((ImageView) root.findViewById(R.id.ivShowOther)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The flag is raised before expand so that any collapse call while the bar is open
                // returns early.
                isShowOpen = true;
                expand();
            }
        });
        // A mutable holder is needed because the watcher lambdas can only capture effectively
        // final locals.
        Ref.IntRef startLength = new Ref.IntRef();
        startLength.element = 0;
        // Remembers the length before each edit; an edit that changes it collapses the expanded items
        TextWatcherExtKt.textWatcher((EmojiEditText) root.findViewById(R.id.chatInput), watcher -> {
            watcher.beforeTextChanged((s, start, count, after) -> {
                // Captures the length before the edit so onTextChanged can tell whether the edit
                // changed it.
                startLength.element = String.valueOf(((EmojiEditText) root.findViewById(R.id.chatInput)).getText()).length();
                return Unit.INSTANCE;
            });
            watcher.onTextChanged((s, start, before, count) -> {
                if (s != null && s.length() > 0) {
                    // Replacing one character with another keeps the length (5 to 5), so the flag
                    // stays and collapse returns early; typing a character (5 to 6) clears the
                    // flag so the collapse below goes through. Edits that leave the text empty
                    // skip this block.
                    if (startLength.element != s.length()) {
                        isShowOpen = false;
                    }
                    // Uses the visibility-based isShowOpen(), not the field, so collapse runs only
                    // when the extra items are actually showing.
                    if (isShowOpen()) {
                        collapse();
                    }
                }
                return Unit.INSTANCE;
            });
            watcher.afterTextChanged(editable -> {
                // Forwarded for every edit, including the clear done after a send.
                if (inputBarListener != null) {
                    inputBarListener.afterTextChanged(editable);
                }
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
        ((LinearLayout) root.findViewById(R.id.layout_edit)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The edit overlay hides itself, focuses the field and opens the keyboard before
                // inputOperate collapses the bar.
                LinearLayout layout = (LinearLayout) root.findViewById(R.id.layout_edit);
                layout.setVisibility(GONE);
                ((EmojiEditText) root.findViewById(R.id.chatInput)).requestFocus();
                SoftInputHelper.openSoftKeyboard((EmojiEditText) root.findViewById(R.id.chatInput));
                inputOperate();
            }
        });
        ((ImageView) root.findViewById(R.id.ivTimerWheel)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Stays null until setRoomId has run.
                if (pickerDialog != null) {
                    pickerDialog.show(it);
                }
            }
        });
        ((EmojiEditText) root.findViewById(R.id.chatInput)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View p0) {
                inputOperate();
            }
        });
        ((ImageView) root.findViewById(R.id.ivSendButton)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The text is trimmed before the check, so "  hi " sends "hi" while
                // whitespace-only input is neither sent nor cleared. The field is cleared even
                // when no listener is set.
                String inputText = ((EmojiEditText) root.findViewById(R.id.chatInput)).getText().toString();
                inputText = inputText.trim();
                if (!TextUtils.isEmpty(inputText)) {
                    if (inputBarListener != null) {
                        inputBarListener.sendTextMessage(inputText);
                    }
                    ((EmojiEditText) root.findViewById(R.id.chatInput)).setText("");
                }
            }
        });
        ((ImageView) root.findViewById(R.id.ivChatMore)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View p0) {
                // Resets the emoji icon first; then a tap while the extension container is the
                // current input switches back to the keyboard, and any other tap shows the
                // extension panel. The listener is told in both cases.
                emojiNormal();
                if (Objects.equals(rootLinearLayout == null ? null : rootLinearLayout.getCurrentInput(), (KeyboardHeightFrameLayout) root.findViewById(R.id.extContainerContainerLayout))) {
                    hideConversationExtension();
                    if (rootLinearLayout != null) {
                        rootLinearLayout.showSoftkey((EmojiEditText) root.findViewById(R.id.chatInput));
                    }
                } else {
                    showConversationExtension();
                }

                if (inputBarListener != null) {
                    inputBarListener.onChatMoreClick();
                }
            }
        });
        ((ImageView) root.findViewById(R.id.ivChatCamera)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View p0) {
                if (inputBarListener != null) {
                    inputBarListener.onChatCameraClick();
                }
            }
        });
        ((ImageView) root.findViewById(R.id.ivChatAlbum)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View p0) {
                if (inputBarListener != null) {
                    inputBarListener.onChatAlbumClick();
                }
            }
        });
        ((ImageView) root.findViewById(R.id.chatEmoji)).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View p0) {
                // Same toggle for the emoji container: the icon's selected state follows whether
                // the emoji panel is being shown or the keyboard is coming back.
                if (Objects.equals(rootLinearLayout == null ? null : rootLinearLayout.getCurrentInput(), (KeyboardHeightFrameLayout) root.findViewById(R.id.emotionContainerFrameLayout))) {
                    if (rootLinearLayout != null) {
                        rootLinearLayout.showSoftkey((EmojiEditText) root.findViewById(R.id.chatInput));
                    }
                    updateEmojiIcon(false);
                } else {
                    showEmotionLayout();
                    updateEmojiIcon(true);
                }

                if (inputBarListener != null) {
                    inputBarListener.onChatEmojiClick();
                }
            }
        });
    }

    private void initAudioButton() {
        // Any theme position other than 0 uses the blue microphone icon.
        if (Theme.Companion.getThemePosition() != 0) {
            ((AudioRecorderButton) findViewById(R.id.btnAudioRecord)).setImageResource(R.mipmap.mic_icon_blue);
        } else {
            ((AudioRecorderButton) findViewById(R.id.btnAudioRecord)).setImageResource(R.mipmap.mic_icon);
        }
    }

    private void showConversationExtension() {
        if (rootLinearLayout != null) {
            rootLinearLayout.show((EmojiEditText) findViewById(R.id.chatInput), (KeyboardHeightFrameLayout) findViewById(R.id.extContainerContainerLayout));
        }
    }

    private void hideConversationExtension() {
    }

    /**
     * Clears the flag before collapse, because collapse returns immediately while it is set.
     */
    private void inputOperate() {
        isShowOpen = false;
        collapse();
        emojiNormal();

        if (inputBarListener != null) {
            inputBarListener.onOperate();
        }
    }


    /**
     * A positive timer marks the wheel selected and shows the tip; zero hides both. If
     * getPickerInfo returns null the tip becomes visible but keeps its previous text.
     */
    private void setTimerWheel(RoomSettingRecords records) {
        ((ImageView) findViewById(R.id.ivTimerWheel)).setSelected(records.getDisappearingMessage() > 0);
        ((TextView) findViewById(R.id.tvTimerWheelTip)).setVisibility(records.getDisappearingMessage() > 0 ? View.VISIBLE : View.GONE);
        if (records.getDisappearingMessage() > 0) {
            PickerInfo pickerInfo = DataHelper.INSTANCE.getPickerInfo(records.getDisappearingMessage(), getContext());
            if (pickerInfo != null) {
                ((TextView) findViewById(R.id.tvTimerWheelTip)).setText(getContext().getString(R.string.disappearing_message_tip, pickerInfo.getContent()));
            }
        }

    }

    private void showEmotionLayout() {
        if (rootLinearLayout != null) {
            rootLinearLayout.show((EmojiEditText) findViewById(R.id.chatInput), (KeyboardHeightFrameLayout) findViewById(R.id.emotionContainerFrameLayout));
        }
    }

    /**
     * The input type is compared first so the multi-line setup and the caret move to the end run
     * only after expand has made the field single-line, not on every keystroke. The button row is
     * restored only when ivShowOther is GONE, as expand leaves it; after tmpStyle it is INVISIBLE,
     * so that branch is skipped.
     */
    public final void collapse() {
        if (isShowOpen) return;
        if (((EmojiEditText) findViewById(R.id.chatInput)).getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)) {
            ((EmojiEditText) findViewById(R.id.chatInput)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            ((EmojiEditText) findViewById(R.id.chatInput)).setSingleLine(false);
            ((EmojiEditText) findViewById(R.id.chatInput)).setMaxLines(3);
            ((EmojiEditText) findViewById(R.id.chatInput)).setSelection(((EmojiEditText) findViewById(R.id.chatInput)).getText().toString().length());
        }
        // Shows the expand toggle and send button again and hides the divider and the extra items
        // row.
        ImageView showOther = (ImageView) findViewById(R.id.ivShowOther);
        if (showOther.getVisibility() == GONE) {
            showOther.setVisibility(View.VISIBLE);
            ImageView sendButton = (ImageView) findViewById(R.id.ivSendButton);
            sendButton.setVisibility(View.VISIBLE);
            ImageView line = (ImageView) findViewById(R.id.viewLine);
            line.setVisibility(GONE);
            LinearLayout otherItems = (LinearLayout) findViewById(R.id.other_items);
            otherItems.setVisibility(GONE);
        }
    }

    /**
     * 还原成原始状态
     */
    public final void emojiNormal() {
        ImageView view = (ImageView) findViewById(R.id.chatEmoji);
        view.setSelected(false);
    }

    public final void endAudio() {
        ((AudioRecorderButton) findViewById(R.id.btnAudioRecord)).endAudio();
    }

    /**
     * Reverses collapse: shows the extra items, hides the toggle and send button, and makes the
     * field a plain single-line text input. The divider is made INVISIBLE, so it keeps its layout
     * space.
     */
    public final void expand() {
        LinearLayout otherItems = (LinearLayout) findViewById(R.id.other_items);
        otherItems.setVisibility(VISIBLE);
        ImageView showOther = (ImageView) findViewById(R.id.ivShowOther);
        showOther.setVisibility(GONE);
        ImageView line = (ImageView) findViewById(R.id.viewLine);
        line.setVisibility(INVISIBLE);
        ImageView sendButton = (ImageView) findViewById(R.id.ivSendButton);
        sendButton.setVisibility(GONE);
        ((EmojiEditText) findViewById(R.id.chatInput)).setInputType(InputType.TYPE_CLASS_TEXT);
        ((EmojiEditText) findViewById(R.id.chatInput)).setMaxLines(1);
        EditText text = (EmojiEditText) findViewById(R.id.chatInput);
        // Changing the input type can move the caret, so it is placed back at the end of the text.
        text.setSelection(String.valueOf(text.getText()).length());
    }

    public final EmojiEditText getChatInput() {
        EmojiEditText chatInput = (EmojiEditText) findViewById(R.id.chatInput);
        return chatInput;
    }

    public final ChatMore getChatMore() {
        return (ChatMore) findViewById(R.id.chatMore);
    }

    public final void initEmoji(Activity activity, EvnoVikMapView mapView, @NotNull InputAwareLayout rootInputAwareLayout) {
        ((ChatMore) findViewById(R.id.chatMore)).initRootView(activity, mapView);

        rootLinearLayout = rootInputAwareLayout;
    }

    /**
     * Reports the actual visibility of the extra items row, whereas the isShowOpen field records
     * the user's request to open it; the text watcher relies on this method.
     */
    public final boolean isShowOpen() {
        LinearLayout otherItems = (LinearLayout) findViewById(R.id.other_items);
        return otherItems.getVisibility() == VISIBLE;
    }

    /**
     * Also closes any attached panel through the root layout and clears the emoji icon, whatever
     * the audio state.
     */
    public final void reset() {
        // audioState holds the last status reported by the record button's touch callback. The
        // restore steps below run only for STATE_RECORDING.
        if (audioState == AudioRecorderButton.STATE_RECORDING) {
            // Makes the input row visible again and sets the recording dialog's tip text and stops
            // its timer.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.input_layout);
            linearLayout.setVisibility(View.VISIBLE);
            ((AudioRecorderButton) findViewById(R.id.btnAudioRecord)).getmDialogManager().updateTips(getContext().getString(R.string.release_your_finger_and_cancel_sending));
            ((AudioRecorderButton) findViewById(R.id.btnAudioRecord)).getmDialogManager().stopTime();
        }
        if (rootLinearLayout != null) {
            rootLinearLayout.hideAttachedInput(true);
        }
        emojiNormal();
    }

    public final void setChatMore(@NotNull ChatMore.OnMoreItemClickListener onMoreItemClickListener) {
        ((ChatMore) findViewById(R.id.chatMore)).setOnMoreItemClickListener(onMoreItemClickListener);
    }

    public final void setFinishRecorderCallBack(@NotNull AudioRecorderButton.AudioFinishRecorderCallBack callback) {
        ((AudioRecorderButton) findViewById(R.id.btnAudioRecord)).setFinishRecorderCallBack(callback);
    }

    public final void setInputBarListener(@NotNull InputBarListener inputBarListener) {
        this.inputBarListener = inputBarListener;
    }

    /**
     * Builds a fresh picker on each call. Its callback saves the chosen value for this room,
     * refreshes the wheel, then invokes update. The wheel is shown only for crypto rooms. With a
     * null roomId the picker still exists, but its results are ignored and no stored setting is
     * loaded.
     */
    public final void setRoomId(String roomId,boolean isCrypto,Function0<Unit> update) {
        this.roomId = roomId;
        this.isCrypto = isCrypto;

        pickerDialog = new IncinerateTimerPicker(getContext(), DataHelper.INSTANCE.getIncinerates(getContext()));
        pickerDialog.setRoomId(roomId);
        pickerDialog.setListener(new Callback() {
            @Override
            public void onResult(@NotNull PickerInfo pickerInfo) {
                if (roomId != null) {
                    RoomSettingRecords records = RoomSettingHelper.INSTANCE.saveDisappearingMessage(roomId, pickerInfo.getValue());
                    setTimerWheel(records);
                    update.invoke();
                }
            }
        });
        ((ImageView) findViewById(R.id.ivTimerWheel)).setVisibility(isCrypto ? View.VISIBLE : View.GONE);
        if (roomId != null) {
            RoomSettingRecords records = RoomSettingHelper.INSTANCE.initRoomSetting(roomId);
            // Seeds the picker with the stored timer so the dialog opens on the room's current
            // setting.
            pickerDialog.setValue(records.getDisappearingMessage());

            setTimerWheel(records);
        }
    }

    /**
     * Shows the input layout and hides llNoInputLayout; showNoInputLayout does the opposite.
     */
    public final void showInputLayout() {
        LinearLayout llInputLayout = (LinearLayout) findViewById(R.id.llInputLayout);
        llInputLayout.setVisibility(View.VISIBLE);
        llInputLayout = (LinearLayout) findViewById(R.id.llNoInputLayout);
        llInputLayout.setVisibility(View.GONE);
    }

    public final void showNoInputLayout() {
        LinearLayout llInputLayout = (LinearLayout) findViewById(R.id.llInputLayout);
        llInputLayout.setVisibility(View.GONE);
        llInputLayout = (LinearLayout) findViewById(R.id.llNoInputLayout);
        llInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resembles the collapsed look, but ivShowOther becomes INVISIBLE, which keeps its space and
     * makes collapse skip its restore branch.
     */
    public final void tmpStyle() {
        ImageView view = (ImageView) findViewById(R.id.ivShowOther);
        view.setVisibility(INVISIBLE);
        view = (ImageView) findViewById(R.id.ivSendButton);
        view.setVisibility(View.VISIBLE);
        view = (ImageView) findViewById(R.id.viewLine);
        view.setVisibility(GONE);
        LinearLayout otherItems = (LinearLayout) findViewById(R.id.other_items);
        otherItems.setVisibility(GONE);
    }

    /**
     * Selected means the emoji panel is the active input; emojiNormal clears the same flag.
     */
    public final void updateEmojiIcon(boolean isSelected) {
        ImageView chatEmoji = (ImageView) findViewById(R.id.chatEmoji);
        chatEmoji.setSelected(isSelected);
    }

    /**
     * Receives the bar's user actions; onOperate fires when the text field or the edit overlay is
     * tapped, after the bar has collapsed.
     */
    public interface InputBarListener {
        void onChatMoreClick();

        void afterTextChanged(Editable s);

        void onChatEmojiClick();

        void onChatCameraClick();

        void onChatAlbumClick();

        void sendTextMessage(String text);

        void onOperate();
    }

}
