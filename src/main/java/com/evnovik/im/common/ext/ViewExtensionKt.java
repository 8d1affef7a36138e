/*
 * View helpers for toggling a text view's clickable, enabled and selected states together,
 * forwarding an EditText's final text to a callback, inflating a layout for a parent without
 * attaching it, and switching synthetic bold on a text view's paint.
 */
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
   public static final void enable(TextView textView, boolean enable) {
      Intrinsics.checkNotNullParameter(textView, "textView");
      // Selected is always set to the opposite of enabled, so a disabled view ends up selected.
      if (enable) {
         textView.setClickable(true);
         textView.setSelected(false);
         textView.setEnabled(true);
      } else {
         textView.setClickable(false);
         textView.setEnabled(false);
         textView.setSelected(true);
      }

   }

   public static final void afterTextChanged(EditText editText, Function1<? super String, Unit> afterTextChanged) {
      Intrinsics.checkNotNullParameter(editText, "editText");
      Intrinsics.checkNotNullParameter(afterTextChanged, "afterTextChanged");
      editText.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable editable) {
            // String.valueOf turns a null Editable into the text "null" rather than failing.
            afterTextChanged.invoke(String.valueOf(editable));
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Only the non-null check runs; before and during changes are ignored.
            Intrinsics.checkNotNullParameter(s, "s");
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            Intrinsics.checkNotNullParameter(s, "s");
         }
      });
   }

   public static final View inflate(ViewGroup parent, int res) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      // Passing the parent with attachToRoot false gives the view the parent's layout params
      // without adding it to the parent.
      View inflatedView = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
      Intrinsics.checkNotNullExpressionValue(inflatedView, "LayoutInflater.from(this\u2026inflate(res, this, false)");
      return inflatedView;
   }

   public static final void setBoldText(TextView textView, boolean isBold) {
      Intrinsics.checkNotNullParameter(textView, "textView");
      TextPaint paint = textView.getPaint();
      Intrinsics.checkNotNullExpressionValue(paint, "paint");
      // Fake bold thickens strokes at draw time without changing the typeface.
      paint.setFakeBoldText(isBold);
   }
}
