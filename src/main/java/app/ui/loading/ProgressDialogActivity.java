/*
 * Keeps a reference to the single loading dialog built by Configs.createLoadingDialog, so that
 * subclasses can show and dismiss it around server calls.
 */
package app.ui.loading;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.utils.Configs;

/**
 * Base of the screens that show a loading dialog while they wait for the server. Holds at most
 * one dialog; showProgressDialog replaces it on each call.
 */
public class ProgressDialogActivity extends AppCompatActivity {

    /**
     * Null whenever no dialog is showing.
     */
    private AlertDialog dialog;

    protected void showProgressDialog() {
        // Dismisses any earlier dialog first, so repeated calls never leave a dialog on screen
        // with no reference to it.
        hideProgressDialog();
        dialog = Configs.createLoadingDialog(this);
        dialog.show();
    }

    protected void hideProgressDialog() {
        // Lets this run before showProgressDialog has ever created a dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
