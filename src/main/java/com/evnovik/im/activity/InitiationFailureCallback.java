/*
 * Kotlin zero-argument callback that InviteClickListener passes as the second outcome to
 * CommonHelper.cryptoSettingCallback; invoking it toasts the initiation failure string taken from
 * the listener's activity.
 */
package com.evnovik.im.activity;

import com.evnovik.im.R;
import com.evnovik.im.common.ext.ContextExtensionKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class InitiationFailureCallback extends Lambda<Unit> implements Function0<Unit> {
   

   @Override
   public Unit invoke() {
      this.initiationFailure();
      return Unit.INSTANCE;
   }

   public final void initiationFailure() {
      String message = inviteClickListener.activity.getString(R.string.initiation_failure);
      ContextExtensionKt.toast(message);
   }

   final InviteClickListener inviteClickListener;

   InitiationFailureCallback( InviteClickListener listener) {
      // Arity 0 marks this Lambda as taking no arguments, matching Function0.
      super(0);
      this.inviteClickListener = listener;
   }
}
