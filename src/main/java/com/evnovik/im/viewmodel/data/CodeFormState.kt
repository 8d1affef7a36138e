/*
 * Holds an optional error message plus validity and resend flags, both false by default.
 */
package com.evnovik.im.viewmodel.data

data class CodeFormState(val error: String? = null, val isDataValid: Boolean = false, val isResend: Boolean = false)
