/*
 * Persists request state through LitePal; every property has a default, and notEmpty is a nullable
 * Boolean.
 */
package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

data class RequestRecord(
        var requestId: String? = null,
        var baseId: String? = null,
        var resend: Boolean = false,
        var notEmpty: Boolean? = false
) : DataSupport()
