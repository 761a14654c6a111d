/*
 * Walks the navigation screens (body picture, kind of check, the region's checks, one check,
 * history) against the mobile API server, which each test first fills with real analyses. picture
 * builds a JPEG of dark ovals, and result posts it as one analysis and then confirms it or leaves
 * it unconfirmed. This lets each test control which names and results the server holds before it
 * starts an activity. Assertions read the texts of the visible rows, the State fields the screens
 * write (region, naevus flag, check name, new-examine flag), and which activity was started next.
 */
package pl.com.evvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pl.com.evvotor.connection.State;
import pl.com.evvotor.util.Region;

/** Jobs 4-8: body region, kind of check, the region's checks, one check, history. */
public class NavTest extends AppTestBase {

    /** A JPEG of n dark ovals in a row, Base64 and URL-encoded. */
    private static String picture(int n) throws Exception {
        // Four ints per oval. The first value steps by 180 from 60, and the others stay 200, 80
        // and 60. For example, n = 2 gives {60,200,80,60, 240,200,80,60}.
        int[] ovals = new int[4 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(new int[] {60 + 180 * i, 200, 80, 60}, 0, ovals, 4 * i, 4);
        }
        // The Base64 text is URL-encoded because the server URL-decodes each value, and an
        // unencoded '+' would come back as a space.
        return URLEncoder.encode(Base64.getEncoder().encodeToString(jpeg(ovals)), "UTF-8");
    }

    /** One analysis of check name in the State's region on the server, then confirmCheckByName status. */
    private static JSONObject result(State s, String method, String name, int spots, int status)
            throws Exception {
        // Both calls carry the same login, password, region and name. confirmCheckByName therefore
        // acts on the newest unconfirmed result of that region and name, which is the one just
        // made.
        String keys = "&login=" + s.getLogin() + "&password=" + s.getPassword() + "&token=t&region="
                + s.getRegion().getValue() + "&check_name=" + name;
        JSONObject answer = call("method=" + method + keys + "&file_extension=jpg&file=" + picture(spots));
        // The analysis must succeed. No credit left, no dark spot found, or, for progres, no
        // earlier confirmed sidus would stop the test here, before the confirm.
        assertEquals(1, answer.getInt("status"));
        // Status 1 confirms the result. Status 0 leaves it unconfirmed, so the server's name list
        // skips it.
        call("method=confirmCheckByName" + keys + "&status=" + status);
        return answer;
    }

