package com.evnovik.im.activity;

import android.content.DialogInterface;

/**
 * Shared, stateless button listener that only closes the dialog.
 */
final class DismissListener implements DialogInterface.OnClickListener {

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }

   public static final DismissListener INSTANCE = new DismissListener();
}
