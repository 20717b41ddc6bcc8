/*
 * Publishes a courier's presence and position to Firebase Realtime Database while tracking is on.
 * setCourierOnline checks location permissions, asks for fused location fixes every 10 s delivered
 * to this object on the main looper, and starts a timer that runs doKeepAlive and onActivity every
 * 60 s. onLocationResult writes "lat,lng" under a path keyed by the Base64 of the email, and
 * forces a keep-alive when the last one is overdue. setCourierOffline stops both, marks the
 * keep-alive node and clears the cached references. The tracking flag makes repeat calls to
 * setCourierOnline do nothing until setCourierOffline runs.
 */
package com.oblafen.airmenuprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AMCourierInterface extends LocationCallback {
    /**
     * Keep-alive period in ms. It also sets the expiry that doKeepAlive writes (now + 120000) and
     * the 66000 ms overdue threshold in onLocationResult.
     */
    private static int COURIER_ONLINE_TIME = 60000;
    private static int LOCATION_UPDATE_TIME = 10000;
    private FusedLocationProviderClient client;
    private String courierEmail;
    private String enterpriseId;
    private Timer onlineTimer;
    private boolean tracking = false;
    private DatabaseReference locationTrackingDatabase = null;
    private DatabaseReference onlineDatabase = null;
    /**
     * Time of the last keep-alive in ms. It stays null until the first timer run, so the overdue
     * check is skipped until then.
     */
    private Long lastKeepAlive = null;

    public abstract void onActivity();

    public void setCourierOnline(Context applicationContext, final String courierEmail, final String enterpriseId) {
        if (!this.tracking) {
            // Reset so the overdue check waits for this session's first keep-alive.
            this.lastKeepAlive = null;
            // Both fine and coarse permission are required. Without them the method returns with
            // tracking still false, so a later call can retry.
            if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            this.courierEmail = courierEmail;
            this.enterpriseId = enterpriseId;
            if (this.client == null) {
                this.client = LocationServices.getFusedLocationProviderClient(applicationContext);
            }
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(LOCATION_UPDATE_TIME);
            mLocationRequest.setFastestInterval(LOCATION_UPDATE_TIME);
            // This object receives the fixes through onLocationResult on the main thread.
            this.client.requestLocationUpdates(mLocationRequest, this, Looper.getMainLooper());
            this.tracking = true;
            this.onlineTimer = new Timer();
            // A delay of 0 runs the first keep-alive at once, then every COURIER_ONLINE_TIME on
            // the Timer's own thread, so onActivity is called from two threads.
            this.onlineTimer.schedule(new TimerTask() {
                public void run() {
                    doKeepAlive(courierEmail, enterpriseId);
                    onActivity();
                }
            }, 0, COURIER_ONLINE_TIME);
        }
    }

    private void doKeepAlive(String courierEmail, String enterpriseId) {
        System.out.println("Keep alive timer");
        this.lastKeepAlive = System.currentTimeMillis();
        if (this.onlineDatabase == null) {
            try {
                this.onlineDatabase = FirebaseDatabase.getInstance().getReference("EnterpriseUserKeepAlive/" + Base64.encodeToString(courierEmail.getBytes(), Base64.DEFAULT).replace("\n", "").replace("=", "") + "/" + enterpriseId);
            } catch (Exception e) {
                System.out.println("Unable to create online channel: " + e.getMessage());
            }
        }
        try {
            if (this.onlineDatabase != null) {
                // Writes an expiry time two periods ahead rather than the current time.
                this.onlineDatabase.setValue(System.currentTimeMillis() + COURIER_ONLINE_TIME * 2);
            }
        } catch (Exception e) {
            System.out.println("Unable to update online channel: " + e.getMessage());
        }
    }

    /**
     * Signs in with a custom token and reports the outcome through the callback. Any failure,
     * including one thrown synchronously, reaches onError("", 0).
     */
    public void setFirebaseToken(String firebaseToken, final AMApiInterface.ActionCompleteCommand callback) {
        try {
            FirebaseAuth.getInstance().signInWithCustomToken(firebaseToken).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        callback.onSuccess();
                    } else {
                        callback.onError("", 0);
                    }
                }
            });
        } catch (Exception e) {
            System.out.println("Error occurred signing in to firebase: " + e.getMessage());
            callback.onError("", 0);
        }
    }

    /**
     * Each step checks for null, so this works even when tracking never started.
     */
    public void setCourierOffline() {
        if (this.client != null) {
            this.client.removeLocationUpdates(this);
        }
        if (this.onlineTimer != null) {
            this.onlineTimer.cancel();
            this.onlineTimer = null;
        }
        try {
            if (this.onlineDatabase != null) {
                // Replaces the expiry timestamp with 1, which is below any value doKeepAlive
                // writes.
                this.onlineDatabase.setValue(1);
            }
        } catch (Exception e) {
            System.out.println("Unable to update online channel: " + e.getMessage());
        }
        // Cleared so the next session rebuilds both paths from its own email and enterprise id.
        this.locationTrackingDatabase = null;
        this.onlineDatabase = null;
        this.tracking = false;
    }

    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        // Only the last location in the batch is used.
        String loc = locationResult.getLastLocation().getLatitude() + "," + locationResult.getLastLocation().getLongitude();
        System.out.println("Current location: " + loc);
        if (this.locationTrackingDatabase == null) {
            try {
                this.locationTrackingDatabase = FirebaseDatabase.getInstance().getReference("LocationTracking/" + Base64.encodeToString(this.courierEmail.getBytes(), Base64.DEFAULT).replace("\n", "").replace("=", ""));
            } catch (Exception e) {
                System.out.println("Unable to create tracking channel: " + e.getMessage());
            }
        }
        try {
            if (this.locationTrackingDatabase != null) {
                this.locationTrackingDatabase.setValue(loc);
            }
        } catch (Exception e) {
            System.out.println("Unable to update online channel: " + e.getMessage());
        }
        // Overdue means 1.1 × 60000 = 66000 ms. For example, a keep-alive at t=0 followed by a fix
        // at t=70000 gives 70000 > 66000, so a keep-alive is written here.
        if (this.lastKeepAlive != null && System.currentTimeMillis() - this.lastKeepAlive > 1.1f * COURIER_ONLINE_TIME) {
            System.out.println("Missing keep alive for a long time. Forcing it.");
            doKeepAlive(this.courierEmail, this.enterpriseId);
        }
        // onActivity fires on every location fix as well as on every timer tick.
        onActivity();
    }
}
