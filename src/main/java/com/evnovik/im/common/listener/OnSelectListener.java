package com.evnovik.im.common.listener;

/**
 * Events of a selectable text bubble and its pop-up menu.
 */
public interface OnSelectListener {
    void onTextSelected(CharSequence content);

    void onTextLongClick(int start, int end);

    void onClick();

    void onRecallClick();

    void onMultiSelect();

    void onDeleteClick();

    void onForwardClick(String text);

    void onFavoriteClick();
}
