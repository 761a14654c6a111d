/*
 * Lets the user choose between two kinds of examination for the selected region. Each image button
 * writes the naevus flag into the shared State, false for "sidus" and true for "nevadus", then
 * opens the examination list. Later screens, such as the history view, read that flag to decide
 * what to request and show. The region description is shown in the bold third message row.
 */
package pl.com.evvotor;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;

public class GroupActivity extends EvvotorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        setRegionMsg();

        font();

        final State state = StateImpl.getState(GroupActivity.this);

        ImageView imageButton = (ImageView) findViewById(R.id.group_sidus);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is set before navigating, so the next screen reads the choice just
                // made.
                state.setNaevus(false);
                Log.d("GroupActivity sidus", state.toString());
                goExamineList();
            }
        });

        ImageView imageButtonMulti = (ImageView) findViewById(R.id.group_nevadus);
        imageButtonMulti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                state.setNaevus(true);
                Log.d("GroupActivity nevadus", state.toString());
                goExamineList();
            }
        });
    }

    /**
     * Set fonts
     */
    private void font() {
        setFont((TextView) findViewById(R.id.top_bar_text));
        setFont((TextView) findViewById(R.id.region_msg_row1));
        setFont((TextView) findViewById(R.id.region_msg_row2));
        // The third row is bold because setRegionMsg writes the region description into it.
        setFontBold((TextView) findViewById(R.id.region_msg_row3));

        setFont((TextView) findViewById(R.id.group_neavus_msg_row1));
        setFont((TextView) findViewById(R.id.group_neavus_msg_row2));
        setFont((TextView) findViewById(R.id.group_sidus_msg_row1));
        setFont((TextView) findViewById(R.id.group_sidus_msg_row2));
    }

    @Override
    protected void setRegionMsg() {
        TextView textView = (TextView) findViewById(R.id.region_msg_row3);
        State state = StateImpl.getState(this);
        textView.setText(state.getRegion().getDescription());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            State state = StateImpl.getState(this);
            // Both branches call goBody, so Back leads to the body screen for either side of the
            // body.
            if (state.getRegion().isBodyFront()) {
                goBody();
            } else {
                goBody();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
