/*
 * Checks once, in the constructor, whether the device reports a camera and a camera flash, and
 * builds a warning dialog naming whichever is missing. Callers decide with isDialogToShow and
 * isCameraFeatureBlocked, whose answers never change for the object's life.
 */
package pl.com.evvotor.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import pl.com.evvotor.R;

public class FeatureCameeraCheck {

    private boolean featureCamera;
    private boolean featureCameraFlash;

    public FeatureCameeraCheck(Context context) {
        PackageManager pm = context.getPackageManager();
        this.featureCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        this.featureCameraFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean isFeatureCamera() {
        return featureCamera;
    }


    public boolean isFeatureCameraFlash() {
        return featureCameraFlash;
    }

    /**
     * True only when there is no camera; a missing flash alone does not block.
     */
    public boolean isCameraFeatureBlocked() {
        return !isFeatureCamera();
    }

    /**
     * True when the camera, the flash or both are absent.
     */
    public boolean isDialogToShow() {
        return !(isFeatureCamera() && isFeatureCameraFlash());
    }

    public Dialog createDialog(Context context) {
        StringBuilder stringMessage = new StringBuilder();

        // The messages are appended with no separator, camera text first when both are missing;
        // with both present the text is empty.
        if (!isFeatureCamera()) {
            stringMessage.append(context.getString(R.string.featureCameraLack));
        }
        if (!isFeatureCameraFlash()) {
            stringMessage.append(context.getString(R.string.featrueCameraFlashLack));
        }

        // The dialog is created but not shown; the caller must call show.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.MyAlertTheme));
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(context.getString(R.string.alertDialogTitle));
        TextView valueTV = new TextView(alertDialog.getContext());

        valueTV.setText(stringMessage.toString());
        alertDialog.setView(valueTV);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, " OK ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return alertDialog;
    }
}
