/*
 * Menu entry pairing a label with an optional icon resource id that defaults to null.
 */
package com.rendara.aillo.core.model

data class NavigationModel(val menuItem: String, val iconRes:Int ?= null)
