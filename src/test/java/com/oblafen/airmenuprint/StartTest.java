/*
 * Runs a first start of MainActivity with no permissions granted beforehand. For each of three
 * permission steps it confirms the explanation dialog and checks the first permission requested.
 * It then grants that step's permissions and reports the result back to the activity. After the
 * last step the service must hold a foreground notification and the login form must be showing.
 */
package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void askedPermissionsThenServiceInForegroundBoundAndLoginShown() {
        AppHost host = new AppHost();
        MainActivity activity = host.launch();

        // each permission is explained, then asked; the host answers as the user grants it
        String[][] steps = {{Manifest.permission.POST_NOTIFICATIONS}, {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_CONNECT}};
        for (String[] asked : steps) {
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // idle lets the activity issue its permission request before the shadow is asked for
            // it.
            host.idle();
            assertEquals(asked[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(host.app).grantPermissions(asked);
            // The request code is read back from the shadow, so the result matches the request the
            // activity made itself.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            host.idle();
        }

        assertNotNull(shadowOf(host.service).getLastForegroundNotification());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
        // the spinner stays up while the service is not bound
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The login text has to be among the texts shownTexts collects from the window, not only
        // present in the layout.
        assertTrue(AppHost.shownTexts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.main_login)));
    }
}
