/*
 * Uploads the picture whose path is stored in State and acts on the server's JSON reply. A tap on
 * the send image shows a progress dialog and starts Connection.DownloadWebpageTask with one cached
 * PictureSendAlertDialog. Its getRequest reads the picture file and picks a request builder by
 * State mode. Its setResult closes the progress dialog and checks the reply. A reply that passes
 * is handed to the PictureAcceptFragment and the constructor's FragmentTransaction is committed;
 * otherwise an error alert opens whose OK button starts CameraActivity.
 */
package pl.com.evvotor.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import pl.com.evvotor.CameraActivity;
import pl.com.evvotor.R;
import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.connection.StateImpl;
import pl.com.evvotor.connection.EvvotorAlertDialog;
import pl.com.evvotor.json.JSONObjectUtil;
import pl.com.evvotor.json.Utils;

public class PictureSendFragment extends Fragment {

    /**
     * Committed only in setResult, after a reply passes every check, so anything the caller staged
     * in it takes effect only then.
     */
    private FragmentTransaction fragmentTransaction;
    private PictureAcceptFragment pictureAcceptFragment;
    /**
     * Created on first use by getPictureSendAlertDialog and reused for every later send.
     */
    private PictureSendAlertDialog pictureSendAlertDialog;
    private ProgressDialog progressDialog;

    public PictureSendFragment(FragmentTransaction fragmentTransaction, PictureAcceptFragment pictureAcceptFragment) {
        this.fragmentTransaction = fragmentTransaction;
        this.pictureAcceptFragment = pictureAcceptFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.picture_send_fragment, container, false);
        ImageView captureSendButton = (ImageView) view.findViewById(R.id.button_picture_send);
        captureSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("captureSendButton", "onClick");
                showProgressDialog();
                new Connection.DownloadWebpageTask(getPictureSendAlertDialog()).execute("");
            }
        });


        return view;
    }


    protected void showProgressDialog() {
        Log.d("showProgressDialog", toString());
        // The guard is the field, not isShowing: while the field is set, no new dialog is created,
        // even if the old one is off screen.
        if (progressDialog != null) {
            Log.d("showProgressDialog", "isShowing");
        } else {
            progressDialog = new ProgressDialog(getActivity(), R.style.MyAlertTheme);

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }
    }

    protected void dismissProgressDialog() {
        Log.d("dismissProgressDialog", toString());
        if (progressDialog != null) {

            if (progressDialog.isShowing()) {
                Log.d("dismissProgressDialog", "after dismiss");
                progressDialog.dismiss();
                // The field is cleared only after a showing dialog is dismissed, which lets the
                // next showProgressDialog build a fresh one.
                progressDialog = null;
            } else {
                Log.d("dismissProgressDialog", "isShowing: " + progressDialog.isShowing());
            }

        }
    }


    /**
     * Naevus mode wins over new-examine mode, and any other state gets the progress request; a
     * state with both flags set still gets the naevus request.
     */
    private String getRequest(String fileExtension, byte[] imageInByte) throws UnsupportedEncodingException {
        State state = StateImpl.getState(getActivity());
        return state.isNaevus() ?
                Connection.getRequestNaevus(state, fileExtension, imageInByte) :
                state
                        .isNewExamine() ? Connection.getRequestSidus(state, fileExtension, imageInByte)
                : Connection.getRequestProgres(state, fileExtension, imageInByte);

    }

    /**
     * The picture name is read from State only on the first call; later sends reuse that name even
     * if State has changed.
     */
    protected PictureSendAlertDialog getPictureSendAlertDialog() {
        if (pictureSendAlertDialog != null) {
            return pictureSendAlertDialog;
        }
        State state = StateImpl.getState(getActivity());
        Log.d("PictureSendFragment", "PictureName: " + state.getPictureName());
        String pictureName = state.getPictureName();
        pictureSendAlertDialog = new PictureSendAlertDialog(pictureName);
        return pictureSendAlertDialog;
    }

    private Intent getCameraIntent() {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        return intent;
    }

    /**
     * Shows a themed alert with string resource s as its body; OK closes any progress dialog and
     * the alert, then starts CameraActivity.
     */
    private void createAlertDialog(int s) {
        AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.MyAlertTheme)).create();
        alertDialog.setTitle(getString(R.string.alertDialogTitle));
        TextView valueTV = new TextView(alertDialog.getContext());

        valueTV.setText(getString(s));
        alertDialog.setView(valueTV);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, " OK ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismissProgressDialog();
                dialog.dismiss();
                startActivity(getCameraIntent());
            }
        });
        alertDialog.show();

    }


    private class PictureSendAlertDialog extends EvvotorAlertDialog {

        private String pictureName;

        private PictureSendAlertDialog(String pictureName) {
            this.pictureName = pictureName;
        }


        @Override
        public void evvotorShowDialog(int id) {
        }

        @Override
        public String getRequest() throws UnsupportedEncodingException {

            // Returns null when there is no name, the file is missing or reading fails; IO errors
            // are only printed.
            if (pictureName != null) {

                File imgFile = new File(pictureName);
                if (imgFile.exists()) {
                    try {

                        RandomAccessFile f = new RandomAccessFile(imgFile, "r");
                        // The buffer is sized from the file length cast to int and filled by one
                        // read call; the bytes go out with the fixed extension jpg.
                        byte[] pictureData = new byte[(int) f.length()];
                        f.read(pictureData);
                        f.close();
                        return PictureSendFragment.this.getRequest("jpg", pictureData);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        public void setResult(String result) {
            // Closed first so the progress dialog goes away for every reply, including one that
            // yields no JSON object.
            dismissProgressDialog();
            super.setResult(result);
            JSONObject jsonObject = getResultJSONObject();
            if (jsonObject == null) {
                return;
            }

            // A present exit_code other than "0" fails first; then fewer than 50 polygon entries;
            // then, in naevus mode only, a status "1" reply with risk below 0 or above 100. E.g.
            // exit_code "0", 60 polygon points and risk 120 in naevus mode shows the
            // polygonBorderSize alert. A missing exit_code skips the first check.
            if (jsonObject.has(Utils.EXIT_CODE) && !Utils.EXIT_CODE_OK.equals(jsonObject.optString(Utils.EXIT_CODE))) {
                createAlertDialog(R.string.progressErrorCode31);
            } else if (!JSONObjectUtil.isMarkers(jsonObject)) {
                createAlertDialog(R.string.polygonBorderSize);
            } else {
                State state = StateImpl.getState(getActivity());
                if (state.isNaevus() && JSONObjectUtil.isBadValueRisk(jsonObject)) {
                    createAlertDialog(R.string.polygonBorderSize);
                } else {
                    // The JSON is set before the commit, so the accept fragment already holds it
                    // when the transaction is applied.
                    pictureAcceptFragment.setJsonObject(jsonObject);
                    fragmentTransaction.commit();
                }
            }

        }

        @Override
        protected String getStringFromStrings(int resId) {
            return PictureSendFragment.this.getString(resId);
        }
    }
}
