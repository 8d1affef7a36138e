package com.rendara.aillo.core.listener

import android.text.Spannable

/**
 * 标记SPAN是在Data中取得的,通常都不是静态文本中的Span
 */
interface DirtySpan{
    /**
     * 参数文本是否包含了某些需要被替换的脏内容
     */
    fun isDirty(text:Spannable):Boolean
}
