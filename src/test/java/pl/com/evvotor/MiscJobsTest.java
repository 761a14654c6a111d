/*
 * Drives the app's activities under Robolectric through their menus, help buttons, ad banner and
 * server-backed checks, and asserts on the texts of the dialogs and popups they show. Small
 * view-tree helpers join all texts of a tree, find a view by the text of a string resource, and
 * locate the ListView in the newest window, so a menu item can be picked by its id. Each test
 * prepares a State first (logged in, and often a region and check name) and builds the activity
 * only after that. idle() follows each click so queued work has run before the next assertion.
 */
package pl.com.evvotor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowDialog;

import pl.com.evvotor.connection.EvvotorAlertDialog;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.dialog.CreditInfo;
import pl.com.evvotor.dialog.caller.CreditInfoCaller;
import pl.com.evvotor.util.Region;

/** Jobs 13-17: menu, ads and credits, help, project info, server error answers. */
public class MiscJobsTest extends AppTestBase {

    /**
     * Resolves a string resource through the Robolectric application, so assertions compare
     * against the same text the app shows.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * A logged-in State with the given credits, region R16 and a check name set, which is what the
     * examine screen is opened with in these tests.
     */
    private static State examine(int credits) throws Exception {
        State state = loggedIn(credits);
        state.setRegion(Region.R16);
        state.setCheckName("znamie1");
        return state;
    }

