/*
 * Shows help text chosen by the id of the help button that was pressed. onCreateDialog compares
 * helpButtonId with a fixed set of button ids, loads the matching string resource through the
 * stored Context and renders it as HTML. For the camera and picture-send buttons, the text depends
 * on whether the shared State reports a naevus. The id, the Context and, for those two buttons,
 * the State must be set before the dialog is created.
 */
package pl.com.evvotor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.com.evvotor.R;
import pl.com.evvotor.connection.State;

public class HelpDialog extends DialogFragment {
    public static final String TAG = "HelpDialog";
    private int helpButtonId;

    private Context context;
    private State state;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.help_dialog, null /* root */);

        ImageView imageButton = (ImageView) view.findViewById(R.id.help_back_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        // An id that matches none of the branches leaves the text view with whatever the layout
        // gives it.
        TextView helpText = (TextView) view.findViewById(R.id.help_text);
        if (helpButtonId == R.id.show_help_body) {
            // The stored Context resolves the strings, not getActivity(), so setContext must be
            // called first.
            setText(helpText, context.getString(R.string.show_help_body));
        } else if (helpButtonId == R.id.show_help_diagnosis) {
            setText(helpText, context.getString(R.string.show_help_diagnosis));
        } else if (helpButtonId == R.id.show_help_examine_list) {
            setText(helpText, context.getString(R.string.show_help_examine_list));
        } else if (helpButtonId == R.id.show_help_examine) {
            setText(helpText, context.getString(R.string.show_help_examine));
        } else if (helpButtonId == R.id.show_help_group) {
            setText(helpText, context.getString(R.string.show_help_group));
        } else if (helpButtonId == R.id.show_help_history) {
            setText(helpText, context.getString(R.string.show_help_history));
        } else if (helpButtonId == R.id.show_help_camera) {
            // Naevus
            if (state.isNaevus()) {
                setText(helpText, context.getString(R.string.show_help_camera_capture_one));
            } else if (!state.isNaevus()) {
                setText(helpText, context.getString(R.string.show_help_camera_capture_multi));
            } else {
                setText(helpText, context.getString(R.string.show_help_camera));
            }
        } else if (helpButtonId == R.id.show_help_picture_send) {
            // Naevus
            if (state.isNaevus()) {
                // The send screen makes the same choice: one-picture or multi-picture acceptance
                // text.
                setText(helpText, context.getString(R.string.show_help_camera_accept_one));
            } else if (!state.isNaevus()) {
                setText(helpText, context.getString(R.string.show_help_camera_accept_multi));
            } else {
                setText(helpText, context.getString(R.string.show_help_camera));
            }
        } else if (helpButtonId == R.id.show_help_picture_accept) {
            // The picture-accept button uses the generic camera text and does not check State.
            setText(helpText, context.getString(R.string.show_help_camera));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    private void setText(TextView textView, String source) {
        // Html.fromHtml lets the string resources carry markup such as line breaks or bold text.
        textView.setText(Html.fromHtml(source));
    }

    public void cancel() {
        // Works only after the dialog is created, because getDialog() is null before that.
        getDialog().cancel();
    }

    public void setHelpButtonId(int helpButtonId) {
        this.helpButtonId = helpButtonId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setState(State state) {
        this.state = state;
    }
}
