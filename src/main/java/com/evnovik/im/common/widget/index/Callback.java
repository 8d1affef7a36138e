package com.evnovik.im.common.widget.index;

/**
 * Hears the choice made in a picker.
 */
public interface Callback {
    void onResult(PickerInfo pickerInfo);
}
