/*
 * Lists the examinations downloaded for the current region, narrows the list as a name is typed,
 * and starts a new check under a new name. onCreate sends a request with this activity as its
 * caller. The JSON reply comes back through setResult to fillHistory, which sorts the
 * "lista_badan" array by name, keeps it in jsonObject and installs an ExamineElement adapter. That
 * field is read by both the duplicate-name check and the live filter, so neither has any effect
 * until a reply has arrived. Tapping a row stores that element in State and moves on, while the
 * photo button sends a second request whose reply opens the camera screen.
 */
package pl.com.evvotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.DownloadWebpageCaller;
import pl.com.evvotor.connection.EvvotorAlertDialog;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.util.FeatureCameeraCheck;

public class ExamineListActivity extends EvvotorActivity implements DownloadWebpageCaller {

    /**
     * The whole string must be one or more letters, digits, dots or whitespace. It is used both
     * for the submitted name and by MyInputFilter on each inserted chunk.
     */
    private static final String REGEX = "^[a-zA-Z0-9\\.\\s]+$";
    /**
     * Sorted copy built by sortJSONArray. It stays null until a reply containing "lista_badan" has
     * been parsed.
     */
    private JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examine_list);

        setRegionMsg();

        font();
        setFont((TextView) findViewById(R.id.top_bar_text));
        setFont((TextView) findViewById(R.id.photo_button_text));

        final State state = StateImpl.getState(ExamineListActivity.this);

        ImageView imageButtonHist = (ImageView) findViewById(R.id.photo_button);
        imageButtonHist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText input = (EditText) findViewById(R.id.photo_check_name);
                Editable value = input.getText();
                Log.d("Dialog", value.toString());
                // The name is trimmed first, so "  abc " is checked as "abc". An empty name, a
                // name that fails REGEX or a name already listed makes the click do nothing, with
                // no message.
                String checkName = value.toString().trim();
                if (!checkName.equals("")) {
                    if (checkName.matches(REGEX)) {
                        // The match is exact and case-sensitive, and it is made against the full
                        // downloaded list, not the filtered one.
                        if (!isExistCheckName(checkName)) {
                            // The name is stored before the camera check, so it is kept in State
                            // even when the CAMERA dialog is shown instead.
                            state.setCheckName(checkName);
                            FeatureCameeraCheck fcameraCheck = new FeatureCameeraCheck(ExamineListActivity.this);
                            // A blocked camera shows the CAMERA dialog instead of sending the request.
                            if (fcameraCheck.isCameraFeatureBlocked()) {
                                showDialog(EvvotorAlertDialog.CAMERA);
                            } else {
                                // The download task reports to creditInfo, which carries message
                                // kind WARNING and the intent that opens CameraActivity.
                                final CreditInfoX creditInfo = getCreditInfo();
                                creditInfo.setMessageKind(CreditInfoX.WARNING);
                                creditInfo.setMyIntent(new Intent(v.getContext(), CameraActivity.class));
                                showProgressDialog();
                                new Connection.DownloadWebpageTask(creditInfo).execute("");
                            }
                        }
                    }
                }
            }
        });
        EditText input = (EditText) findViewById(R.id.photo_check_name);
        // Any inserted chunk with another character is dropped whole. For example, pasting "ab-c"
        // inserts nothing.
        input.setFilters(new InputFilter[]{new MyInputFilter()});
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("TextWatcher", "onTextChanged: " + s);
                // Each change reruns the filter against the full stored list, never against the
                // previously filtered rows.
                filterHistory(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The dialog opened here is closed in setResult when the list reply comes back.
        showProgressDialog();
        new Connection.DownloadWebpageTask(this).execute("");
    }

    /**
     * Set fonts
     */
    private void font() {
        setFont((TextView) findViewById(R.id.top_bar_text));
        setFont((TextView) findViewById(R.id.region_msg));
        setFont((TextView) findViewById(R.id.photo_button_text));
    }

    /**
     * Returns false while no list has been loaded, so any valid name is accepted then. An element
     * without "name" reads as "", which never equals the non-empty name passed in.
     */
    private boolean isExistCheckName(String checkName) {
        boolean existCheckName = false;
        if (jsonObject != null && jsonObject.has("lista_badan")) {
            JSONObject array_element;
            JSONArray jsonArray = jsonObject.optJSONArray("lista_badan");
            for (int i = 0; i < jsonArray.length(); ++i) {
                array_element = jsonArray.optJSONObject(i);
                if (array_element.optString("name").equals(checkName)) {
                    existCheckName = true;
                    break;
                }
            }
        }

        return existCheckName;
    }

    /**
     * Keeps the elements whose name contains the trimmed text, case-sensitively. Every string
     * contains "", so clearing the field shows the whole list again. The adapter is kept, and only
     * its array is swapped.
     */
    private void filterHistory(String reg) {

        if (reg != null && jsonObject != null && jsonObject.has("lista_badan")) {
            JSONObject array_element;
            String trimmed = reg.trim();
            final JSONArray jsonArrayNew = new JSONArray();
            JSONArray jsonArray = jsonObject.optJSONArray("lista_badan");

            for (int i = 0; i < jsonArray.length(); ++i) {
                array_element = jsonArray.optJSONObject(i);
                if (array_element.optString("name").contains(trimmed)) {
                    jsonArrayNew.put(array_element);
                }
            }

            final ListView listView = (ListView) findViewById(R.id.listView);
            ListAdapter listAdapter = listView.getAdapter();
            // This is also false when no adapter has been set yet, because instanceof is false for
            // null.
            if (listAdapter instanceof ExamineElement) {
                ExamineElement examineElement = (ExamineElement) listAdapter;
                examineElement.setJsonArray(jsonArrayNew);
                // The adapter's own ArrayAdapter list is never filled, since rows come from
                // jsonArray. clear() is called here for its change notification, which makes the
                // ListView redraw from the new array.
                examineElement.clear();

            }
        }
    }

    /**
     * A reply that cannot be parsed is printed and ignored, so the list stays as it was.
     */
    private void fillHistory(String result) {
        try {
            fillHistory(new JSONObject(result));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void fillHistory(JSONObject jsonObject) throws JSONException, IOException {
        // A reply without "lista_badan" leaves both the stored list and the current adapter
        // untouched.
        if (jsonObject.has("lista_badan")) {
            this.jsonObject = sortJSONArray(jsonObject);
            ExamineElement ea = new ExamineElement(this, R.layout.examine_element, this.jsonObject,
                                                          this);
            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(ea);
        }
    }

    /**
     * interface
     */
    public void setResult(String result) {
        // The dialog is dismissed before parsing, so it closes even when the reply is malformed.
        dismissProgressDialog();
        fillHistory(result);
    }

    /**
     * interface
     */
    public String getRequest() {
        Log.d("PhotoActivity", StateImpl.getState(this).toString());

        // The request is built from the current State, which holds the region chosen on earlier
        // screens.
        return Connection.getRequestChecksByParticularRegionNames(StateImpl.getState(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always leads to the group screen, and the key is reported as handled.
            goGroup();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Returns a new object that holds only the sorted "lista_badan" array. Every element must be an
     * object; one without "name" sorts as an empty name.
     */
    private JSONObject sortJSONArray(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("lista_badan");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getJSONObject(i));
        }
        // Names are compared ignoring case, so "abc" sorts before "Abd". Collections.sort is
        // stable, so equal names keep their downloaded order.
        Collections.sort(list, new JSONObjectComparator());
        JSONObject jsonObj = new JSONObject();
        // Any other keys of the reply are not carried into the new object.
        jsonObj.put("lista_badan", new JSONArray(list));
        return jsonObj;

    }

    /**
     * Orders elements by "name" ignoring case. A missing name reads as "" and sorts first.
     */
    private static class JSONObjectComparator implements Comparator<JSONObject> {

        public int compare(JSONObject lhsObject, JSONObject rhsObject) {
            String lhs = lhsObject.optString("name");
            String rhs = rhsObject.optString("name");

            return lhs.compareToIgnoreCase(rhs);
        }
    }

    /**
     * Fixed separator image. It is package-visible so that HistoryActivity can place it between
     * rows.
     */
    static class ActionSeparatorView extends ImageView {

        public ActionSeparatorView(final Context context) {
            super(context);
            setImageDrawable(getResources().getDrawable(R.drawable.separator));
        }
    }

    /**
     * Accepts only letters, digits, dots and whitespace.
     */
    private static class MyInputFilter implements InputFilter {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null keeps the inserted text as typed, and "" discards it. A deletion has
            // an empty source, which gets "" back and so deletes as normal.
            return source.toString().matches(REGEX) ? null : "";
        }
    }

    /**
     * Adapter whose rows come from jsonArray, with getCount overridden to match. The inherited
     * ArrayAdapter item list stays empty. It serves as the click listener for every row and its
     * children.
     */
    private static class ExamineElement extends ArrayAdapter<View>
            implements View.OnClickListener {
        private int layoutResourceId;
        private Context context;
        private JSONArray jsonArray;
        private ExamineListActivity ela;

        private ExamineElement(Context context, int layoutResourceId, JSONObject jsonObject, ExamineListActivity ela) throws JSONException {
            super(context, layoutResourceId);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.jsonArray = jsonObject.getJSONArray("lista_badan");
            this.ela = ela;
        }

        @Override
        public int getCount() {
            return this.jsonArray.length();
        }

        /**
         * Each call inflates a fresh row and ignores convertView, so rows are never reused. The
         * row gets a holder bound to the element at position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View row = inflater.inflate(this.layoutResourceId, parent, false);
            row.setOnClickListener(this);
            ExamineHolder holder = new ExamineHolder(row, this.jsonArray.optJSONObject(position), this);
            row.setTag(holder);

            return row;
        }

        /**
         * The row, its text and its image all carry the holder as their tag and share this
         * listener, so a click on any of them resolves the same element.
         */
        public void onClick(View v) {
            Log.d("ExamineElement", "onClick" + v);
            ExamineHolder holder = (ExamineHolder) v.getTag();
            StateImpl.getState(this.ela).setJsonCheckName(holder.getJsonElement());
            this.ela.goExamine();
        }

        /**
         * Replaces the rows source. The caller must trigger a redraw afterwards, which
         * filterHistory does through clear().
         */
        public void setJsonArray(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }
    }

    /**
     * Binds one JSON element to one inflated row and wires that row's children to the shared
     * listener.
     */
    private static class ExamineHolder {
        private View row;
        private JSONObject jsonElement;
        private View.OnClickListener ocl;

        private ExamineHolder(View row, JSONObject jsonElement, View.OnClickListener ocl) {
            this.row = row;
            this.jsonElement = jsonElement;
            this.ocl = ocl;
            setData();
        }

        /**
         * Both children are tagged with this holder, so onClick can reach the element whichever
         * child was tapped.
         */
        private void setData() {
            // examine_element_text
            TextView tv = (TextView) this.row.findViewById(R.id.examine_element_text);
            tv.setTag(this);
            tv.setText(this.jsonElement.optString("name"));
            tv.setOnClickListener(this.ocl);

            ImageView iv = (ImageView) this.row.findViewById(R.id.examine_element_image);
            iv.setTag(this);
            iv.setOnClickListener(this.ocl);
        }

        private JSONObject getJsonElement() {
            return jsonElement;
        }
    }
}
