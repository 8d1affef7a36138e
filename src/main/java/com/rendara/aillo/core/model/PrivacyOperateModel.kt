/*
 * Pairs an integer type with a Boolean switch flag, both non-null and read-only.
 */
package com.rendara.aillo.core.model

data class PrivacyOperateModel(val type: Int, val switchFlag: Boolean)
