/*
 * Shows a project information image as a dialog that closes on a touch or by itself about three
 * seconds after show. show starts a background thread that sleeps and then calls cancel. The touch
 * listener calls the same cancel, so both paths share its null guard.
 */
package pl.com.evvotor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import pl.com.evvotor.R;

public class ProjInfoFragment extends DialogFragment {
    private ImageView poigButton;
    private FragmentManager fragmentManager;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.proj_info_fragment_dialog, null /* root */);

        poigButton = (ImageView) view.findViewById(R.id.poig_button);
        poigButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("ProjInfoFragment onTouch", v.toString());
                // Any touch on the image closes the dialog at once; the timer thread keeps running
                // and later calls cancel again.
                cancel();

                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    public void show() {
        if (fragmentManager != null) {
            new CloseThread().start();

            show(fragmentManager, "BodyFrontFragment");
        }
    }

    public void cancel() {
        // The guard covers cancel running before the dialog exists.
        if (getDialog() != null) {
            getDialog().cancel();
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private class CloseThread extends Thread {
        /**
         * Delay in milliseconds before the automatic close.
         */
        private static final long SLEEP = 3000;

        public void run() {
            try {
                sleep(SLEEP);
                cancel();
            } catch (InterruptedException ex) {
                // If the thread is interrupted, the timer does not close the dialog.
                Log.e("auto close dialog", "InterruptedException", ex);
                ex.printStackTrace();
            }
        }
    }
}
