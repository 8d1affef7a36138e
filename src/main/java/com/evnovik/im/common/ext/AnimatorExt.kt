/*
 * Lets callers attach an Animator listener by giving only the callbacks they need; each one left
 * out does nothing. The listener is registered on the animator and also returned, so it can be
 * removed later.
 */
package com.evnovik.im.common.ext

import android.animation.Animator

/**
 * A single positional lambda binds to onEnd, but a trailing lambda outside the parentheses binds
 * to onRepeat, the last parameter.
 */
inline fun Animator.addListener(
    crossinline onEnd: (Animator) -> Unit = {},
    crossinline onStart: (Animator) -> Unit = {},
    crossinline onCancel: (Animator) -> Unit = {},
    crossinline onRepeat: (Animator) -> Unit = {}
) =
    object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {
            onRepeat.invoke(animator)
        }

        override fun onAnimationEnd(animator: Animator) {
            onEnd.invoke(animator)
        }

        override fun onAnimationCancel(animator: Animator) {
            onCancel.invoke(animator)
        }

        override fun onAnimationStart(animator: Animator) {
            onStart.invoke(animator)
        }
    }.also { addListener(it) }
