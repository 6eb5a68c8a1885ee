/*
 * Bridges a Unity game to Android runtime permissions, location settings and screen-capture
 * blocking. Unity-side code calls the public Ask*, Is*, OpenSettings and capture methods on this
 * activity. Permission dialog results arrive in onRequestPermissionsResult, which maps each
 * request code to an allow/deny pair and sends the chosen name through UnitySendMessage to the
 * listener object. Location settings are checked through a GoogleApiClient built in onCreate:
 * CheckLocationSettings connects first if needed, onConnected then runs CheckLocationStatus, and
 * the outcome of a resolution dialog comes back through onActivityResult. Every reply to Unity
 * carries an empty string as its payload.
 */
package com.ellanex.lovers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import uk.lgl.MainActivity;

public class LoverzActivity extends UnityPlayerActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks 
{
    /**
     * Set in onCreate, so GetInstance returns null until the activity has been created; the
     * settings callback uses it as the activity that launches the resolution dialog.
     */
    private static LoverzActivity s_activity = null;
    
    // Unity listener and callbacks names
    private final String UnityListenerName                      = "SingletonGameObject_PermissionChecker";
    /**
     * Each allow/deny pair below names a method on the listener object that Unity looks up by
     * name, so renaming one here without renaming the Unity method means that reply no longer
     * reaches it.
     */
    private final String UnityMicroAllowCallback            = "OnMicroPermissionAllowed";
    private final String UnityMicroDenyCallback             = "OnMicroPermissionDenied";
    private final String UnityVideoAllowCallback             = "OnCameraPermissionAllowed";
    private final String UnityVideoDenyCallback               = "OnCameraPermissionDenied";
    private final String UnityObbAllowCallback                = "OnObbPermissionsAllowed";
    private final String UnityObbDenyCallback                  = "OnObbPermissionsDenied";
    private final String UnityPhotoAllowCallback           = "OnPhotoPermissionsAllowed";
    private final String UnityPhotoDenyCallback             = "OnPhotoPermissionsDenied";
    private final String UnityLocationAllowCallback       = "OnLocationPermissionsAllowed";
    private final String UnityLocationDenyCallback        = "OnLocationPermissionsDenied";
    private final String UnityLocationSettingsAllowCallback       = "OnLocationSettingsAllow";
    private final String UnityLocationSettingsDenyCallback        = "OnLocationSettingsDeny";
    // Ask codes
    private final int MicroPermiAskCode    = 111;
    /**
     * Request codes must stay distinct, because onRequestPermissionsResult and onActivityResult
     * choose the Unity reply from the code alone; ObbPermiAskCode is 115 even though it sits
     * between 112 and 113, which is fine as long as no two values collide.
     */
    private final int VideoPermiAskCode    = 112;
    private final int ObbPermiAskCode      = 115;
    private final int PhotoPermiAskCode    = 113;
    private final int LocationPermiAskCode = 114;
    /**
     * Passed to startResolutionForResult and returned in onActivityResult, not in the permissions
     * callback.
     */
    private final int GpsRequestAskCode    = 201;
    
    /**
     * Application context set in onCreate, used for the permission checks and to start the
     * settings screen.
     */
    private Context m_appContext   = null;
    /**
     * Built in onCreate and disconnected in onDestroy; it must exist before CheckLocationSettings
     * is called.
     */
    private GoogleApiClient    m_googleApiClient = null;
    
    /**
     * Asks Play services whether the device's location settings satisfy a high-accuracy request,
     * then tells Unity the outcome asynchronously. The client must already be connected, which is
     * why this is only reached from CheckLocationSettings when connected or from onConnected.
     */
    private void CheckLocationStatus() 
    {
        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Intervals are in milliseconds (updates every 10 s, never faster than every 5 s); here
        // they only describe the request whose settings are checked, and no location updates are
        // requested.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(m_googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) 
            {
                Status status = result.getStatus();
                switch (status.getStatusCode()) 
                {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log("All location settings are satisfied.");
                        UnityPlayer.UnitySendMessage(UnityListenerName, UnityLocationSettingsAllowCallback, "");
                        break;
                    // No message is sent to Unity on this path when the dialog starts; the user's
                    // choice arrives later in onActivityResult under GpsRequestAskCode, which
                    // sends allow or deny.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log("Location settings are not satisfied. Show the user a dialog to upgrade location settings");
                        try 
                        {
                            status.startResolutionForResult(LoverzActivity.GetInstance(), GpsRequestAskCode);
                        } 
                        catch (IntentSender.SendIntentException e) 
                        {
                            Log("PendingIntent unable to execute request.");
                            // If the dialog cannot be started, Unity is told deny right away so it
                            // is not left waiting.
                            UnityPlayer.UnitySendMessage(UnityListenerName, UnityLocationSettingsDenyCallback, "");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log("Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        UnityPlayer.UnitySendMessage(UnityListenerName, UnityLocationSettingsDenyCallback, "");
                        break;
                    // Any other status code counts as a denial, so each branch of this switch
                    // except a started resolution dialog answers Unity immediately.
                    default:
                        Log("Default status " + status.getStatusCode());
                        UnityPlayer.UnitySendMessage(UnityListenerName, UnityLocationSettingsDenyCallback, "");
                        break;
                }
            }
        });
    }
    
