package com.evnovik.im.common.ext;

import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class ViewExtensionKt {
   /**
    * A disabled view is marked selected so selector drawables can style it; enabling clears that
    * state.
    */
   public static final void enable(TextView $this$enable, boolean enable) {
      Intrinsics.checkNotNullParameter($this$enable, "$this$enable");
      if (enable) {
         $this$enable.setClickable(true);
         $this$enable.setSelected(false);
         $this$enable.setEnabled(true);
      } else {
         $this$enable.setClickable(false);
         $this$enable.setEnabled(false);
         $this$enable.setSelected(true);
      }

   }

   public static final void afterTextChanged(EditText $this$afterTextChanged, Function1<? super String, Unit> afterTextChanged) {
      Intrinsics.checkNotNullParameter($this$afterTextChanged, "$this$afterTextChanged");
      Intrinsics.checkNotNullParameter(afterTextChanged, "afterTextChanged");
      // Each call adds another watcher that is never removed, so two calls fire both callbacks.
      $this$afterTextChanged.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable editable) {
            // A null editable reaches the callback as the text "null".
            afterTextChanged.invoke(String.valueOf(editable));
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Intrinsics.checkNotNullParameter(s, "s");
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            Intrinsics.checkNotNullParameter(s, "s");
         }
      });
   }

   public static final View inflate(ViewGroup $this$inflate, int res) {
      Intrinsics.checkNotNullParameter($this$inflate, "$this$inflate");
      // The parent supplies layout params, but the view is not attached; the caller must add it.
      View inflatedView = LayoutInflater.from($this$inflate.getContext()).inflate(res, $this$inflate, false);
      Intrinsics.checkNotNullExpressionValue(inflatedView, "LayoutInflater.from(this\u2026inflate(res, this, false)");
      return inflatedView;
   }

   public static final void setBoldText(TextView $this$setBoldText, boolean isBold) {
      Intrinsics.checkNotNullParameter($this$setBoldText, "$this$setBoldText");
      TextPaint paint = $this$setBoldText.getPaint();
      Intrinsics.checkNotNullExpressionValue(paint, "paint");
      paint.setFakeBoldText(isBold);
   }
}
