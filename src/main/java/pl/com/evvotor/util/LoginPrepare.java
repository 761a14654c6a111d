/*
 * Returns the field's trimmed text, or null for a null field.
 */
package pl.com.evvotor.util;

import android.widget.EditText;

public class LoginPrepare {
    public static String getLogin(EditText login) {
        return login == null ? null : login.getText().toString().trim();
    }
}
