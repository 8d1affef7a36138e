/*
 * Holds a code form's error text, a validity flag and a resend flag; both flags default to false.
 */
package viewmodel.data

data class CodeFormState(
    val error: String? = null,
    val isDataValid: Boolean = false,
    val isResend: Boolean = false
)
