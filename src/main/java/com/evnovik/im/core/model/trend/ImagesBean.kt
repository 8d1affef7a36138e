/*
 * Wraps one non-null image URL; Serializable for Java object streams.
 */
package com.evnovik.im.core.model.trend

import java.io.Serializable

data class ImagesBean(
    var url: String,
) : Serializable
