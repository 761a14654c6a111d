/*
 * Shows a front-of-body image as a dialog and maps a touch on it to a body region.
 * BodyFragmentUtil turns the touch's raw screen point into a colour, and Region.getRegionByHex
 * turns the colour into a region. On a match the region is written to the shared State before the
 * group Intent starts; otherwise a BodyFragment listing Region.getFront() opens. State, group
 * Intent and fragment manager must all be set through the setters before show.
 */
package pl.com.evvotor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import pl.com.evvotor.R;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.dialog.util.BodyFragmentUtil;
import pl.com.evvotor.util.Region;

public class BodyFrontFragment extends DialogFragment {
    private ImageView bodyFrontButton;
    private FragmentManager fragmentManager;
    private BodyFragment bodyFragmentDialog;

    private Intent groupIntent;
    private State state;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.body_front_fragment_dialog, null /* root */);

        // Held in a field because getColour samples this same image on every touch.
        bodyFrontButton = (ImageView) view.findViewById(R.id.bodyfront_button);
        bodyFrontButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("BodyFrontActivity onTouch", v.toString());
                Log.d("BodyFrontActivity event", event != null ? event.toString() : "event is NULL");

                int colour = getColour((int) event.getRawX(), (int) event.getRawY());
                Region region = Region.getRegionByHex(colour);

                Log.d("colour", " hex: " + Integer.toHexString(colour) + " region: " + region);

                // A null region means the colour under the finger matched none, so the front
                // region list is offered instead.
                if (region != null) {
                    state.setRegion(region);
                    startActivity(groupIntent);
                } else {
                    bodyFragmentFrontDialogFragment();
                }

                // The event stays unconsumed, which lets the view's own touch handling run.
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    public void show() {
        // Without a fragment manager the call does nothing.
        if (fragmentManager != null) {
            show(fragmentManager, "BodyFrontFragment");
        }
    }

    public void cancel() {
        getDialog().cancel();
    }

    private int getColour(int x, int y) {
        return BodyFragmentUtil.getColour(x, y, bodyFrontButton);
    }

    private void bodyFragmentFrontDialogFragment() {
        bodyFragmentDialogFragment(Region.getFront());
    }

    /**
     * Shown through the child fragment manager. The list shares this dialog's State and Intent, so
     * choosing a row has the same effect as touching that region.
     */
    private void bodyFragmentDialogFragment(Object[] regions) {
        bodyFragmentDialog = new BodyFragment();
        bodyFragmentDialog.setFragmentManager(getChildFragmentManager());
        bodyFragmentDialog.setState(state);
        bodyFragmentDialog.setIntent(groupIntent);
        bodyFragmentDialog.setRegions(regions);
        bodyFragmentDialog.show();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setGroupIntent(Intent groupIntent) {
        this.groupIntent = groupIntent;
    }
}
