package com.evnovik.im.common.ext;

import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import h.a0.c.b_2;
import h.a0.d.l;
import h.t;

public final class ViewExtensionKt {
   /**
    * A disabled view is marked selected so selector drawables can style it; enabling clears that
    * state.
    */
   public static final void enable(TextView $this$enable, boolean enable) {
      l.b($this$enable, "$this$enable");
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

   public static final void afterTextChanged(EditText $this$afterTextChanged, b_2<? super String, t> afterTextChanged) {
      l.b($this$afterTextChanged, "$this$afterTextChanged");
      l.b(afterTextChanged, "afterTextChanged");
      // Each call adds another watcher that is never removed, so two calls fire both callbacks.
      $this$afterTextChanged.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable editable) {
            // A null editable reaches the callback as the text "null".
            afterTextChanged.invoke(String.valueOf(editable));
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            l.b(s, "s");
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            l.b(s, "s");
         }
      });
   }

   public static final View inflate(ViewGroup $this$inflate, int res) {
      l.b($this$inflate, "$this$inflate");
      // The parent supplies layout params, but the view is not attached; the caller must add it.
      View inflatedView = LayoutInflater.from($this$inflate.getContext()).inflate(res, $this$inflate, false);
      l.a(inflatedView, "LayoutInflater.from(this\u2026inflate(res, this, false)");
      return inflatedView;
   }

   public static final void setBoldText(TextView $this$setBoldText, boolean isBold) {
      l.b($this$setBoldText, "$this$setBoldText");
      TextPaint paint = $this$setBoldText.getPaint();
      l.a(paint, "paint");
      paint.setFakeBoldText(isBold);
   }
}
