/*
 * Its protected methods let subclasses show a loading dialog built by Configs.createLoadingDialog
 * for the fragment's activity, then dismiss it when the work ends.
 */
package app.dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.galvora.tech.getlanadating.utils.Configs;

public class LoadingDialogFragment extends Fragment {

    private AlertDialog dialog;

    /**
     * Does nothing if showDialog was never called.
     */
    protected void dismissDialog(){
        if (dialog!=null){
            dialog.dismiss();
        }
    }

    protected void showDialog(){
        dialog = Configs.createLoadingDialog(getActivity());
        dialog.show();
    }
}
