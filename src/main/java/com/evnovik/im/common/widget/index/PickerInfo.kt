package com.evnovik.im.common.widget.index

/**
 * One choice of a picker: its id, the text shown and the value it stands for (seconds, for the
 * disappearing-message timer).
 */
data class PickerInfo(val id: Int, val content: String, val value: Int)
