/*
 * Callbacks that thumbnail tiles use to open an image, switch selection mode and change the
 * selection.
 */
package com.elnevex.snap.ScreenshotCapturer;

public interface IThumbnailHandler {

    public void onLoadSnap(String path);
    public void onDeleteSnap();
    public void onSelectingModeChanged(boolean selecting);
    public void addToSelectedList(SnapThumbnail snapThumbnail);
    public void removeFromSelectedList(SnapThumbnail snapThumbnail);

    public void progressDone();
}
