// Plain stand-in for another Cordova plugin's push messaging service: a Service that does nothing.
package org.apache.cordova.firebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebasePluginMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
