/*
 * Receives the floating service's Messenger and handles stopping capture or the service.
 */
package com.elnevex.snap.ScreenshotCapturer;

import android.os.Messenger;

public interface IServiceConnection {

    public void stopFloatingService();
    public void setMessenger(Messenger messenger);
    public void stopProjection();
}
