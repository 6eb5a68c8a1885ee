/*
 * Asks the user for the notification-posting permission from a dedicated activity and hands the
 * answer back through a parcelled ResultReceiver. start packs the receiver into the launch intent.
 * onCreate reads the receiver from the intent, or from saved state after recreation, and requests
 * the permission. onRequestPermissionsResult sends a granted flag and finishes. When the data or
 * the receiver is missing, the activity finishes at once without sending anything.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

public class PostPermissionActivity extends Activity {

    /**
     * The platform's notification permission name, written as a plain string.
     */
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private static final String POST_RESULT_RECEIVER_KEY = "post_notifications_result_receiver";
    /**
     * Only a permission result carrying this code is forwarded to the receiver.
     */
    private static final int REQUEST_POST_PERMISSION = 1005;

    /**
     * Both flags are read only by the log line in onStop.
     */
    private boolean isPermissionWasRequested = false;
    private boolean isPermissionHasResult = false;
    private ResultReceiver resultReceiver;

    /**
     * Only the early-exit paths use this. It resets the stored requested-on-start flag when it is
     * true and sends nothing to the receiver, so the caller gets no callback.
     */
    private void finishPostPermissionActivity(@NonNull String message) {
        MRGSLog.d(message);
        if (MRGS.getUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", false)) {
            MRGS.setUserDefaults("games.my.mrgs.notifications.post_permission_was_requested_on_start", false);
        }
        finish();
    }

    private void requestPostPermission() {
        isPermissionWasRequested = true;
        ActivityCompat.requestPermissions(this,
                new String[]{POST_NOTIFICATIONS}, REQUEST_POST_PERMISSION);
    }

    /**
     * A null intent is dropped after the log line and starts nothing.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(@NonNull Context context, @Nullable Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public static void start(@NonNull Context context, @NonNull PostPermissionResultReceiver resultReceiver) {
        Bundle data = new Bundle();
        // The receiver travels as a Parcelable extra and is read back in onCreate under the same
        // key.
        data.putParcelable(POST_RESULT_RECEIVER_KEY, resultReceiver);
        Intent intent = new Intent(context, PostPermissionActivity.class);
        intent.putExtras(data);
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved bundle replaces the launch extras, because
        // onSaveInstanceState writes the receiver under the same key.
        Bundle data = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;

        if (data != null) {
            resultReceiver = data.getParcelable(POST_RESULT_RECEIVER_KEY);
            if(resultReceiver == null){
                finishPostPermissionActivity("Post permission activity can,t send results, result receiver is null");
                return;
            }
            // A recreated activity asks nothing again: the answer to the first request comes to it.
            if (savedInstanceState == null) {
                requestPostPermission();
            } else {
                isPermissionWasRequested = true;
            }
        } else {
            finishPostPermissionActivity("Post permission activity can,t send results, data is null");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_POST_PERMISSION) {
            Bundle resultData = new Bundle();
            // An empty grantResults array, as from an interrupted request, counts as denied.
            boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            resultData.putBoolean("mrgs_notifications_granted_key", isGranted);
            if (resultReceiver != null) {
                // The result code is always RESULT_OK, and the answer sits only in the boolean.
                resultReceiver.send(Activity.RESULT_OK, resultData);
            }
            isPermissionHasResult = true;
        }
        // finish runs for any request code, so the activity closes on its first permission
        // callback.
        finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // This keeps the receiver across recreation so onCreate's saved-state branch can restore
        // it.
        outState.putParcelable(POST_RESULT_RECEIVER_KEY, resultReceiver);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MRGSLog.d("PostPermission was requested: " + isPermissionWasRequested + ", has result: " + isPermissionHasResult);
    }
}
