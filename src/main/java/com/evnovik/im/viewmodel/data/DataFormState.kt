package com.evnovik.im.viewmodel.data

/**
 * Data validation state of the form.
 */
data class DataFormState(val error: Int? = null,
                        val isMobile: Boolean = true,
                        val isDataValid: Boolean = false)
