/*
 * Drives the camera, picture, accept and diagnosis screens end to end against the local server,
 * and also checks JSONObjectUtil's rules and DiagnosisActivity's colours. The JpegCamera shadow
 * replaces takePicture: it hands the app whatever JPEG the test stored and records the picture
 * size the app set. Helpers chain the screens. newCheck or laterSidusCheck opens the camera, and
 * capture and go build each next activity from the intent that was started. send taps send and
 * reports which fragment replaced the send fragment, and drawn reads the overlay's data. Each test
 * starts logged in with three credits.
 */
package pl.com.evvotor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import pl.com.evvotor.connection.DownloadWebpageCaller;
import pl.com.evvotor.connection.State;
import pl.com.evvotor.fragment.PictureAcceptFragment;
import pl.com.evvotor.fragment.PictureSendFragment;
import pl.com.evvotor.json.JSONObjectUtil;
import pl.com.evvotor.util.Region;

/**
 * Jobs 9-12 (camera, send, accept or delay, diagnosis) as a user goes from the list or a check,
 * and the rules they rest on. The device's picture comes through the camera (JpegCamera).
 * CameraActivity is instrumented so its capture clock is Robolectric's.
 */
@Config(shadows = CameraFlowTest.JpegCamera.class, instrumentedPackages = "pl.com.evvotor.CameraActivity")
public class CameraFlowTest extends AppTestBase {

