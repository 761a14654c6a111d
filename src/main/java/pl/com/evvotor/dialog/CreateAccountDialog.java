/*
 * Shows the result of creating an account, with one image button. When the dialog is marked
 * successful, the button opens LoginActivity with the QUICK_LOGIN_CREATE extra set to true. In
 * every case the button then closes the dialog. setText and setSuccess must be called before the
 * dialog is created.
 */
package pl.com.evvotor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.com.evvotor.LoginActivity;
import pl.com.evvotor.LoginMsgActivity;
import pl.com.evvotor.R;

public class CreateAccountDialog extends DialogFragment {
    private int textId;
    private boolean success = false;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.create_account_dialog, null /* root */);

        ImageView imageView = (ImageView) view.findViewById(R.id.create_account_button);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // success defaults to false, so without setSuccess(true) the button only closes
                // the dialog.
                if (success) {
                    goLogin();
                }

                getDialog().cancel();
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.create_account_info);
        // textId is a string resource id resolved by setText(int), so setText must be called with
        // a real resource before the dialog is built.
        textView.setText(textId);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    private void goLogin() {
        Intent myIntent = new Intent(getActivity(), LoginActivity.class);
        myIntent.putExtra(LoginMsgActivity.QUICK_LOGIN_CREATE, true);
        startActivity(myIntent);
    }

    public void setText(int text) {
        textId = text;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
