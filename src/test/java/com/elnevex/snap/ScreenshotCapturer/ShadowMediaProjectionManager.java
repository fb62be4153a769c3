/*
 * Robolectric shadows that let the app capture the screen: MediaProjectionManager, MediaProjection
 * and ImageReader. getMediaProjection builds a real MediaProjection by reflection, and the
 * shadowed constructor ignores its null arguments. createVirtualDisplay renders the static screen
 * bitmap once onto the surface it is given, through a HardwareRenderer. The ImageReader shadow
 * makes acquireLatestImage return the next queued image, which is that single frame. screen must
 * be set before a capture; ScreenCaptureTest.setUp does this.
 */
package com.elnevex.snap.ScreenshotCapturer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.HardwareRenderer;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's screen, which Robolectric lacks: the system's "start now" answer gives
 * a projection whose virtual display shows {@link #screen} on the surface it is given.
 */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    /** What the screen shows. */
    public static Bitmap screen;

    /**
     * Any result other than RESULT_OK, or missing result data, gives no projection, as when the
     * user declines.
     */
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        // The context, binder and display manager are all null. This only works because
        // ShadowMediaProjection's __constructor__ replaces the real constructor body.
        return ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, null), ClassParameter.from(IMediaProjection.class, null),
                ClassParameter.from(DisplayManager.class, null));
    }

    @Implements(MediaProjection.class)
    public static class ShadowMediaProjection {

        /**
         * An empty body, so the real constructor never touches the null arguments.
         */
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        }

        /** The virtual display puts one frame of the screen on the surface. */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The node scales the whole bitmap (null source rect) to width × height. A 2×1 screen
            // drawn at 1080×1920 gives a red left half and a blue right half.
            RenderNode frame = new RenderNode(name);
            frame.setPosition(0, 0, width, height);
            frame.beginRecording().drawBitmap(screen, null, new Rect(0, 0, width, height), null);
            frame.endRecording();
            HardwareRenderer renderer = new HardwareRenderer();
            renderer.setSurface(surface);
            renderer.setContentRoot(frame);
            // Waiting for present ensures the frame has been queued on the surface before the
            // virtual display is returned.
            renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
            renderer.destroy();
            // The display is built by reflection around the global DisplayManager with no Display
            // and no callback. It never draws again, so the surface receives one frame only.
            return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                    ClassParameter.from(DisplayManagerGlobal.class, DisplayManagerGlobal.getInstance()),
                    ClassParameter.from(Display.class, null),
                    ClassParameter.from(IVirtualDisplayCallback.class, null),
                    ClassParameter.from(Surface.class, surface));
        }

        /**
         * There is nothing to release, so stopping does nothing.
         */
        @Implementation
        protected void stop() {
        }
    }

    /** The host's ImageReader never runs out of frames, so here the latest frame is the next one. */
    @Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowScreenImageReader extends ShadowNativeImageReader {

        /**
         * The real ImageReader being shadowed, whose native methods still run.
         */
        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            // With only one frame queued, the next image is also the latest one.
            return reader.acquireNextImage();
        }
    }
}
