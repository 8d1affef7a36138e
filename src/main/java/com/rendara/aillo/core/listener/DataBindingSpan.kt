package com.rendara.aillo.core.listener

/**
 * 用实现该接口在数据集中标记Span,使Span生成{@link android.text.SpannableString}时
 * 可以获取上下文数据进行处理.
 */
interface DataBindingSpan
