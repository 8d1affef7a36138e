/*
 * Holds the APM app key and secret, each with a default value.
 */
package com.evnovik.im.core.model

data class ApmInfo(
        val appKey: String = "YOUR_APM_APP_KEY",
        val appSecret: String = "YOUR_APM_APP_SECRET",
)
