/*
 * Shows a dialog that lists body regions, one row per entry of the regions array, and acts on a
 * tap on a row. The inner adapter builds each row with a holder that writes the region's
 * description and tags both the row and its text view with itself. The adapter's onClick reads
 * that tag back, records the region in the shared State and starts the stored Intent. Regions,
 * State, Intent and fragment manager must be set before show.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import pl.com.evvotor.R;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.util.Region;

public class BodyFragment extends DialogFragment {
    private Object[] regions;
    private FragmentManager fragmentManager;
    private Intent intent;
    private State state;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.body_fragment_dialog, null /* root */);

        ImageView bodyFragmentButton = (ImageView) view.findViewById(R.id.body_fragment_button);
        bodyFragmentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        // The adapter reads the outer fragment's regions, State and Intent, so these must be set
        // before the list is drawn.
        BodyFragmentElement bfe = new BodyFragmentElement(R.layout.body_fragment_element);

        ListView lv = (ListView) view.findViewById(R.id.listView);
        lv.setAdapter(bfe);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    public void show() {
        if (fragmentManager != null) {
            show(fragmentManager, "BodyFragment");
        }
    }

    public void cancel() {
        getDialog().cancel();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setRegions(Object[] regions) {
        this.regions = regions;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    private class BodyFragmentElement extends ArrayAdapter<View> implements View.OnClickListener {
        private int layoutResourceId;

        /**
         * ArrayAdapter gets no item list here; getCount and getView are overridden to read the
         * outer regions array instead.
         */
        private BodyFragmentElement(int layoutResourceId) {
            super(getActivity().getApplicationContext(), layoutResourceId);
            this.layoutResourceId = layoutResourceId;
        }

        public int getCount() {
            // Throws if setRegions was never called, since regions is then null.
            return regions.length;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View row = inflater.inflate(layoutResourceId, parent, false);
            row.setOnClickListener(this);

            // Every entry must be a Region, or this cast throws ClassCastException.
            BodyFragmentHolder bfh = new BodyFragmentHolder(row, (Region) regions[position], this);
            row.setTag(bfh);

            return row;
        }

        public void onClick(View v) {
            Log.d("BodyFragmentElement", "onClick : " + v.toString());
            Log.d("BodyFragmentElement", "onClick : " + v.getTag());

            // The row and its text view both carry the holder as their tag, so a tap on either one
            // lands here with the right region.
            BodyFragmentHolder bfh = (BodyFragmentHolder) v.getTag();

            // The region is stored before startActivity, so it is already in State when the
            // activity starts.
            state.setRegion(bfh.region);
            startActivity(intent);
        }
    }

    private static class BodyFragmentHolder {
        private View row;
        private Region region;

        private BodyFragmentHolder(View row, Region region, View.OnClickListener ocl) {
            this.row = row;
            this.region = region;
            setData(ocl);
        }

        /**
         * The text view is tagged too because it takes its own clicks; without the tag those
         * clicks would arrive with no holder.
         */
        private void setData(View.OnClickListener ocl) {
            TextView tv = (TextView) row.findViewById(R.id.body_fragment_element_text);
            tv.setText(region.getDescription());

            tv.setTag(this);
            tv.setOnClickListener(ocl);
        }
    }
}