    public static LoverzActivity GetInstance()
    {
        return s_activity;
    }
    
    private void Log( String debugText )
    {
        Log.d("LoverzActivity", debugText);
    }
// Permissions ------------------------------------------------------------------------- //
    
    private void SendUnityAnswer(int[] grantResults, String successMsg, String failMsg )
    {
         // Only the first entry is read because each Ask* method requests a single permission. An
         // empty array, which Android delivers when the request is interrupted, is treated as a
         // denial.
         if( grantResults.length > 0 )
         {
             if( grantResults[0] == PackageManager.PERMISSION_GRANTED )
             {
                 UnityPlayer.UnitySendMessage(UnityListenerName, successMsg, "");
             }
             else
             {
                 UnityPlayer.UnitySendMessage(UnityListenerName, failMsg, "");
             }
         }
         else
         {
             UnityPlayer.UnitySendMessage(UnityListenerName, failMsg, "");
         }
    }
    
    // msg to Unity: UnityLocationAllowCallback  or  UnityLocationDenyCallback
    public void AskLocationPermission()
    {
        // Returns immediately; the answer comes through onRequestPermissionsResult under
        // LocationPermiAskCode, e.g. a grant sends OnLocationPermissionsAllowed.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },  LocationPermiAskCode);
    }
    
    // msg to Unity: UnityMicroAllowCallback  or  UnityMicroDenyCallback
    public void AskMicroPermission()
    {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO },  MicroPermiAskCode);
    }
    
    // msg to Unity: UnityObbAllowCallback  or  UnityObbDenyCallback
    public void AskObbPermission()
    {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },  ObbPermiAskCode);
    }
    
    // msg to Unity: UnityPhotoAllowCallback  or  UnityPhotoDenyCallback
    public void AskPhotoPermission()
    {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },  PhotoPermiAskCode);
    }
    
    // msg to Unity: UnityVideoAllowCallback  or  UnityVideoDenyCallback
    public void AskVideoPermission()
    {
         ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },  VideoPermiAskCode);
    }

