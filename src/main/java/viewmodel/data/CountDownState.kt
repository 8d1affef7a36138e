/*
 * Holds the countdown text and whether it finished; these default to null and false.
 */
package viewmodel.data

data class CountDownState(
    val count: String? = null,
    val isDataFinish: Boolean = false
)
