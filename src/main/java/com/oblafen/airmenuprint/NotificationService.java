package com.oblafen.airmenuprint;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives FCM messages and forwards their "alert" data value to AMPrintService through a local
 * binding.
 */
public class NotificationService extends FirebaseMessagingService
{
    private boolean backgroundServiceBound = false;
    private AMPrintService backgroundService;
    // Alerts that arrive while the binding is pending, handed on once it completes
    private final List<String> pendingAlerts = new ArrayList<>();

    private ServiceConnection backgroundServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder)
        {
            // cast the IBinder and get the AMPrintService instance
            AMPrintService.LocalBinder binder = (AMPrintService.LocalBinder) serviceBinder;
            synchronized (pendingAlerts) {
                backgroundService = binder.getService();
                backgroundServiceBound = true;
                for (String alert : pendingAlerts) {
                    backgroundService.handleNotification(alert);
                }
                pendingAlerts.clear();
            }
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            backgroundServiceBound = false;
            backgroundService = null;
        }
    };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        String alert = remoteMessage.getData().get("alert");

        System.out.println("##### Received FCM message!" + remoteMessage);


        // Messages that arrive before the binding completes, or after a disconnect, wait for the
        // binding. alert is null when the data has no "alert" key.
        synchronized (pendingAlerts) {
            if (backgroundServiceBound)
            {
                backgroundService.handleNotification(alert);
            }
            else
            {
                pendingAlerts.add(alert);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent intent = new Intent(this, AMPrintService.class);
        // Starting the service as well as binding keeps it alive after unbinding. With
        // startForegroundService, the started service must call startForeground promptly.
        startForegroundService(intent);
        bindService(intent, backgroundServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {

        // The binding stays registered until unbound, also while pending or after a disconnect.
        unbindService(backgroundServiceConnection);

        super.onDestroy();

    }
}
