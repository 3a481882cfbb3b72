/*
 * Keeps one shared holder for a dialog and a dismissed flag: getInstance lazily creates the single
 * instance with double-checked locking, and dismissDialog closes any showing dialog and clears the
 * reference.
 */
package util;

import android.app.Dialog;

public class DialogManager {


    private static DialogManager instance = null;

    public static DialogManager getInstance() {
        if (instance == null) {
            synchronized (DialogManager.class) {
                if (instance == null) {
                    instance = new DialogManager();
                }
            }
        }
        return instance;
    }

    private DialogManager() {
        dialog = null;
    }

    private Dialog dialog;
    private boolean dialogDismissed = true;


    /**
     * Sets the flag before dismissing and clears the reference even if dismiss throws, so the
     * returned field is null on both paths.
     */
    public Dialog dismissDialog() {
        try {
            dialogDismissed = true;
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = null;
        }catch (Exception e){
            dialog = null;
        }
        return dialog;
    }

    public boolean isDismissed() {
        return dialogDismissed;
    }
}
