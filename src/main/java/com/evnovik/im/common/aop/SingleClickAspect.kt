/*
 * Runs each method marked with SingleClick only when ClickUtil does not report a fast repeat for
 * that method, and otherwise drops the call silently.
 */
package com.evnovik.im.common.aop

import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import org.aspectj.lang.reflect.MethodSignature

@Aspect
class SingleClickAspect {

    @Pointcut("execution(@com.evnovik.im.common.aop.SingleClick * *(..)) || execution(@com.evnovik.im.common.aop.SingleClick * *(..))")
    fun methodAnnotated() {}

    @Around("methodAnnotated()")
    @Throws(Throwable::class)
    fun aroundJoinPoint(joinPoint: ProceedingJoinPoint) {
        val signature = joinPoint.signature as MethodSignature
        val method = signature.method ?: joinPoint.proceed().run { return }
        if (!method.isAnnotationPresent(SingleClick::class.java)) return
        val singleClick: SingleClick? = method.getAnnotation(SingleClick::class.java)

        // The annotation's value is passed on as the interval, with 0 used when no annotation is
        // read.
        val value: Long = singleClick?.value ?: 0
        // The key is built from the Method, so every instance of a class shares one throttle per
        // method.
        val key = method.toString()

        if (!ClickUtil.isFastDoubleClick(value, key)) {
            joinPoint.proceed()
        }
    }
}
