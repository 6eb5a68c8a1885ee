package games.my.mrgs.notifications.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands PostPermissionActivity's answer, whether the notification permission was granted, to the
 * listener of whoever created it.
 */
public class PostPermissionResultReceiver extends ResultReceiver {
    public interface Listener {
        void onResult(boolean isGranted);
    }

    private final Listener listener;

    public PostPermissionResultReceiver(Handler handler, Listener listener) {
        super(handler);
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        listener.onResult(resultData.getBoolean("mrgs_notifications_granted_key"));
    }
}
