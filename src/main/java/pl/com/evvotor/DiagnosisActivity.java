/*
 * Shows the diagnosis result for one examination. onCreate reads a JSON string from the intent
 * extra keyed by CameraActivity.JSON_OBJECT and parses it. When JSONObjectUtil reports a risk, it
 * paints an oval behind the result text, coloured from green through yellow to red, and writes the
 * "risk" value followed by "%". A parse failure is only printed, so the text stays as the layout
 * defines it. The image button opens the context history, and the back key returns to the examine
 * list.
 */
package pl.com.evvotor;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.json.JSONObjectUtil;

public class DiagnosisActivity extends EvvotorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);

        setRegionMsg();

        font();

        // The activity must be started with extras present, because getExtras() is dereferenced
        // directly before the string is read.
        String jsonObjectString = this.getIntent().getExtras().getString(CameraActivity.JSON_OBJECT);
        try {
            JSONObject jsonObject = new JSONObject(jsonObjectString);
            Log.d("ScoreActivity", jsonObject.toString());

            // Everything risk-related is drawn only from inside the try, so nothing is shown when
            // the JSON does not parse.
            setRisk(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ImageView imageButton = (ImageView) findViewById(R.id.to_contex_history);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        goContextHistory();
            }
        });

    }

    private void font() {
        setFont((TextView) findViewById(R.id.top_bar_text));
        setFont((TextView) findViewById(R.id.region_msg));
        setFont((TextView) findViewById(R.id.diagnosis_rl_container_text));
    }

    private void setRisk(JSONObject jsonObject) {
        if (JSONObjectUtil.isRisk(jsonObject)) {
            TextView text = (TextView) findViewById(R.id.diagnosis_rl_container_text);
            setBackgroundDrawable(jsonObject, text);
            setText(jsonObject, text);
        }
    }

    private void setBackgroundDrawable(JSONObject jsonObject, TextView text) {
        ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.getPaint().setColor(getRiskColor(JSONObjectUtil.getRiskInt(jsonObject)));
        text.setBackgroundDrawable(mDrawable);
    }
    
    private void setText(JSONObject jsonObject, TextView text) {
        if (JSONObjectUtil.isRisk(jsonObject)) {
            text.setText(jsonObject.optString("risk") + "%");
        }
    }

    
    private int getRiskColor(int risk) {
        // risk=0 -> green
        // risk=50 -> yellow
        // risk=100 -> red
        // risk=40 -> rgb(0.8*255,255,0)
        // risk=60 -> rgb(255,0.8*255,0)

        int retColor;

        if (risk < 50) {
            // Integer arithmetic: risk 40 gives 40*255/100 = 102, doubled to 204, so the colour is
            // rgb(204, 255, 0), and risk 0 gives pure green.
            retColor = Color.rgb((2*(risk*255/100)), 255, 0);

        } else if (risk == 50) {
            retColor = Color.YELLOW;
            
        } else {
            // This mirrors the lower branch. Risk 60 gives (100-60)*255/100 = 102, doubled to 204,
            // so the colour is rgb(255, 204, 0), and risk 100 gives pure red.
            retColor = Color.rgb(255, (2*(((100-risk)*255/100))), 0);
        }
        
        return retColor;
    }
    
    
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key routes the user to the examine list instead of the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goExamineList();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
