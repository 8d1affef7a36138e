/*
 * Mutable header state: a dot flag and a count, defaulting to false and zero.
 */
package com.evnovik.im.core.model

data class ContactsHeaderModel(
    var showDot: Boolean = false,
    var count: Int = 0
)
