package com.prireto.sc3.views;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;

import com.cellcrypt.nextgen.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.prireto.sc3.utils.Utils;

import generated.dialog.listener.click.DialogClickListeners;

public class Dialogs {
   /**
    * The parameters match DialogInterface.OnClickListener, so this can be passed as a method
    * reference.
    */
   public static void enablePushNotificationsOnClick(DialogInterface dialog, int which) {
      PrivateStorage.setBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, true);
   }

   /**
    * The flag is set to true up front and turned back off only when the Play Store route is
    * skipped. The resolution intent is sent when code is SERVICE_DISABLED or the Play Store is installed. A
    * cancelled intent just cancels the dialog and leaves the flag true.
    */
   public static void handlePlayServicesError(int code, Context context, String appName, DialogInterface dialog, int which) {
      PrivateStorage.setBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, true);

      try {
         if (code == ConnectionResult.SERVICE_DISABLED || Utils.isPlayStoreInstalled(context)) {
            GoogleApiAvailability.getInstance().getErrorResolutionPendingIntent(context, code, 880).send();
            return;
         }

         PrivateStorage.setBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, false);
         showPlayStoreDialog(context, appName);
      } catch (PendingIntent.CanceledException e) {
         dialog.cancel();
      }

   }

   public static void enablePushNotifications(DialogInterface dialog) {
      PrivateStorage.setBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, true);
   }

   public static void showPlayStoreDialog(Context context, String appName) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(context.getString(R.string.play_store_dialog_title));
      // appName must be non-null. It is lower-cased with the default locale and placed between the
      // two strings with single spaces.
      builder.setMessage(context.getString(R.string.play_store_dialog_message) + " " + appName.toLowerCase() + " " + context.getString(R.string.play_store_dialog_play_services));
      builder.setPositiveButton(context.getString(R.string.dialog_message_ok), DialogClickListeners.OK_BUTTON_LISTENER);
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   public interface ConfirmedClickListener {
      void onConfirmed();
   }

   public interface ContextMenuOption {
      int getDescriptionResource();
   }
}
