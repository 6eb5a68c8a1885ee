/*
 * Drives the game's launcher activity under Robolectric and checks what it hands to Unity. Each
 * test starts from a fresh launch and calls the public methods the game calls. The answers are
 * read back from log lines under the "Unity" tag, and from the started intents, requested
 * permissions and window flags that Robolectric's shadows record.
 */
package com.ellanex.lovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoverzActivityTest {
    private ActivityController<LoverzActivity> controller;
    private LoverzActivity activity;

    @Before
    public void launch() {
        // The launch intent comes from the manifest, so this assertion fails if the launcher
        // activity is ever anything other than LoverzActivity.
        var app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoverzActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, so every test begins with a resumed activity.
        controller = Robolectric.buildActivity(LoverzActivity.class, launch).setup();
        activity = controller.get();
    }

    /**
     * Returns the messages logged under the "Unity" tag, in order; both sent messages and the quit
     * call appear here.
     */
    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Sent messages read as UnitySendMessage SingletonGameObject_PermissionChecker.method("") with
     * an empty argument. Only the last one is compared, because earlier steps in the same test
     * leave their own messages in the log.
     */
    private static void assertLastUnityMessage(String method) {
        List<String> messages = unityMessages();
        assertEquals("UnitySendMessage SingletonGameObject_PermissionChecker." + method + "(\"\")",
                messages.get(messages.size() - 1));
    }

    @Test
    public void launchShowsUnityStartsMenuAndQuitsOnDestroy() {
        // assertSame requires the static instance to be the activity just launched, not merely one
        // of the same class.
        assertSame(activity, LoverzActivity.GetInstance());
        assertTrue(shadowOf(activity).getContentView() instanceof UnityPlayer);
        // A launch logs exactly once under MainActivity and shows three toasts; changing the
        // messages shown on create breaks these counts.
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").size());
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowLog.getLogsForTag("LoverzActivity").stream().anyMatch(log -> log.msg.equals("onCreate called!")));

        controller.destroy();
        // "quit" must be the first Unity log line, which also proves that nothing was sent to
        // Unity during the launch.
        assertEquals("quit", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void permissionRequestsAnswerUnity() {
        // Each row holds a request code, the permission asked for, and the Unity methods for the
        // allowed and denied answers.
        String[][] cases = {
                {"111", Manifest.permission.RECORD_AUDIO, "OnMicroPermissionAllowed", "OnMicroPermissionDenied"},
                {"112", Manifest.permission.CAMERA, "OnCameraPermissionAllowed", "OnCameraPermissionDenied"},
                {"113", Manifest.permission.WRITE_EXTERNAL_STORAGE, "OnPhotoPermissionsAllowed", "OnPhotoPermissionsDenied"},
                {"114", Manifest.permission.ACCESS_FINE_LOCATION, "OnLocationPermissionsAllowed", "OnLocationPermissionsDenied"},
                {"115", Manifest.permission.READ_EXTERNAL_STORAGE, "OnObbPermissionsAllowed", "OnObbPermissionsDenied"},
        };
        // Each entry lines up with the row of cases at the same index, so asks[i] is the ask for
        // row i.
        Runnable[] asks = {activity::AskMicroPermission, activity::AskVideoPermission, activity::AskPhotoPermission,
                activity::AskLocationPermission, activity::AskObbPermission};
        for (int i = 0; i < cases.length; i++) {
            asks[i].run();
            // The last permission request shows which code and permission the ask used; only the
            // first requested permission is checked.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            int code = Integer.parseInt(cases[i][0]);
            assertEquals(code, request.requestCode);
            assertEquals(cases[i][1], request.requestedPermissions[0]);

            // Each permission gets three answers: granted, denied, and an empty result array,
            // which Android sends when the request is interrupted and which must also map to the
            // denied method.
            activity.onRequestPermissionsResult(code, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            assertLastUnityMessage(cases[i][2]);
            activity.onRequestPermissionsResult(code, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
            assertLastUnityMessage(cases[i][3]);
            activity.onRequestPermissionsResult(code, request.requestedPermissions, new int[0]);
            assertLastUnityMessage(cases[i][3]);
        }
    }

    @Test
    public void permissionStatesFollowGrantAndRationale() {
        // Nothing is granted at launch; the shadow application then grants the microphone and
        // camera and leaves location ungranted.
        assertFalse(activity.IsMicroPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertTrue(activity.IsMicroPermission());
        assertTrue(activity.IsVideoPermission());
        assertFalse(activity.IsLocationPermission());

        // The "undefined" checks follow shouldShowRequestPermissionRationale: false by default,
        // and true for fine location once the shadow package manager is told to show it. The obb
        // check stays false because no rationale was set for its permission.
        assertFalse(activity.IsLocationPermissionUndefined());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(activity.IsLocationPermissionUndefined());
        assertFalse(activity.IsObbPermissionUndefined());
    }

    @Test
    public void locationSettingsCheckTellsUnity() throws InterruptedException {
        // No Google Play services app here: the client's connection fails and Unity is told to deny.
        activity.CheckLocationSettings();
        // The answer arrives asynchronously, so the loop idles the main looper every 20 ms, for
        // about 2 seconds at most, until a Unity message appears.
        for (int i = 0; i < 100 && unityMessages().isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertLastUnityMessage("OnLocationSettingsDeny");

        // Request code 201 carries the settings dialog's result: RESULT_OK maps to allow,
        // RESULT_CANCELED maps to deny, and null data is accepted.
        activity.onActivityResult(201, Activity.RESULT_OK, null);
        assertLastUnityMessage("OnLocationSettingsAllow");
        activity.onActivityResult(201, Activity.RESULT_CANCELED, null);
        assertLastUnityMessage("OnLocationSettingsDeny");
    }

    @Test
    public void openSettingsStartsApplicationDetailsAsNewTask() {
        activity.OpenSettings();
        // The intent must open the system app-details screen for the game's own package, addressed
        // by a package: URI, in a new task.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.ellanex.lovers", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void videoCaptureIsBlockedAndEnabled() {
        activity.BlockVideoCapture();
        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings;
        // enabling capture must clear just that bit.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        activity.EnableVideoCapture();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
