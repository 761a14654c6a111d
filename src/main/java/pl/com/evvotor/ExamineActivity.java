/*
 * Shows the examine screen for the current region and check name. From here the user either starts
 * a new examination or opens the context history. Starting an examination first checks whether the
 * camera feature is blocked. If it is not, a progress dialog is shown and a
 * Connection.DownloadWebpageTask runs with the credit info, which carries a CameraActivity intent.
 * The back key leads to the examine list.
 */
package pl.com.evvotor;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.com.evvotor.connection.Connection;
import pl.com.evvotor.connection.EvvotorAlertDialog;
import pl.com.evvotor.util.FeatureCameeraCheck;

public class ExamineActivity extends EvvotorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examine);

        setRegionMsg();
        setCheckNameMsg();

        font();

        setFont((TextView) findViewById(R.id.top_bar_text));
        setFont((TextView) findViewById(R.id.examine_exam_msg));
        setFont((TextView) findViewById(R.id.contexthistory_msg));

        ImageView imageButton = (ImageView) findViewById(R.id.examine_exam_button);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FeatureCameeraCheck fcameraCheck = new FeatureCameeraCheck(ExamineActivity.this);
                // When the camera feature is blocked, the CAMERA dialog is shown and the camera flow does
                // not start.
                if (fcameraCheck.isCameraFeatureBlocked()) {

                    showDialog(EvvotorAlertDialog.CAMERA);

                } else {
                    // creditInfo carries message kind WARNING and a CameraActivity intent into the
                    // download task.
                    CreditInfoX creditInfo = getCreditInfo();
                    creditInfo.setMessageKind(CreditInfoX.WARNING);
                    creditInfo.setMyIntent(new Intent(v.getContext(), CameraActivity.class));

                    // The dialog is shown before execute, so it is already visible when the
                    // background task starts.
                    showProgressDialog();

                    // A new task is created on each click, and the empty string is its only
                    // argument.
                    new Connection.DownloadWebpageTask(creditInfo).execute("");

                }
            }
        });

        // This button leads to the same context history screen that DiagnosisActivity opens.
        ImageView imageCHistoryButton = (ImageView) findViewById(R.id.contexthistory_button);

        imageCHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goContextHistory();

            }
        });

    }

    private void font() {
        setFont((TextView) findViewById(R.id.top_bar_text));
        setFont((TextView) findViewById(R.id.region_msg));
        setFont((TextView) findViewById(R.id.check_name_msg));
        setFont((TextView) findViewById(R.id.examine_exam_msg));
        setFont((TextView) findViewById(R.id.contexthistory_msg));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key sends the user to the examine list instead of the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goExamineList();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
