package com.evnovik.im.common.listener;

import android.animation.Animator;

/**
 * An Animator listener for callers that only care about the end of an animation.
 */
public abstract class AnimationCompleteListener implements Animator.AnimatorListener {
    @Override
    public abstract void onAnimationEnd(Animator animation);

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
