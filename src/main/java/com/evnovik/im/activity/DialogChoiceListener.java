/*
 * Turns the item picked in a three-item choice dialog into a 1-based code on a shared future,
 * after closing the dialog.
 */
package com.evnovik.im.activity;

import android.content.DialogInterface;

import com.evnovik.im.common.listener.SettableFuture;

final class DialogChoiceListener implements DialogInterface.OnClickListener {
    final SettableFuture future;

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Positions 0, 1 and 2 become 1, 2 and 3. Any other which value leaves the future unset.
        switch(which) {
            case 0:
                this.future.set(1);
                break;
            case 1:
                this.future.set(2);
                break;
            case 2:
                this.future.set(3);
        }

    }

    DialogChoiceListener(SettableFuture future) {
        this.future = future;
    }
}
