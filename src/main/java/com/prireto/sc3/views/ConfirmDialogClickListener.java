/*
 * Turns a dialog button click into an onConfirmed call, whichever button was pressed. With a null
 * listener the click does nothing.
 */
package com.prireto.sc3.views;

import android.content.DialogInterface;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
   private final Dialogs.ConfirmedClickListener listener;

   ConfirmDialogClickListener(Dialogs.ConfirmedClickListener listener) {
      this.listener = listener;
   }

   public void onClick(DialogInterface dialog, int which) {
      if (this.listener != null) {
         this.listener.onConfirmed();
      }

   }
}
