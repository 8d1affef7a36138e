package com.evnovik.im.common.aop

/**
 * 方法防抖注解类
 *
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class SingleClick(val value: Long = 500L)// 自定义间隔时间，默认500毫秒
