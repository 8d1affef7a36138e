package com.evnovik.im.common.widget.index;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * The picker of the disappearing-message timer of a chat: a list of durations with the current
 * one checked; picking one closes it and reports the choice.
 */
public class IncinerateTimerPicker {
    private final Context context;
    private final List<PickerInfo> items;
    private Callback listener;
    private String roomId;
    private int value;

    public IncinerateTimerPicker(Context context, List<PickerInfo> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public Callback getListener() {
        return listener;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    /** The current value (seconds); the matching choice is shown checked. */
    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void show(View anchor) {
        String[] labels = new String[items.size()];
        int checked = -1;
        for (int i = 0; i < items.size(); i++) {
            labels[i] = items.get(i).getContent();
            if (items.get(i).getValue() == value) checked = i;
        }
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    PickerInfo picked = items.get(which);
                    value = picked.getValue();
                    if (listener != null) listener.onResult(picked);
                })
                .show();
    }
}
