package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Stand-in for Play Services' GcmReceiver: receives a GCM message broadcast
 * (com.google.android.c2dm.intent.RECEIVE) and hands its extras, under the same action, to the
 * app's own service whose intent filter takes that action.
 */
public class GcmReceiver extends BroadcastReceiver {

    private static final String TAG = "GcmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GoogleCloudMessaging.ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        // the broadcast's category (the app's package) is left behind: the service's filter
        // names the action only
        Intent serviceIntent = new Intent(GoogleCloudMessaging.ACTION_RECEIVE);
        serviceIntent.putExtras(intent);
        serviceIntent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            Log.e(TAG, "no service of " + context.getPackageName() + " takes "
                    + intent.getAction());
            return;
        }
        ResolveInfo service = services.get(0);
        serviceIntent.setComponent(new ComponentName(service.serviceInfo.packageName,
                service.serviceInfo.name));
        try {
            context.startService(serviceIntent);
        } catch (RuntimeException e) {
            Log.e(TAG, "could not start " + service.serviceInfo.name, e);
        }
    }
}
