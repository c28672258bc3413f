package com.galvora.tech.getlanadating.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests permissions through the given activity. Its onRequestPermissionsResult must
 * match the request codes 1 (location), 3 (storage) and 5 (camera).
 */
public class PermissionHelper {


    Activity activity;

    public PermissionHelper(Activity act) {
        this.activity = act;
    }

    /**
     * Only fine location counts, so coarse alone returns false.
     */
    public boolean hasLocationPermission() {
        int locationPermission = ContextCompat.checkSelfPermission(ContextUtils.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        return locationPermission == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasCameraPermission() {
        int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        return cameraPermission == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCameraPermission() {
        // When a rationale is due, only a toast is shown and no request is made, so no permission
        // callback follows.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example, if the request has been denied previously.
            Toast.makeText(activity, "Camera permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();

        } else {
            // Camera permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    5);
        }
    }

    public void requestLocationPermission() {
        // When a rationale is due, only the dialog is shown and no request is made, so
        // onRequestPermissionsResult is never called.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example, if the request has been denied previously.
            Configs.showErrorDialog("No podemos obtener su localizacion. Accede a Configuración, busque LANA y habilite el servicio de Ubicación, para que pueda ver las personas que están cerca de usted.", activity);

        } else {
            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    public boolean hasStoragePermission() {
        int storagePermission = ContextCompat.checkSelfPermission(ContextUtils.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return storagePermission == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        // As with camera, the rationale case shows a toast and makes no request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example, if the request has been denied previously.
            Toast.makeText(activity, "External Storage permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();

        } else {
            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    3);
        }
    }
}
