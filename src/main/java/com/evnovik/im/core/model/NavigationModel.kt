package com.evnovik.im.core.model

/**
 * 导航菜单实体类
 * @property menuItem String
 * @property iconRes Int?
 */
data class NavigationModel(
        val menuItem: String,
        val iconRes: Int? = null)
