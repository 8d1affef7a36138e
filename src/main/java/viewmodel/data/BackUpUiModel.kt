/*
 * Holds backed-up items, a preformatted file size and the view model's UiState, each nullable.
 */
package viewmodel.data

import com.rendara.aillo.core.model.BackUpItem
import viewmodel.BackUpViewModel

data class BackUpUiModel(
    val showSuccess: ArrayList<BackUpItem>? = null,
    val fileSize: String? = null,
    val uiState: BackUpViewModel.UiState? = null
)
