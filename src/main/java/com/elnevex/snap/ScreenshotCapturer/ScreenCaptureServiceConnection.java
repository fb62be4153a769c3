/*
 * Forwards bind events to an IServiceConnection: a connect wraps the binder in a Messenger, and a
 * disconnect passes null.
 */
package com.elnevex.snap.ScreenshotCapturer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Hands the floating service's Messenger to the activity that bound it.
 */
public class ScreenCaptureServiceConnection implements ServiceConnection {

    private IServiceConnection serviceConnection;

    public ScreenCaptureServiceConnection(IServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceConnection.setMessenger(new Messenger(service));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this only when the service crashes or is killed, not on a normal unbind,
        // and the null marks the Messenger as unusable.
        serviceConnection.setMessenger(null);
    }
}
