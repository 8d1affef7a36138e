package com.rendara.aillo.core.listener

/**
 * 让要展示的Entity实现这个接口，提供获取IndexName的方法。
 */
interface IndexBarEntity {
    /**
     * 类别信息
     */
    val indexName: String
}