// Permissions states ------------------------------------------ //
    
    public boolean IsLocationPermission()
    {
        // Reports the current grant state without showing a dialog; any result other than
        // PERMISSION_GRANTED, including a denial by app-ops, reads as false.
        return PermissionChecker.checkSelfPermission(m_appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * True only after the user has denied once without choosing not to be asked again; false both
     * before the first request and after a permanent denial, so Unity must combine it with the
     * matching Is*Permission call and its own record of prior requests to tell those apart. The
     * other Undefined methods follow the same rule.
     */
    public boolean IsLocationPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }
    
    public boolean IsMicroPermission()
    {
        return PermissionChecker.checkSelfPermission(m_appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    
    public boolean IsMicroPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
    }
    
    public boolean IsObbPermission()
    {
        return PermissionChecker.checkSelfPermission(m_appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    
    public boolean IsObbPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    
    public boolean IsPhotoPermission()
    {
        return PermissionChecker.checkSelfPermission(m_appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    
    public boolean IsPhotoPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    
    public boolean IsVideoPermission()
    {
        return PermissionChecker.checkSelfPermission(m_appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    
    public boolean IsVideoPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
    }

    
    /**
     * Opens this app's page in system settings, the only place a permanently denied permission can
     * be granted again.
     */
    public void OpenSettings()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A package: URI with this app's own package name selects which app's details page opens.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        
        // NEW_TASK is required because startActivity is called on the application context rather
        // than on an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // the recents list once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        m_appContext.startActivity(intent);
        Log("Open settings");
    }
    
    /**
     * FLAG_SECURE stops screenshots and screen recording of this window. Window flags must be
     * changed on the UI thread, so the change is posted with runOnUiThread because Unity may call
     * in from another thread.
     */
    public void BlockVideoCapture()
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }
    
    public void EnableVideoCapture()
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                // Removes the flag set by BlockVideoCapture; calling this when the flag is not set
                // leaves the window unchanged.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log("OnActivityResult '" + requestCode + "' result code '" + resultCode + "'");
        // Request codes other than GpsRequestAskCode fall through with only the log line.
        switch( requestCode )
        {
            case GpsRequestAskCode:
                // Only RESULT_CANCELED counts as deny; any other result code, including RESULT_OK,
                // is reported to Unity as allow.
                if( resultCode == Activity.RESULT_CANCELED )
                {
                    UnityPlayer.UnitySendMessage(UnityListenerName, UnityLocationSettingsDenyCallback, "");
                }
                else
                {
                    UnityPlayer.UnitySendMessage(UnityListenerName, UnityLocationSettingsAllowCallback, "");
                }
                break;
        }
    }
    
    /**
     * Entry point for Unity. connect() is asynchronous, so when not yet connected the check runs
     * later from onConnected, or onConnectionFailed sends deny.
     */
    public void CheckLocationSettings()
    {
        if( m_googleApiClient.isConnected() == false )
        {
            m_googleApiClient.connect();
        }
        else
        {
            CheckLocationStatus();
        }
    }

    @Override
    public void onConnected(Bundle bundle) 
    {
        Log("Google service connected. Bundle: " + bundle);
        CheckLocationStatus();
    }

    @Override
    public void onConnectionSuspended(int suspensionCode) 
    {
        // Suspension is only logged; no message is sent to Unity here.
        Log("Google service suspended[" +suspensionCode+ "]");
    }

    @Override
    public void onConnectionFailed(ConnectionResult conResult) 
    {
        Log("On google service connection failed. " + conResult.toString());
        // A failed connection is reported as a settings denial, so the Unity side gets an answer
        // for the CheckLocationSettings call that started the connection.
        UnityPlayer.UnitySendMessage(UnityListenerName, UnityLocationSettingsDenyCallback, "");
    }
    
    // Override --------------------------------------------------------------------------------------------------------------------- //

    @Override    
    protected void onCreate(Bundle savedInstanceState) 
    {
        MainActivity.Start(this);
        
        byte[] b = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(b), Toast.LENGTH_LONG).show();
        
        b = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(b), Toast.LENGTH_LONG).show();
        
        b = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(b), Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);
        
        // From here on GetInstance returns this activity.
        s_activity = this;
        m_appContext = this.getApplicationContext();
        // The client is only built here; connecting waits until the first CheckLocationSettings
        // call.
        m_googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        Log("onCreate called!");
    }
    
    @Override    
    protected void onDestroy() 
    {
        // The Unity player is torn down first, then the Play services client is disconnected, and
        // only then does the base class finish destroying the activity.
        mUnityPlayer.removeAllViews();
        mUnityPlayer.quit();
        m_googleApiClient.disconnect();

        super.onDestroy();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) 
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log("onRequestPermissionsResult '" + requestCode+ "'");
        // Request codes not listed here produce no reply to Unity; GpsRequestAskCode never arrives
        // here because it is used with startResolutionForResult.
        switch (requestCode) 
        {
            case MicroPermiAskCode:
                SendUnityAnswer( grantResults, UnityMicroAllowCallback, UnityMicroDenyCallback );
                break;
            
            case VideoPermiAskCode:
                SendUnityAnswer( grantResults, UnityVideoAllowCallback, UnityVideoDenyCallback );
                break;
                
            case ObbPermiAskCode:
                SendUnityAnswer( grantResults, UnityObbAllowCallback, UnityObbDenyCallback );
                break;
            
            case PhotoPermiAskCode:
                SendUnityAnswer( grantResults, UnityPhotoAllowCallback, UnityPhotoDenyCallback );
                break;
            
            case LocationPermiAskCode:
                SendUnityAnswer( grantResults, UnityLocationAllowCallback, UnityLocationDenyCallback );
                break;
        }
    }
}
