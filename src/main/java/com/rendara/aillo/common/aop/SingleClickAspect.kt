/*
 * Wraps each method annotated with SingleClick and runs it only when ClickUtil reports no repeat
 * within the annotation's interval, keyed by the method's signature string.
 */
package com.rendara.aillo.common.aop

import java.lang.reflect.Method

import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import org.aspectj.lang.reflect.MethodSignature

/**
 * 防抖面向切面类
 *
 */
@Aspect
class SingleClickAspect {
    @Pointcut("execution(@com.rendara.aillo.common.aop.SingleClick * *(..))")
    fun methodAnnotated() {
    }

    @Around("methodAnnotated()")
    @Throws(Throwable::class)
    fun aroundJoinPoint(joinPoint: ProceedingJoinPoint) {
        val methodSignature: MethodSignature = joinPoint.signature as MethodSignature
        // 得到被切面修饰的方法
        val method: Method? = methodSignature.getMethod()
        // With no resolved method the call proceeds unchecked.
        if (method == null) {
            joinPoint.proceed()
            return
        }
        // 判断这个方法是否有这个注解
        if (!method.isAnnotationPresent(SingleClick::class.java)) return
        val singleClick: SingleClick? = method.getAnnotation(SingleClick::class.java)
        // Method.toString includes the declaring class and parameter types, so same-named methods
        // on different classes are tracked separately.
        if (!ClickUtil.isFastDoubleClick(singleClick?.value ?: 0L, method.toString())) joinPoint.proceed()
    }
}
