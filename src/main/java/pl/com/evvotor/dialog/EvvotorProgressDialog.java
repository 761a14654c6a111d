/*
 * Lets CreditInfo close a caller's progress indicator before showing credits.
 */
package pl.com.evvotor.dialog;

public interface EvvotorProgressDialog {
    void dismissProgressDialog();
}
