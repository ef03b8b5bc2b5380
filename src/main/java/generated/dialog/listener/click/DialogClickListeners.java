package generated.dialog.listener.click;

import android.content.DialogInterface;

/**
 * Click listeners shared by dialogs.
 */
public final class DialogClickListeners {
    /** An OK button: closes its dialog. */
    public static final DialogInterface.OnClickListener OK_BUTTON_LISTENER = (dialog, which) -> dialog.dismiss();

    private DialogClickListeners() {
    }
}