    /** All texts of a view tree, joined. */
    private static String text(View v) {
        // A TextView ends the recursion with its text plus a '|' separator, which keeps the texts
        // of neighbouring views apart in the joined string. A view that is neither a TextView nor
        // a ViewGroup adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        // Walks the children depth-first in child order. The instanceof test in the loop condition
        // stops a plain View before any cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /**
     * Fails at once if the dialog is not showing, then reads every text in its window's decor
     * view.
     */
    private static String text(Dialog d) {
        assertTrue(d.isShowing());
        return text(d.getWindow().getDecorView());
    }

    /**
     * Finds the DialogFragment by its tag. If no fragment has the tag, the cast-and-call throws
     * NullPointerException, and that fails the test.
     */
    private static Dialog fragment(FragmentActivity a, String tag) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * out.get(0) throws when no view matches the resource text, so a missing button fails the test
     * at this point.
     */
    private static View find(View root, int textId) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, s(textId), View.FIND_VIEWS_WITH_TEXT);
        return out.get(0);
    }

    private static ListView list(View v) {
        // Returns the first ListView found depth-first. The loop is skipped when v is itself a
        // ListView, and the last line then returns v; otherwise it returns null.
        for (int i = 0; !(v instanceof ListView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return v instanceof ListView ? (ListView) v : null;
    }

    /** Opens the screen's menu through its Menu button and picks the item from the popup shown. */
    private static void menu(Activity a, int itemId) {
        // The Menu button is found by its label, not by an id, and the popup it opens is added as
        // a new window.
        find(a.getWindow().getDecorView(), R.string.menu).performClick();
        idle();
        // The popup is taken to be the last view the shadow window manager holds, which is the
        // window added most recently.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        ListView list = list(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getCount(); i++) {
            // The adapter's items are MenuItems, so the match is by item id. performItemClick is
            // given the visible row at the same position i.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        // Reached only when no item in the popup has the id; the failure message names that id.
        fail("no menu item " + itemId);
    }

    @Test
    public void menuOnExamineScreen() throws Exception {
        // Two credits, so the credit dialog must say 2.
        State state = examine(2);
        ExamineActivity a = Robolectric.buildActivity(ExamineActivity.class).setup().get();
        // The credit dialog is opened twice: the first time it is closed with Back, the second
        // time with its Close button, so both ways of dismissing it are covered.
        menu(a, R.id.kredyt);
        Dialog credits = fragment(a, "CreditInfo");
        assertTrue(text(credits).contains("Ilość kretytów: 2"));
        credits.onBackPressed();
        idle();
        assertFalse(credits.isShowing());
        menu(a, R.id.kredyt);
        credits = fragment(a, "CreditInfo");
        assertTrue(text(credits).contains("Ilość kretytów: 2"));
        find(credits.getWindow().getDecorView(), R.string.close).performClick();
        idle();
        assertFalse(credits.isShowing());
        // Login from the menu opens LoginActivity and keeps the login flag. Logout clears the flag
        // and also leads to LoginActivity.
        menu(a, R.id.login);
        assertEquals(LoginActivity.class.getName(), started(a));
        assertTrue(state.isLoginSuccessful());
        menu(a, R.id.logout);
        assertFalse(state.isLoginSuccessful());
        assertEquals(LoginActivity.class.getName(), started(a));
        // Exit moves the task to the back instead of finishing the activity.
        menu(a, R.id.exit);
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // The camera and picture screens get the same login and logout checks. The login flag is
        // set again in each round because the previous logout cleared it.
        for (Class<? extends Activity> c : new Class[] {CameraActivity.class, PictureActivity.class}) {
            state.setLoginSuccessful(true);
            Activity other = Robolectric.buildActivity(c).setup().get();
            idle();
            menu(other, R.id.login);
            assertEquals(LoginActivity.class.getName(), started(other));
            menu(other, R.id.logout);
            assertFalse(state.isLoginSuccessful());
            assertEquals(LoginActivity.class.getName(), started(other));
        }
    }

    @Test
    public void adChoiceAndBannerTap() throws Exception {
        // Starts with zero credits, so the final credit count of 1 can only come from the banner
        // tap.
        State state = loggedIn(0);
        BodyActivity a = Robolectric.buildActivity(BodyActivity.class).setup().get();
        assertTrue(shown(a.findViewById(R.id.adView)));
        // Turning ads off hides the banner and stores the choice in State, so a newly built
        // BodyActivity also starts with the banner hidden.
        menu(a, R.id.advertisingOff);
        assertFalse(shown(a.findViewById(R.id.adView)));
        assertFalse(state.isAdvertising());
        a = Robolectric.buildActivity(BodyActivity.class).setup().get();
        assertFalse(shown(a.findViewById(R.id.adView)));
        menu(a, R.id.advertisingOn);
        assertTrue(shown(a.findViewById(R.id.adView)));
        // A tap on the AdView calls the listener's onAdLeftApplication. The credit dialog is then
        // opened through the shadow's clickMenuItem rather than the popup, and it must show 1
        // credit.
        click(a, R.id.adView);
        shadowOf(a).clickMenuItem(R.id.kredyt);
        idle();
        assertTrue(text(fragment(a, "CreditInfo")).contains("Ilość kretytów: 1"));
    }

    @Test
    public void helpButtonShowsItsScreenText() throws Exception {
        loggedIn(0);
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        click(a, R.id.show_help_camera);
        Dialog help = fragment(a, "HelpDialog");
        // The expected text goes through Html.fromHtml because the resource holds markup and the
        // dialog shows the rendered text.
        assertTrue(text(help).contains(Html.fromHtml(s(R.string.show_help_camera_capture_one)).toString()));
        help.findViewById(R.id.help_back_button).performClick();
        idle();
        assertFalse(help.isShowing());
    }

    @Test
    public void helpTextByButtonAndCheckKind() throws Exception {
        State state = loggedIn(0);
        PictureActivity a = Robolectric.buildActivity(PictureActivity.class).setup().get();
        // Each row pairs a help button id with the string it must show. A third element marks a
        // row that runs with naevus set. For example, show_help_picture_send must give
        // camera_accept_multi when naevus is false, and camera_accept_one when it is true.
        int[][] texts = {{R.id.show_help_body, R.string.show_help_body},
                {R.id.show_help_group, R.string.show_help_group},
                {R.id.show_help_examine_list, R.string.show_help_examine_list},
                {R.id.show_help_examine, R.string.show_help_examine},
                {R.id.show_help_history, R.string.show_help_history},
                {R.id.show_help_diagnosis, R.string.show_help_diagnosis},
                {R.id.show_help_picture_accept, R.string.show_help_camera},
                {R.id.show_help_camera, R.string.show_help_camera_capture_multi},
                {R.id.show_help_picture_send, R.string.show_help_camera_accept_multi},
                {R.id.show_help_picture_send, R.string.show_help_camera_accept_one, 1}};
        for (int[] t : texts) {
            state.setNaevus(t.length > 2);
            // A bare View carrying the button's id is enough, because showHelp is called with it
            // directly.
            View button = new View(a);
            button.setId(t[0]);
            a.showHelp(button);
            idle();
            Dialog help = fragment(a, "HelpDialog");
            assertEquals(Html.fromHtml(s(t[1])).toString(), ((TextView) help.findViewById(R.id.help_text)).getText().toString());
            // cancel and idle close this round's dialog before the next one is shown under the
            // same tag.
            help.cancel();
            idle();
        }
    }

    @Test
    public void projectInfoOnLoginStartAndBodyRestart() throws Exception {
        // The project info dialog is already showing once LoginActivity is set up.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog info = fragment(login, "BodyFrontFragment");
        assertTrue(info.isShowing());
        // The dialog is closed by a raw ACTION_DOWN touch at (1, 1) on its button, not by
        // performClick.
        info.findViewById(R.id.poig_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertFalse(info.isShowing());
        loggedIn(0);
        ActivityController<BodyActivity> body = Robolectric.buildActivity(BodyActivity.class).setup();
        // The first start of BodyActivity shows no project info. Only the stop, restart and start
        // cycle brings it up.
        assertNull(body.get().getSupportFragmentManager().findFragmentByTag("BodyFrontFragment"));
        body.stop().restart().start();
        idle();
        info = fragment(body.get(), "BodyFrontFragment");
        assertTrue(info.isShowing());
        // This is a real four-second wait on the clock, followed by idle, after which the dialog
        // must have closed on its own. The test therefore takes at least four seconds.
        Thread.sleep(4000);
        idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void serverErrorAnswersShowErrorDialog() throws Exception {
        camera(true, true);
        State state = examine(1);
        // The server's error text for a wrong password is fetched first. The same password is then
        // put into State, so the examine click gets that same answer and must show its error_desc,
        // with no activity started.
        String desc = call("method=login&login=" + state.getLogin() + "&password=zle&token=t").getString("error_desc");
        state.setPassword("zle");
        ExamineActivity a = Robolectric.buildActivity(ExamineActivity.class).setup().get();
        click(a, R.id.examine_exam_button);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(desc));
        assertNull(started(a));
        // an answer other than 200, then no server at all
        System.setProperty("evvotor.mobileapi", System.getProperty("evvotor.mobileapi").replace("/mobileapi", "/brak"));
        click(a, R.id.examine_exam_button);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(s(R.string.errorCode2)));
        System.setProperty("evvotor.mobileapi", "http://127.0.0.1:1/mobileapi");
        click(a, R.id.examine_exam_button);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(s(R.string.errorCode2)));
        assertNull(started(a));
    }

    @Test
    public void laterSidusWithoutConfirmedResultShowsInfo2() throws Exception {
        camera(true, true);
        State state = examine(1);
        // Sidus mode with a check name that has no confirmed sidus on the server.
        // getLastSidusForNameMark answers with info 2 in that case, and the camera screen must
        // show info2.
        state.setNaevus(false);
        state.setJsonCheckName(new JSONObject("{\"name\":\"X\"}"));
        Robolectric.buildActivity(CameraActivity.class).setup();
        idle();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(s(R.string.info2)));
    }

    @Test
    public void cameraDialogTellsWhatIsMissing() throws Exception {
        // With no camera(...) call, the dialog must list both the missing camera and the missing
        // flash, joined in that order.
        examine(1);
        ExamineActivity a = Robolectric.buildActivity(ExamineActivity.class).setup().get();
        click(a, R.id.examine_exam_button);
        assertNull(started(a));
        String t = text(ShadowDialog.getLatestDialog());
        assertTrue(t.contains(s(R.string.featureCameraLack) + s(R.string.featrueCameraFlashLack)));
        // A camera without flash lets the examine click go on to CameraActivity. The camera screen
        // then warns only about the flash.
        camera(true, false);
        a = Robolectric.buildActivity(ExamineActivity.class).setup().get();
        click(a, R.id.examine_exam_button);
        assertEquals(CameraActivity.class.getName(), started(a));
        Robolectric.buildActivity(CameraActivity.class).setup();
        t = text(ShadowDialog.getLatestDialog());
        assertTrue(t.contains(s(R.string.featrueCameraFlashLack)));
        assertFalse(t.contains(s(R.string.featureCameraLack)));
    }

    @Test
    public void creditCheckRules() throws Exception {
        examine(0);
        ExamineActivity a = Robolectric.buildActivity(ExamineActivity.class).setup().get();
        // CreditInfoX is driven directly: its message kind and the intent to start are set, and
        // then raw answers are fed to setResult.
        EvvotorActivity.CreditInfoX c = a.getCreditInfo();
        c.setMessageKind(EvvotorActivity.CreditInfoX.WARNING);
        c.setMyIntent(new Intent(a, CameraActivity.class));
        // Status 1 with a credit left starts the stored intent, even though error_code is present.
        // Status 1 with user_credits 0 shows creditLack instead. Status 0 shows the server's
        // error_desc and starts nothing.
        c.setResult("{\"status\":1,\"error_code\":1,\"user_credits\":1}");
        assertEquals(CameraActivity.class.getName(), started(a));
        c.setResult("{\"status\":1,\"user_credits\":0}");
        idle();
        assertNull(started(a));
        assertTrue(text(fragment(a, "CreditInfo")).contains(s(R.string.creditLack)));
        c.setResult("{\"status\":0,\"error_code\":0,\"error_desc\":\"Blad\",\"user_credits\":5}");
        idle();
        assertNull(started(a));
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("Blad"));
    }

    @Test
    public void statusDialogRules() throws Exception {
        final List<Integer> shown = new ArrayList<>();
        // Records the requested dialog ids instead of showing dialogs, and takes its strings from
        // the app's resources.
        EvvotorAlertDialog d = new EvvotorAlertDialog() {
            protected String getStringFromStrings(int id) {
                return s(id);
            }

            public void evvotorShowDialog(int id) {
                shown.add(id);
            }

            public String getRequest() {
                return null;
            }
        };
        // None of these three answers asks for a dialog: status 1, status "0" with exit_code "0",
        // and status 0 with no exit_code.
        d.setResult("{\"status\":1,\"exit_code\":31}");
        d.setResult("{\"status\":\"0\",\"exit_code\":\"0\"}");
        d.setResult("{\"status\":0}");
        assertTrue(shown.isEmpty());
        // Status 0 given as a string, with exit_code 31 and info 3, asks for dialog -10. The
        // dialog built next must show infoWrongStatus.
        d.setResult("{\"status\":\"0\",\"exit_code\":31,\"info\":3}");
        assertEquals(Arrays.asList(-10), shown);
        Dialog dialog = d.createStatusDialog(RuntimeEnvironment.getApplication());
        // The AlertDialog's custom view holds a single text, so the joined text is that string
        // plus one separator.
        assertEquals(s(R.string.infoWrongStatus) + "|", text(shadowOf((android.app.AlertDialog) dialog).getView()));
    }

    @Test
    public void creditCountRules() {
        CreditInfoCaller c = new CreditInfoCaller(null, new CreditInfo());
        // A non-JSON answer, JSON without status 1, and a negative count all give 0. Only status 1
        // with a count of 0 or more is taken, here 5.
        c.setResult(" ");
        assertEquals(0, c.getCredit());
        c.setResult("{\"user_credits\":5}");
        assertEquals(0, c.getCredit());
        c.setResult("{\"status\":1,\"user_credits\":-2}");
        assertEquals(0, c.getCredit());
        c.setResult("{\"status\":1,\"user_credits\":5}");
        assertEquals(5, c.getCredit());
    }
}
