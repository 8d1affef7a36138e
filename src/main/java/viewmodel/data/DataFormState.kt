/*
 * Holds an optional numeric error, a mobile flag that defaults to true and a validity flag that
 * defaults to false.
 */
package viewmodel.data

data class DataFormState(
    val error: Int? = null,
    val isMobile: Boolean = true,
    val isDataValid: Boolean = false
)
