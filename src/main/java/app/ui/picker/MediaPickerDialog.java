/*
 * Builds a fresh AlertDialog on each show call from the current camera label and the gallery
 * string. setCameraLabel and setListener therefore take effect on the next show. The listener
 * receives the index of the tapped item.
 */
package app.ui.picker;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.galvora.tech.getlanadating.R;

/**
 * Asks where a photo should come from: the camera (source 0) or the gallery (source 1). The
 * choice goes to the listener and the dialog closes; cancelling calls nothing.
 */
public class MediaPickerDialog {

    public interface MediaPickerListener {
        void onSourceSelected(int source);
    }

    private final Activity activity;
    /**
     * Starts as R.string.takepic; setCameraLabel changes only the text, not the index 0 reported
     * for it.
     */
    private String cameraLabel;
    private MediaPickerListener listener;

    public MediaPickerDialog(Activity activity) {
        this.activity = activity;
        this.cameraLabel = activity.getString(R.string.takepic);
    }

    public void setCameraLabel(String cameraLabel) {
        this.cameraLabel = cameraLabel;
    }

    public void setListener(MediaPickerListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The array order fixes the numbers: index 0 is the camera and index 1 is the gallery.
        String[] sources = new String[] { cameraLabel, activity.getString(R.string.desdelibrary) };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.picker_title);
        builder.setItems(sources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, a pick only closes the dialog.
                if (listener != null) {
                    listener.onSourceSelected(which);
                }
            }
        });
        // A null click listener, so this button only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
