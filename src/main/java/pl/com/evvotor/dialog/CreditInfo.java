/*
 * Shows the user's credit count, or a fixed message, in a dialog. show(int) stores the count,
 * dismisses any progress indicator passed to setProgressDialog, then displays the dialog through
 * the stored fragment manager. onCreateDialog picks the text afterwards. onDismiss sets a flag
 * that isClosed exposes.
 */
package pl.com.evvotor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pl.com.evvotor.R;

public class CreditInfo extends DialogFragment {
    private FragmentManager fragmentManager;
    private EvvotorProgressDialog progressDialog;

    private int credit;
    private int textId;
    private boolean closed;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.credit_info_dialog, null /* root */);

        TextView textView = (TextView) view.findViewById(R.id.credit_info_c);

        // A positive textId wins over the count. With the default 0 the count is formatted
        // instead: for example, credit 5 fills the %s in the format string with 5.
        if (textId > 0) {
            textView.setText(textId);
        } else {
            String text = String.format("Ilość kretytów: %s", credit);
            textView.setText(text);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    public void show(int credit) {
        // With no fragment manager, the count is not stored and the progress indicator is not
        // dismissed.
        if (fragmentManager != null) {
            this.credit = credit;

            if (progressDialog != null) {
                progressDialog.dismissProgressDialog();
            }

            show(fragmentManager, "CreditInfo");
        }
    }

    public void cancel() {
        getDialog().cancel();
    }

    /**
     * Closed by Zamknij, the back key or a touch outside.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Set after the superclass handles the dismissal and never reset, so an instance stays
        // closed once dismissed.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setProgressDialog(EvvotorProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void setTextId(int textId) {
        this.textId = textId;
    }
}
