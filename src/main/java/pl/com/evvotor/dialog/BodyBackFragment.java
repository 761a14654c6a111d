/*
 * Shows a back-of-body image as a dialog and turns a touch on it into a body region. The touch's
 * raw screen position goes through BodyFragmentUtil to a colour, which Region.getRegionByHex maps
 * to a region. On a match the region is stored in the shared State and the group Intent is
 * started; otherwise a BodyFragment listing the back regions opens. The fragment manager, State
 * and group Intent come from the setters and must be set before show.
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

public class BodyBackFragment extends DialogFragment {
    private ImageView bodyBackButton;
    private FragmentManager fragmentManager;
    private BodyFragment bodyFragmentDialog;

    private Intent groupIntent;
    private State state;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.body_back_fragment_dialog, null /* root */);

        bodyBackButton = (ImageView) view.findViewById(R.id.bodyback_button);
        bodyBackButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("BodyFrontActivity onTouch", v.toString());
                Log.d("BodyFrontActivity event", event != null ? event.toString() : "event is NULL");

                // Raw coordinates are relative to the screen, not the image; BodyFragmentUtil maps
                // them onto the image.
                int colour = getColour((int) event.getRawX(), (int) event.getRawY());
                Region region = Region.getRegionByHex(colour);

                Log.d("colour", " hex: " + Integer.toHexString(colour) + " region: " + region);

                // Null means the colour matched no region, so the user picks from the list
                // instead.
                if (region != null) {
                    state.setRegion(region);
                    startActivity(groupIntent);
                } else {
                    bodyFragmentBackDialogFragment();
                }

                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    public void show() {
        if (fragmentManager != null) {
            show(fragmentManager, "BodyBackFragment");
        }
    }

    /**
     * Works only while the dialog exists, since getDialog() is null before onCreateDialog.
     */
    public void cancel() {
        getDialog().cancel();
    }

    private int getColour(int x, int y) {
        return BodyFragmentUtil.getColour(x, y, bodyBackButton);
    }

    private void bodyFragmentBackDialogFragment() {
        bodyFragmentDialogFragment(Region.getBack());
    }

    /**
     * Uses the child fragment manager so the list dialog nests under this one. It passes the same
     * State and Intent, so picking a row ends the same way as a direct hit.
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