    private static State region(int credits, Region region, boolean naevus) throws Exception {
        State s = loggedIn(credits);
        s.setRegion(region);
        s.setNaevus(naevus);
        return s;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A row is either an inflated item holding examine_element_text or a plain TextView;
            // any other child is skipped.
            View text = child.findViewById(R.id.examine_element_text);
            if (text != null || child instanceof TextView) {
                texts.add(text(text != null ? text : child));
            }
        }
        return texts;
    }

    /**
     * The name field is set directly, and idle lets the filtering that follows a text change run
     * before the list is read.
     */
    private static void type(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.photo_check_name)).setText(name);
        idle();
    }

    private static String creditInfo(EvvotorActivity activity) {
        // Fails with NullPointerException if no CreditInfo fragment has been shown.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CreditInfo");
        return text(f.getDialog().findViewById(R.id.credit_info_c));
    }

    // Job 4: front and back pictures open their dialogs; a touch on the (one-colour) picture opens
    // the region list; a row stores its region and opens GroupActivity.
    @Test
    public void regionFromBodyDialogs() throws Exception {
        State s = loggedIn(0);
        BodyActivity a = start(BodyActivity.class);
        // Index k pairs each side: the button that opens the dialog, the picture inside it, the
        // dialog's tag and the regions offered.
        int[][] ids = {{R.id.body_button_front, R.id.bodyfront_button}, {R.id.body_button_back, R.id.bodyback_button}};
        String[] tags = {"BodyFrontFragment", "BodyBackFragment"};
        Object[][] regions = {Region.getFront(), Region.getBack()};
        for (int k = 0; k < 2; k++) {
            click(a, ids[k][0]);
            DialogFragment body = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tags[k]);
            View picture = body.getDialog().findViewById(ids[k][1]);
            assertTrue(shown(picture));
            int[] at = new int[2];
            picture.getLocationOnScreen(at);
            // The touch lands 120 and 200 pixels from the picture's top-left corner on screen.
            picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 120, at[1] + 200, 0));
            idle();
            DialogFragment list = (DialogFragment) body.getChildFragmentManager().findFragmentByTag("BodyFragment");
            ListView rows = (ListView) list.getDialog().findViewById(R.id.listView);
            // Each side lists 12 regions. Row 2 must show, and then store, the region at index 2
            // of getFront() or getBack().
            assertEquals(12, rows.getCount());
            Region region = (Region) regions[k][2];
            assertEquals(region.getDescription(), texts(rows).get(2));
            rows.getChildAt(2).performClick();
            assertEquals(region, s.getRegion());
            assertEquals(GroupActivity.class.getName(), started(a));
            // The front dialog is dismissed before the back round opens its own.
            body.dismiss();
            idle();
        }
    }

    // Job 5: the region's description; sidus / naevus stored, the list opens; back to the body.
    @Test
    public void kindOfCheck() throws Exception {
        State s = region(0, Region.R62, true);
        GroupActivity a = start(GroupActivity.class);
        assertEquals(Region.R62.getDescription(), text(a.findViewById(R.id.region_msg_row3)));
        click(a, R.id.group_sidus);
        assertFalse(s.isNaevus());
        assertEquals(ExamineListActivity.class.getName(), started(a));
        click(a, R.id.group_nevadus);
        assertTrue(s.isNaevus());
        assertEquals(ExamineListActivity.class.getName(), started(a));
        // onKeyDown must return true for Back and start BodyActivity.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(BodyActivity.class.getName(), started(a));
    }

    // Job 6: the server's list sorted (case-insensitive), filtered while typing, a tap opens the
    // check; a new name with credits and a camera opens CameraActivity in new-examine mode.
    @Test
    public void checksOfRegion() throws Exception {
        State s = region(4, Region.R16, true);
        // The results are created in the order beta, Alpha, Gamma. A case-insensitive sort must
        // list Alpha before beta.
        result(s, "naevus", "beta", 1, 1);
        result(s, "naevus", "Alpha", 1, 1);
        result(s, "naevus", "Gamma", 1, 1);
        ExamineListActivity a = start(ExamineListActivity.class);
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(List.of("Alpha", "beta", "Gamma"), texts(list));
        // "mm" matches only Gamma, which shows the filter matches anywhere in the name, not only
        // at its start.
        type(a, "mm");
        assertEquals(List.of("Gamma"), texts(list));
        type(a, "");
        // With the filter cleared, row 1 is beta. Tapping it opens the existing check, so
        // isNewExamine stays false.
        list.getChildAt(1).performClick();
        assertEquals(ExamineActivity.class.getName(), started(a));
        assertEquals("beta", s.getCheckName());
        assertFalse(s.isNewExamine());

        camera(true, true);
        // A fresh name with a space and a digit passes the name rules and opens the camera in
        // new-examine mode.
        type(a, "Mole 4");
        click(a, R.id.photo_button);
        assertEquals(CameraActivity.class.getName(), started(a));
        assertEquals("Mole 4", s.getCheckName());
        assertTrue(s.isNewExamine());
    }

    // Job 6's name rules: invalid, empty or used names do nothing; without credits the
    // credit-lack dialog; without a camera the camera dialog.
    @Test
    public void newCheckNameRules() throws Exception {
        State s = region(1, Region.R20, false);
        // One confirmed sidus named "Left leg". The one credit from loggedIn is spent by this
        // analysis, which leaves zero.
        result(s, "sidus", "Left leg", 2, 1);
        camera(true, true);
        ExamineListActivity a = start(ExamineListActivity.class);
        Dialog before = ShadowDialog.getLatestDialog();
        // An empty name, a blank name, a hyphen, non-ASCII letters, and the used name padded with
        // spaces. Each click must start nothing and open no new dialog, so the latest dialog is
        // still the one from before.
        for (String name : new String[] {"", "   ", "a-b", "\u017c\u00f3\u0142w", " Left leg "}) {
            type(a, name);
            click(a, R.id.photo_button);
            assertNull(name, next(a));
            assertSame(name, before, ShadowDialog.getLatestDialog());
        }
        // "left leg" differs from the used name only in case and is accepted as new. With zero
        // credits left it must show creditLack.
        type(a, "left leg");
        click(a, R.id.photo_button);
        assertNull(next(a));
        assertEquals(a.getString(R.string.creditLack), creditInfo(a));

        // With no camera, dialog 11 must show while the credits are still at zero.
        camera(false, false);
        type(a, "Mole");
        click(a, R.id.photo_button);
        assertTrue(shadowOf(a).getDialogById(11).isShowing());
    }

    // Job 7: examine -> credit check -> CameraActivity; history -> HistoryActivity; without
    // credits the credit-lack dialog; without a camera dialog 11.
    @Test
    public void oneCheck() throws Exception {
        // Two credits: this analysis spends one, and the first examine click still finds one left.
        State s = region(2, Region.R02, true);
        result(s, "naevus", "Nose", 1, 1);
        s.setCheckName("Nose");
        camera(true, true);
        ExamineActivity a = start(ExamineActivity.class);
        click(a, R.id.examine_exam_button);
        assertEquals(CameraActivity.class.getName(), started(a));
        click(a, R.id.contexthistory_button);
        assertEquals(HistoryActivity.class.getName(), started(a));

        // A second analysis spends the last credit, so the next examine click shows creditLack and
        // starts nothing.
        result(s, "naevus", "Nose", 1, 1);
        click(a, R.id.examine_exam_button);
        assertNull(next(a));
        assertEquals(a.getString(R.string.creditLack), creditInfo(a));

        camera(false, false);
        click(a, R.id.examine_exam_button);
        assertTrue(shadowOf(a).getDialogById(11).isShowing());
    }

    // Job 8: naevus results with their risk, confirmed ones only.
    @Test
    public void naevusHistory() throws Exception {
        State s = region(2, Region.R13, true);
        // The risk of the confirmed result is kept for comparison. The second, unconfirmed
        // analysis of two ovals must not appear in the history.
        int risk = result(s, "naevus", "Arm", 1, 1).getInt("risk");
        result(s, "naevus", "Arm", 2, 0);
        s.setCheckName("Arm");
        HistoryActivity a = start(HistoryActivity.class);
        List<String> rows = texts((ViewGroup) a.findViewById(R.id.contexthistory_container));
        assertEquals(1, rows.size());
        // The assertion message is the row itself, so a failure shows what was rendered.
        assertTrue(rows.get(0), rows.get(0).endsWith("\nRyzyko: " + risk + "%"));
    }

    // HistoryActivity's rows of moles: progres shows old + new, sidus its points; unconfirmed
    // results (status_badania 0) are left out.
    @Test
    public void molesHistory() throws Exception {
        // Four credits cover the four analyses. The confirmed sidus has ovals at x 60 and 240. The
        // progres of three ovals matches those two and adds one, so old 2 + new 1 = 3. The two
        // unconfirmed results are dropped, and the progres row must come first.
        State s = region(4, Region.R67, false);
        result(s, "sidus", "Back", 2, 1);
        result(s, "progres", "Back", 3, 1);
        result(s, "progres", "Back", 1, 0);
        result(s, "sidus", "Back", 1, 0);
        s.setCheckName("Back");
        HistoryActivity a = start(HistoryActivity.class);
        List<String> rows = texts((ViewGroup) a.findViewById(R.id.contexthistory_container));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("\nLiczba znamion: 3"));
        assertTrue(rows.get(1), rows.get(1).endsWith("\nLiczba znamion: 2"));
    }
}
