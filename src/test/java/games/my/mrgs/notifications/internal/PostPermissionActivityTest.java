/*
 * Tests PostPermissionActivity, which requests the notification permission and hands the answer to
 * a PostPermissionResultReceiver. The game activity starts it through
 * PostPermissionActivity.start, and the test resolves and creates the started intent. It then
 * replays the recorded permission request with chosen grant results; every answer must finish the
 * activity and add one Boolean to answers. Further cases cover recreation while a request is
 * pending, and intents lacking data or a receiver, which must finish at once and reset the
 * REQUESTED_ON_START user default.
 */
package games.my.mrgs.notifications.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ellanex.lovers.LoverzActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGService;

@RunWith(RobolectricTestRunner.class)
public class PostPermissionActivityTest {
    /**
     * User-defaults key that the no-data cases set to true before creating the activity and expect
     * to read back as false.
     */
    private static final String REQUESTED_ON_START = "games.my.mrgs.notifications.post_permission_was_requested_on_start";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects, in order, each answer the receivers deliver across all activities in one test.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void startMrgs() {
        MRGService.start(app);
    }

    /** The game asks from its own activity. */
    private ActivityController<PostPermissionActivity> startAsking() {
        LoverzActivity game = Robolectric.buildActivity(LoverzActivity.class).setup().get();
        PostPermissionActivity.start(game, new PostPermissionResultReceiver(null, answers::add));
        // The started intent is resolved through the package manager to prove the manifest entry,
        // then used to build the activity, whose create() already makes the permission request.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PostPermissionActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        return Robolectric.buildActivity(PostPermissionActivity.class, started).create();
    }

    private static void answer(PostPermissionActivity activity, int[] grantResults) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PostPermissionActivity.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The recorded request code and permissions are fed back unchanged, so only grantResults
        // varies between cases.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answerReachesTheReceiver() {
        answer(startAsking().get(), new int[] {PackageManager.PERMISSION_GRANTED});
        answer(startAsking().get(), new int[] {PackageManager.PERMISSION_DENIED});
        // An empty grant array, as when the request is interrupted, counts as not granted and
        // gives false.
        answer(startAsking().get(), new int[0]);
        assertEquals(List.of(true, false, false), answers);
    }

    @Test
    public void recreatedActivityWaitsForTheFirstAnswer() {
        ActivityController<PostPermissionActivity> controller = startAsking().start().resume().visible();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // recreate() destroys and rebuilds the activity as on a configuration change, and the
        // request saved from the first instance is what gets answered.
        controller.recreate();
        // The recreated activity asks nothing again; the answer to the first request reaches the receiver.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(controller.get().isFinishing());
        assertEquals(List.of(true), answers);
    }

    @Test
    public void withoutReceiverOrDataItFinishesAndClearsTheFlag() {
        Intent noData = new Intent(app, PostPermissionActivity.class);
        Intent noReceiver = new Intent(app, PostPermissionActivity.class).putExtra("other", 1);
        // The flag is set to true before each intent, so reading false through getUserDefaults
        // with a default of true shows that the activity cleared it.
        for (Intent intent : new Intent[] {noData, noReceiver}) {
            MRGS.setUserDefaults(REQUESTED_ON_START, true);
            PostPermissionActivity activity = Robolectric.buildActivity(PostPermissionActivity.class, intent).create().get();
            assertTrue(activity.isFinishing());
            assertFalse(MRGS.getUserDefaults(REQUESTED_ON_START, true));
            assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        }
    }
}
