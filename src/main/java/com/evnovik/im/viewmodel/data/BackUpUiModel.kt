/*
 * Holds one backup screen state: the backup items, a file size text and a BackUpViewModel state,
 * each null unless set.
 */
package com.evnovik.im.viewmodel.data

import com.evnovik.im.core.model.BackUpItem
import com.evnovik.im.viewmodel.BackUpViewModel

import java.util.ArrayList

data class BackUpUiModel(
    val showSuccess: ArrayList<BackUpItem>? = null,
    val fileSize: String? = null,
    val uiState: BackUpViewModel.UiState? = null
)
