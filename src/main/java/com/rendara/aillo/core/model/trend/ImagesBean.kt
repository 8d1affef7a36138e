/*
 * Wraps a single non-null url and implements Serializable for Java serialization.
 */
package com.rendara.aillo.core.model.trend

import java.io.Serializable

data class ImagesBean(var url: String) : Serializable
