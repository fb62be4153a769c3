/*
 * Watches one directory through Android's FileObserver and keeps per-watcher state for callers:
 * the base path that event file names are appended to, the name currently being loaded, and a
 * creation time they set and read back.
 */
package com.elnevex.snap.observer;

import android.os.FileObserver;

@SuppressWarnings("deprecation")
public class FolderObserver extends FileObserver
{
    @SuppressWarnings("WeakerAccess")
    public String sBasePath;
    /**
     * Starts non-null so isAlreadyLoading can call equals without a null check.
     */
    private String loadingRightNow = "";
    private long timeCreated = 0;


    public FolderObserver(String path)
    {
        super(path);
    }


    @Override
    public void onEvent(int event, String path)
    {
        String newPath = sBasePath;

        if (path != null)
            newPath = newPath + path;
    }


    public boolean isAlreadyLoading(String imagePath)
    {
        return this.loadingRightNow.equals(imagePath);
    }


    public void setLoading(String loadingRightNow)
    {
        this.loadingRightNow = loadingRightNow;
    }


    public long getTimeCreated()
    {
        return timeCreated;
    }


    public void setTimeCreated(long timeCreated)
    {
        this.timeCreated = timeCreated;
    }
}
