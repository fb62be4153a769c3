package com.elnevex.snap.ScreenshotCapturer;

/**
 * Declares no members, so it offers nothing to call.
 */
public class ScreenCaptureServiceConnection {
}
