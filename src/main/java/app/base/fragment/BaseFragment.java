package app.base.fragment;

import app.dialog.LoadingDialogFragment;

/**
 * Base of the main screen's pages. The loading dialog (showDialog / dismissDialog) comes from
 * LoadingDialogFragment.
 */
public class BaseFragment extends LoadingDialogFragment {
}
