package com.oblafen.airmenuprint;

import android.content.Context;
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
    private static int COURIER_ONLINE_TIME = 60000;
    private static int LOCATION_UPDATE_TIME = 10000;
    private FusedLocationProviderClient client;
    private String courierEmail;
    private String enterpriseId;
    private Timer onlineTimer;
    private boolean tracking = false;
    private DatabaseReference locationTrackingDatabase = null;
    private DatabaseReference onlineDatabase = null;
    private Long lastKeepAlive = null;

    public abstract void onActivity();

    public void setCourierOnline(Context applicationContext, final String courierEmail2, final String enterpriseId2) {
        if (!this.tracking) {
            this.lastKeepAlive = null;
            if (ActivityCompat.checkSelfPermission(applicationContext, "android.permission.ACCESS_FINE_LOCATION") != 0 || ActivityCompat.checkSelfPermission(applicationContext, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                return;
            }
            this.courierEmail = courierEmail2;
            this.enterpriseId = enterpriseId2;
            if (this.client == null) {
                this.client = LocationServices.getFusedLocationProviderClient(applicationContext);
            }
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval((long) LOCATION_UPDATE_TIME);
            mLocationRequest.setFastestInterval((long) LOCATION_UPDATE_TIME);
            this.client.requestLocationUpdates(mLocationRequest, this, Looper.getMainLooper());
            this.tracking = true;
            this.onlineTimer = new Timer();
            this.onlineTimer.schedule(new TimerTask() {
                public void run() {
                    AMCourierInterface.this.doKeepAlive(courierEmail2, enterpriseId2);
                    AMCourierInterface.this.onActivity();
                }
            }, 0, (long) COURIER_ONLINE_TIME);
        }
    }

    private void doKeepAlive(String courierEmail2, String enterpriseId2) {
        System.out.println("Keep alive timer");
        this.lastKeepAlive = Long.valueOf(System.currentTimeMillis());
        if (this.onlineDatabase == null) {
            try {
                this.onlineDatabase = FirebaseDatabase.getInstance().getReference("EnterpriseUserKeepAlive/" + Base64.encodeToString(courierEmail2.getBytes(), 0).replace("\n", "").replace("=", "") + "/" + enterpriseId2);
            } catch (Exception e) {
                System.out.println("Unable to create online channel: " + e.getMessage());
            }
        }
        try {
            if (this.onlineDatabase != null) {
                this.onlineDatabase.setValue(Long.valueOf((long) (System.currentTimeMillis() + (COURIER_ONLINE_TIME * 2))));
            }
        } catch (Exception e2) {
            System.out.println("Unable to update online channel: " + e2.getMessage());
        }
    }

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
                this.onlineDatabase.setValue(Integer.valueOf(1));
            }
        } catch (Exception e) {
            System.out.println("Unable to update online channel: " + e.getMessage());
        }
        this.locationTrackingDatabase = null;
        this.onlineDatabase = null;
        this.tracking = false;
    }

    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        String loc = locationResult.getLastLocation().getLatitude() + "," + locationResult.getLastLocation().getLongitude();
        System.out.println("Current location: " + loc);
        if (this.locationTrackingDatabase == null) {
            try {
                this.locationTrackingDatabase = FirebaseDatabase.getInstance().getReference("LocationTracking/" + Base64.encodeToString(this.courierEmail.getBytes(), 0).replace("\n", "").replace("=", ""));
            } catch (Exception e) {
                System.out.println("Unable to create tracking channel: " + e.getMessage());
            }
        }
        try {
            if (this.locationTrackingDatabase != null) {
                this.locationTrackingDatabase.setValue(loc);
            }
        } catch (Exception e2) {
            System.out.println("Unable to update online channel: " + e2.getMessage());
        }
        if (this.lastKeepAlive != null && ((float) (System.currentTimeMillis() - this.lastKeepAlive.longValue())) > 1.1f * ((float) COURIER_ONLINE_TIME)) {
            System.out.println("Missing keep alive for a long time. Forcing it.");
            doKeepAlive(this.courierEmail, this.enterpriseId);
        }
        onActivity();
    }
}
