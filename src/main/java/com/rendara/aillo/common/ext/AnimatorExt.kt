/*
 * Attaches a listener built from four optional lambdas, each a no-op by default, and returns it so
 * the caller can remove it later.
 */
package com.rendara.aillo.common.ext

import android.animation.Animator

fun Animator.addListener(onEnd: (Animator) -> Unit = {},
                         onStart: (Animator) -> Unit = {},
                         onCancel: (Animator) -> Unit = {},
                         onRepeat: (Animator) -> Unit = {}): Animator.AnimatorListener {
    val listener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {
            onRepeat(animator)
        }

        override fun onAnimationEnd(animator: Animator) {
            onEnd(animator)
        }

        override fun onAnimationCancel(animator: Animator) {
            onCancel(animator)
        }

        override fun onAnimationStart(animator: Animator) {
            onStart(animator)
        }

    }
    // Resolves to the Animator member method, not this extension, because a member wins over an
    // extension with a matching signature.
    addListener(listener)
    return listener
}
