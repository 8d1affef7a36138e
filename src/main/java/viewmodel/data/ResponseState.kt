/*
 * Holds an optional error message and a success flag that defaults to false.
 */
package viewmodel.data

data class ResponseState(
    val error: String? = null,
    val isSuccess: Boolean = false
)
