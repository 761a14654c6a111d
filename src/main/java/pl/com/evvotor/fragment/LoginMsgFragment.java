/*
 * Builds the message screen shown after a failed login, and wires its one image button to the
 * hosting activity.
 */
package pl.com.evvotor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import pl.com.evvotor.LoginMsgActivity;
import pl.com.evvotor.R;

/**
 * Informacja po nieudanym logowaniu. Przycisk prowadzi do formularza szybkiego konta.
 */
public class LoginMsgFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login_msg, container, false);

		ImageView imageButton = (ImageView) view.findViewById(R.id.login_msg_button);
		// The click casts the host to LoginMsgActivity, so the fragment must live in that
		// activity; LoginTest shows that the frame then holds LoginMsgFormFragment.
		imageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((LoginMsgActivity) getActivity()).showLoginForms();
			}
		});

		return view;
	}
}