    /** The device's camera: takePicture hands the jpeg callback what is in front of it. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static so a test can set it before a capture and the shadow instance that Robolectric
         * creates can read it.
         */
        static byte[] picture;
        static Camera.Size size;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Read when the picture is taken, so it holds the size the app's parameters carried at
            // that moment, 640x480 after startPreview.
            size = getParameters().getPictureSize();
            // The callback runs at once, so the app gets the bytes during the capture click's own
            // idle; the Camera argument is passed as null.
            jpeg.onPictureTaken(picture, null);
        }
    }

    /**
     * One large oval (x, y, w, h) on skin, used for single-lesion naevus checks.
     */
    static final int[] LESION = {250, 170, 160, 120};
    /**
     * Three 40x40 ovals; the history rows later report them as "Liczba znamion: 3".
     */
    static final int[] MOLES = {100, 100, 40, 40, 400, 120, 40, 40, 300, 350, 40, 40};

    State state;

    @Before
    public void device() throws Exception {
        camera(true, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device's clock is decades past 0 (mLastClickTime's start); Robolectric's starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        state = loggedIn(3);
        state.setRegion(Region.R62);
    }

    /** The next started activity, checked to be cls, started. */
    static <T extends Activity> T go(Activity from, Class<T> cls) {
        Intent intent = next(from);
        // Throws if nothing was started and fails if a different activity was started.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so its extras reach the new screen; idle then delivers
        // the answers it asked for.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The list's first check, tapped. */
    static void tapFirst(ExamineListActivity list) {
        ListView view = (ListView) list.findViewById(R.id.listView);
        // The row is made straight from the adapter, and the click goes to its text view, so the
        // listener bound while building the row fires.
        view.getAdapter().getView(0, null, view).findViewById(R.id.examine_element_text).performClick();
    }

    /** A new check from the list: name typed, button tapped, credits checked, camera opened. */
    CameraActivity newCheck(boolean naevus, String name) {
        // Set before the list starts; naevus also makes CameraPreview ask for macro focus.
        state.setNaevus(naevus);
        ExamineListActivity list = start(ExamineListActivity.class);
        ((EditText) list.findViewById(R.id.photo_check_name)).setText(name);
        click(list, R.id.photo_button);
        return go(list, CameraActivity.class);
    }

    /** Sidus check "back" with MOLES analysed and confirmed on the server, before the app. */
    void confirmedSidus() throws Exception {
        // The same login, password and token the app holds, so the app finds this check on its
        // list.
        String check = "&login=" + state.getLogin() + "&password=" + state.getPassword()
                + "&token=t&region=62&check_name=back";
        // Base64 can hold +, / and =, so it is URL-encoded before it goes into the form body.
        call("method=sidus" + check + "&file_extension=jpg&file="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(jpeg(MOLES)), "UTF-8"));
        // status=1 confirms the check, so its three moles become the ones a later check is
        // compared with.
        call("method=confirmCheckByName" + check + "&status=1");
    }

    /** The listed sidus check tapped, examine tapped: the camera for a later check. */
    CameraActivity laterSidusCheck() {
        state.setNaevus(false);
        ExamineListActivity list = start(ExamineListActivity.class);
        tapFirst(list);
        ExamineActivity examine = go(list, ExamineActivity.class);
        click(examine, R.id.examine_exam_button);
        return go(examine, CameraActivity.class);
    }

    /** The camera takes the picture in front of it; the picture screen opens. */
    static PictureActivity capture(CameraActivity camera, int... ovals) throws Exception {
        // Stored before the click because JpegCamera reads it during the capture.
        JpegCamera.picture = jpeg(ovals);
        click(camera, R.id.button_capture);
        return go(camera, PictureActivity.class);
    }

    /** Send tapped; the accept fragment if it replaced the send fragment, else null. */
    static PictureAcceptFragment send(PictureActivity picture) {
        click(picture, R.id.button_picture_send);
        // Checked after the click's idle, when the answer has arrived; if the send fragment is
        // still there, the answer was refused.
        Fragment f = picture.getSupportFragmentManager().findFragmentById(R.id.picture_frame);
        return f instanceof PictureAcceptFragment ? (PictureAcceptFragment) f : null;
    }

    /** What the picture screen's overlay draws. */
    static JSONObject drawn(PictureActivity picture) {
        // The overlay is the background drawable of the frame; its JSON is null until a result
        // arrives.
        return ((pl.com.evvotor.fragment.DrawView) picture.findViewById(R.id.picture_draw_frame).getBackground())
                .getJsonObject();
    }

    static Canvas canvas() {
        // Portrait 480x640, the shape in which the picture is shown once it is turned.
        return new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
    }

    static String dialogText() {
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    static String row(Activity activity, int container, int i) {
        return ((TextView) ((ViewGroup) activity.findViewById(container)).getChildAt(i)).getText().toString();
    }

    @Test
    public void camera_laterSidusCheckShowsLastMolesAndCaptureKeepsOnePicture() throws Exception {
        confirmedSidus();
        CameraActivity camera = laterSidusCheck();
        ViewGroup preview = (ViewGroup) camera.findViewById(R.id.camera_preview);
        // The preview is the first child of camera_preview and the overlay the second.
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        DrawView overlay = (DrawView) preview.getChildAt(1);
        JSONObject last = overlay.getJsonObject();
        // Three points, one for each confirmed oval of MOLES.
        assertEquals(3, new JSONArray(last.getString("points")).length());
        overlay.draw(canvas());
        // The viewfinder is hidden while the last moles are drawn over the preview.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.camera_viewfinder).getVisibility());

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EvvotorApp");
        dir.mkdirs();
        // A leftover picture that the capture is expected to remove.
        new File(dir, "IMG_old.jpg").createNewFile();
        JpegCamera.picture = jpeg(MOLES);
        click(camera, R.id.button_capture);
        Intent picture = next(camera);
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        // The JSON extra carried to PictureActivity still holds the three last points.
        assertEquals(3, new JSONObject(picture.getStringExtra(CameraActivity.JSON_OBJECT)).getJSONArray("points").length());
        File[] kept = dir.listFiles();
        // Only the new picture remains, and State records its path.
        assertEquals(1, kept.length);
        assertEquals(kept[0].getPath(), state.getPictureName());
        assertArrayEquals(JpegCamera.picture, Files.readAllBytes(kept[0].toPath()));

        camera.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(ExamineActivity.class.getName(), next(camera).getComponent().getClassName());
    }

    @Test
    public void send_naevusPictureUprightThenResultDrawnForAcceptance() throws Exception {
        CameraActivity camera = newCheck(true, "neck");
        CameraPreview preview = (CameraPreview) ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        // Calling surfaceCreated runs startPreview, so the picture size is set before the capture.
        preview.surfaceCreated(preview.getHolder());
        PictureActivity picture = capture(camera, LESION);
        assertEquals(640, JpegCamera.size.width);
        assertEquals(480, JpegCamera.size.height);
        Bitmap shown = ((BitmapDrawable) ((ImageView) picture.findViewById(R.id.picture_view)).getDrawable()).getBitmap();
        // 480 wide and 640 high: the 640x480 picture has been turned upright.
        assertEquals(480, shown.getWidth());
        assertEquals(640, shown.getHeight());
        assertNull(drawn(picture));

        assertNotNull(send(picture));
        JSONObject result = drawn(picture);
        // At least 50 points, the count JSONObjectUtil.isMarkers requires, as resultRules shows.
        assertTrue(result.getJSONArray("polygon").length() >= 50);
        assertTrue(result.getInt("risk") >= 0 && result.getInt("risk") <= 100);
        assertTrue(shown(picture.findViewById(R.id.camera_accept)));
        View view = picture.findViewById(R.id.picture_view);
        View frame = picture.findViewById(R.id.picture_draw_frame);
        // Three wide to four high with integer division, e.g. width 480 gives 480/3*4 = 640; the
        // frame's bounds match the picture's, so the overlay lines up with the photo.
        assertEquals(frame.getWidth() / 3 * 4, frame.getHeight());
        assertArrayEquals(new int[] {frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom()},
                new int[] {view.getLeft(), view.getTop(), view.getRight(), view.getBottom()});
    }

    @Test
    public void accept_delayedReturnsToCameraAcceptedSidusOpensListAndHistory() throws Exception {
        JpegCamera.picture = jpeg(MOLES);
        CameraActivity camera = newCheck(false, "back");
        click(camera, R.id.button_capture);
        // turned after a send, as by a rotation: the screen is built again from the stored picture
        ActivityController<PictureActivity> turned = Robolectric.buildActivity(PictureActivity.class, next(camera)).setup();
        send(turned.get());
        // The first answer went to the old instance; recreate rebuilds the screen from the stored
        // picture, and the picture is sent again.
        PictureActivity picture = turned.recreate().get();
        send(picture);
        // Delay goes back to the camera for another shot of the same check.
        click(picture, R.id.camera_delay);
        picture = capture(go(picture, CameraActivity.class), MOLES);
        send(picture);
        click(picture, R.id.camera_accept);

        ExamineListActivity list = go(picture, ExamineListActivity.class);
        tapFirst(list);
        ExamineActivity examine = go(list, ExamineActivity.class);
        assertTrue(((TextView) examine.findViewById(R.id.check_name_msg)).getText().toString().contains("back"));
        click(examine, R.id.contexthistory_button);
        HistoryActivity history = go(examine, HistoryActivity.class);
        assertEquals(2, ((ViewGroup) history.findViewById(R.id.contexthistory_container)).getChildCount());
        // Row zero reports three moles, one for each oval of MOLES.
        assertTrue(row(history, R.id.contexthistory_container, 0).endsWith("Liczba znamion: 3"));
    }

    @Test
    public void diagnosis_acceptedNaevusRiskOnCircleWithHistoryAndBack() throws Exception {
        PictureActivity picture = capture(newCheck(true, "neck"), LESION);
        send(picture);
        // Kept so it can be compared with what the diagnosis screen shows.
        int risk = drawn(picture).getInt("risk");
        click(picture, R.id.camera_accept);

        DiagnosisActivity diagnosis = go(picture, DiagnosisActivity.class);
        TextView circle = (TextView) diagnosis.findViewById(R.id.diagnosis_rl_container_text);
        assertEquals(risk + "%", circle.getText().toString());
        assertTrue(circle.getBackground() instanceof ShapeDrawable);
        click(diagnosis, R.id.to_contex_history);
        HistoryActivity history = go(diagnosis, HistoryActivity.class);
        assertTrue(row(history, R.id.contexthistory_container, 0).endsWith("Ryzyko: " + risk + "%"));
        diagnosis.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Back from the diagnosis goes to the list, not to the picture screen.
        assertEquals(ExamineListActivity.class.getName(), next(diagnosis).getComponent().getClassName());
    }

    @Test
    public void captureTapsMustBeSixSecondsApartButNotTheCameraKey() throws Exception {
        newCheck(true, "neck");
        // paused and resumed without a stop, as under a window over part of it
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().pause().resume().get();
        // A wake lock is held while the camera screen is resumed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        JpegCamera.picture = jpeg(LESION);
        click(camera, R.id.button_capture);
        // The first tap, at seven seconds on the clock, is accepted.
        assertNotNull(next(camera));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        click(camera, R.id.button_capture);
        // Five seconds after an accepted tap, the tap is refused.
        assertNull(next(camera));
        // 6001 ms after the refused tap, and 11001 ms after the accepted one, the tap passes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(6001));
        click(camera, R.id.button_capture);
        assertNotNull(next(camera));
        // The camera key captures straight away, with no gap required.
        camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, null);
        assertNotNull(next(camera));
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(ExamineListActivity.class.getName(), next(camera).getComponent().getClassName());
    }

    static JSONArray polygon(int n) throws Exception {
        JSONArray polygon = new JSONArray();
        for (int i = 0; i < n; i++) {
            // Points on one horizontal line, x running up from 300; for these rules only their
            // count matters.
            polygon.put(new JSONObject().put("i", i).put("x", 300 + i).put("y", 200));
        }
        return polygon;
    }

    @Test
    public void resultRules() throws Exception {
        assertTrue(JSONObjectUtil.isMarkers(new JSONObject().put("polygon", polygon(50))));
        // 50 points pass and 49 fail.
        assertFalse(JSONObjectUtil.isMarkers(new JSONObject().put("polygon", polygon(49))));
        // A polygon given as a JSON string is parsed; the unparseable "[" fails.
        assertTrue(JSONObjectUtil.isMarkers(new JSONObject().put("polygon", polygon(50).toString())));
        assertFalse(JSONObjectUtil.isMarkers(new JSONObject().put("polygon", "[")));
        assertTrue(JSONObjectUtil.isMarkers(new JSONObject().put("polygonImgCurrent", polygon(50))));
        // polygonImgCurrent counts as a polygon; points does not.
        assertFalse(JSONObjectUtil.isMarkers(new JSONObject().put("points", polygon(50))));
        JSONObject answer = new JSONObject().put("status", 1).put("risk", 100);
        assertTrue(JSONObjectUtil.isRisk(answer));
        assertFalse(JSONObjectUtil.isBadValueRisk(answer));
        // Risks 0 and 100 are in range; -1 and 101 are bad values.
        assertFalse(JSONObjectUtil.isBadValueRisk(answer.put("risk", 0)));
        assertTrue(JSONObjectUtil.isBadValueRisk(answer.put("risk", -1)));
        assertTrue(JSONObjectUtil.isBadValueRisk(answer.put("risk", 101)));
        // status given as the text "0" is not a risk answer, and then not a bad value either.
        assertFalse(JSONObjectUtil.isRisk(answer.put("status", "0")));
        assertFalse(JSONObjectUtil.isBadValueRisk(answer));
    }

    @Test
    public void badAnswersShowTheirDialogAndOkReturnsToCamera() throws Exception {
        // Without ovals the picture is plain skin, and the answer shows the progressErrorCode31
        // message.
        PictureActivity picture = capture(newCheck(true, "neck"));
        assertNull(send(picture));
        assertEquals(picture.getString(R.string.progressErrorCode31), dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(CameraActivity.class.getName(), next(picture).getComponent().getClassName());

        Fragment sendFragment = picture.getSupportFragmentManager().findFragmentById(R.id.picture_frame);
        // The private listener factory is reached by reflection, so answers can be fed in without
        // the server.
        Method answers = PictureSendFragment.class.getDeclaredMethod("getPictureSendAlertDialog");
        answers.setAccessible(true);
        DownloadWebpageCaller caller = (DownloadWebpageCaller) answers.invoke(sendFragment);
        for (JSONObject answer : new JSONObject[] {
                new JSONObject().put("status", 1).put("exit_code", 0).put("risk", 10).put("polygon", polygon(49)),
                new JSONObject().put("status", 1).put("exit_code", 0).put("risk", 101).put("polygon", polygon(64))}) {
            // Too few polygon points, or a risk of 101, both show the polygonBorderSize dialog.
            caller.setResult(answer.toString());
            assertEquals(picture.getString(R.string.polygonBorderSize), dialogText());
        }
        // After these answers the send fragment is still in place.
        assertNull(send(picture));
    }

    @Test
    public void laterSidusCheckIsComparedWithTheLastConfirmedMoles() throws Exception {
        confirmedSidus();
        // The first two ovals repeat MOLES; the third is moved from (300, 350) to (480, 380).
        PictureActivity picture = capture(laterSidusCheck(), 100, 100, 40, 40, 400, 120, 40, 40, 480, 380, 40, 40);
        assertNotNull(send(picture));
        JSONObject result = drawn(picture);
        // Two moles kept, one new and one lost.
        assertEquals(2, result.getJSONArray("old").length());
        assertEquals(1, result.getJSONArray("new").length());
        assertEquals(1, result.getJSONArray("lost").length());
        ((pl.com.evvotor.fragment.DrawView) picture.findViewById(R.id.picture_draw_frame).getBackground()).draw(canvas());
        click(picture, R.id.camera_accept);

        ExamineListActivity list = go(picture, ExamineListActivity.class);
        tapFirst(list);
        ExamineActivity examine = go(list, ExamineActivity.class);
        click(examine, R.id.contexthistory_button);
        HistoryActivity history = go(examine, HistoryActivity.class);
        assertTrue(row(history, R.id.contexthistory_container, 0).endsWith("Liczba znamion: 3"));
        assertEquals(4, ((ViewGroup) history.findViewById(R.id.contexthistory_container)).getChildCount());
    }

    @Test
    public void diagnosisColourRunsGreenYellowRed() {
        // 0 is green, 50 yellow and 100 red; 40 and 60 have colours of their own in between.
        int[] risks = {0, 40, 50, 60, 100};
        int[] colours = {Color.GREEN, Color.rgb(204, 255, 0), Color.YELLOW, Color.rgb(255, 204, 0), Color.RED};
        for (int i = 0; i < risks.length; i++) {
            // The result comes as a JSON string extra with status as the text "1", so the server
            // is not involved.
            Intent result = new Intent().putExtra("JSONObject", "{\"status\":\"1\",\"risk\":" + risks[i] + "}");
            TextView circle = (TextView) Robolectric.buildActivity(DiagnosisActivity.class, result).setup().get()
                    .findViewById(R.id.diagnosis_rl_container_text);
            assertEquals(risks[i] + "%", circle.getText().toString());
            assertEquals(colours[i], ((ShapeDrawable) circle.getBackground()).getPaint().getColor());
        }
    }
}
