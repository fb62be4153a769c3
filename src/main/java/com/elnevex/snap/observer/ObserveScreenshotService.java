package com.elnevex.snap.observer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.elnevex.snap.R;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.notification.TrayNotification;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.PicOperations;

import java.io.File;

/**
 * Service that observes changes in the Screenshot folder
 */
public class ObserveScreenshotService extends Service
{
    private FolderObserver observer1 = null;
    private FolderObserver observer2 = null;
    private FolderObserver observer3 = null;
    private final IBinder obBinder = new LocalBinder();
    private AppSettings obSettings = new AppSettings();
    private String sScreenshotPath = null;
    private String sSuspectedScreenshotPath = null;
    private String sSuspectedScreenshotPath2 = null;
    private String sSuspectedScreenshotPath3 = null;
    private Intent obsIntent;

    public int mId = 0;


    /**
     * Constant, that turns on broadcast
     */
    public static final String BROADCAST_ACTION = "NEW_SCREENSHOT";


    @Override
    public IBinder onBind(Intent intent)
    {
        return obBinder;
    }


    @SuppressWarnings("JavadocReference")
    /**
     * make Observer running as foreground service; but only
     * if API_LEVEL version is >= Oreo 8.0 (26)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id)
    {
        // notification required for new foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification notification = TrayNotification.getNotification(getApplicationContext(),
                    TrayNotification.OBSERVER_IS_WATCHING);

            // Id 1 ties the foreground state to this notification; START_STICKY has the system
            // restart the service after it is killed.
            startForeground(1, notification);
        }

        // start MainActivity if there's an Intent
        obsIntent = intent;
        if (obsIntent != null && obsIntent.getExtras() != null && obsIntent.getExtras().containsKey("LoadPic"))
            startMainActivity(obsIntent.getExtras().getString("LoadPic"));

        return START_STICKY;
    }


    /**
     * we will call our observer on creation
     *
     * @see Service
     */
    @Override
    public
    void onCreate()
    {
        obSettings.loadSettings(getApplicationContext());

            observe(obSettings.getScreenshotPath(), obSettings.isObserverOn());

            // show notification on app start
            if (obSettings.isNotificationOn())
            {
                if (obSettings.isObserverOn())
                    TrayNotification.showNotification(this.getApplicationContext(),
                            TrayNotification.OBSERVER_IS_WATCHING);
                else
                    TrayNotification.hideNotification(this.getApplicationContext(),
                            TrayNotification.OBSERVER_IS_WATCHING);
            }
        }


    @Override
    public
    void onDestroy()
    {
        stopWatching();
        super.onDestroy();
    }


    /**
     * Determines the folder to watch and starts the observers for it.
     *
     * @param customPath   path chosen in the settings; if it doesn't exist, the default folders are searched
     * @param isObserverOn bool if observer on and observing path should be started.
     */
    private
    void observe(String customPath, Boolean isObserverOn)
    {
        File path = new File(customPath);
        // A File never equals a String, so only exists() decides here; a missing custom folder
        // falls back to searchPath.
        if (path.exists() && !path.equals(""))
        {
            sSuspectedScreenshotPath = customPath;
        }
        else
            searchPath();
        if (isObserverOn)
        {
            // With the custom folder, paths 2 and 3 keep whatever an earlier search left, usually
            // null.
            this.observer1 = createNewObserver(sSuspectedScreenshotPath);
            if (sSuspectedScreenshotPath2 != null)
            {
                this.observer2 = createNewObserver(sSuspectedScreenshotPath2);
            }
            if (sSuspectedScreenshotPath3 != null)
            {
                this.observer3 = createNewObserver(sSuspectedScreenshotPath3);
            }
        }
    }


    /**
     * create new a new observer to observe a newly changed path
     *
     * @param pathToWatch path to observe
     * @return instance of observer
     */
    private
    FolderObserver createNewObserver(String pathToWatch)
    {
        FolderObserver obFolderObserver = new FolderObserver(pathToWatch)
        {
            public String basePath = pathToWatch;

            @Override
            public
            void onEvent(int event, String path)
            {


                boolean load = false;

                // Events for files whose name holds the app's own default file name are skipped,
                // so the app's saved images don't re-trigger loading.
                if (path != null && !path.contains(getResources().getString(R.string.default_file_name)))
                {


                    // hidden temporary screenshot files are renamed to their visible name
                    if(path.startsWith(".Screenshot") && event == FolderObserver.CREATE) {
                        String tempPath = completePath(basePath, path);
                        String newPath = completePath(basePath, path.substring(1));
                        File tempFile = new File(tempPath);
                        File newFile = new File(newPath);
                        // Result of renameTo is ignored; if it fails, the hidden file is just left
                        // in place.
                        tempFile.renameTo(newFile);
                    }

                    if(!path.startsWith(".Screenshot"))
                    {

                        switch (event)
                        {

                            case FolderObserver.CLOSE_WRITE:
                                // only load on close-write within 9 seconds after the file was created
                                load = (System.currentTimeMillis() - getTimeCreated() < 9000);
                                break;
                            case FolderObserver.MOVED_TO:
                                load = true;
                                break;
                            case FolderObserver.MODIFY:
                                // Resets the duplicate guard so the next CLOSE_WRITE of the same
                                // file is not skipped.
                                setLoading("modified");
                                load = false;
                                break;
                            case FolderObserver.CREATE:
                                setTimeCreated(System.currentTimeMillis());
                                load = true;
                                break;
                            default:
                                break;
                        }

                        // CREATE and the following CLOSE_WRITE arrive for one file; the guard
                        // keeps it from being loaded twice in a row.
                        if (load && !isAlreadyLoading(path))
                        {

                            setLoading(path);
                            sScreenshotPath = completePath(basePath, path);

                            // Only process the screenshot if it's an image
                            if (PicOperations.isImageFile(sScreenshotPath))
                                startMainActivity(sScreenshotPath);

                        }
                    }
                }
            }
        };

        // The base FolderObserver reads sBasePath, while this subclass uses its own basePath; both
        // hold the same folder.
        obFolderObserver.sBasePath = pathToWatch;
        obFolderObserver.startWatching();
        return obFolderObserver;
    }


    /**
     * combines two path parts, inserting a separator if needed
     *
     * @param firstPart  main path
     * @param secondPart path addendum
     * @return full path
     */
    private
    String completePath(String firstPart, String secondPart)
    {

        // Assumes both parts are non-empty; an empty string throws
        // StringIndexOutOfBoundsException. E.g. "/a" + "b.png" gives "/a/b.png", "/a/" + "b.png"
        // keeps one slash.
        if (firstPart.charAt(firstPart.length() - 1) != '/' && secondPart.charAt(0) != '/')
        {
            firstPart += "/";
        }
        return firstPart + secondPart;
    }


    /**
     * make a search action to find right Screenshot path
     */
    private
    boolean searchPath()
    {
        // Three common screenshot locations; the first one that exists and has files wins and the
        // other two are cleared, so only one observer starts.
        sSuspectedScreenshotPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Screenshots/";
        sSuspectedScreenshotPath2 = Environment.getExternalStorageDirectory() + "/Screenshots/";
        sSuspectedScreenshotPath3 = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM +
                "/Screenshots/";

        File path = new File(sSuspectedScreenshotPath);
        File path2 = new File(sSuspectedScreenshotPath2);
        File path3 = new File(sSuspectedScreenshotPath3);
        boolean found = false;
        File[] allPaths = new File[] {
                path, path2, path3
        };

        for (int i = 0; i < allPaths.length; i++) {
            File curFile = allPaths[i];
            if (curFile.exists()) {
                if (curFile.isDirectory()) {
                    File[] files = curFile.listFiles();
                    if (files != null)
                        if (files.length > 0)
                        {
                            found = true;
                            sSuspectedScreenshotPath = curFile.getPath();
                            sSuspectedScreenshotPath2 = null;
                            sSuspectedScreenshotPath3 = null;
                            break;
                        }
                }
            }
        }
        // If none has files, missing folders are created and all three stay set, so all three are
        // watched for the first screenshot.
        if (!found) {
            for (int i = 0; i < allPaths.length; i++) {
                if (!allPaths[i].exists()) allPaths[i].mkdir();
            }
        }
        // Always true; callers cannot learn from this whether a folder was found.
        return true;
    }


    /**
     * start MainActivity
     */
    private
    void startMainActivity(String sScreenshotPath)
    {
        // Broadcast the image to an already running MainActivitiy
        sendToMainActivity(sScreenshotPath);

        Intent i = new Intent();

        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // Required to start an activity from a service context, which has no task of its own.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ComponentName cn = new ComponentName(this.getBaseContext(), SnapActivity.class);
        i.setComponent(cn);

        i.putExtra("Screenshot", sScreenshotPath);
        i.putExtra("ObserverStart", "observerStart");
        startActivity(i);
    }


    /**
     * Broadcast an existing path for new screenshot to an already running MainActivitiy
     * @param sScreenshotPath path of the new screenshot
     */
    private void sendToMainActivity(String sScreenshotPath)
    {
        // Broadcast that we have a new path for a screeshot
        Intent intent = new Intent();
        intent.setAction(ObserveScreenshotService.BROADCAST_ACTION);
        intent.putExtra("Screenshot", sScreenshotPath);
        sendBroadcast(intent);
    }


    /**
     * creates observer and starts Observe on previous choosed
     *
     * (the previously selected folder, if one was set)
     *
     * @param context Context
     */
    public static void createObserver(Context context, BroadcastReceiver br)
    {
        Intent i = new Intent(context, ObserveScreenshotService.class);
        // Flags 0 gives an immutable-unspecified PendingIntent, which newer API levels reject at
        // creation.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // don't send a service, if notification already shown
            // means, Observe service already running, otherwise
            // there are now TWO services / notifications running
            if(!TrayNotification.showsNotification(context))
                context.startForegroundService(i);

        } else {

            context.startService(i);

        }

        try
        {
            // Sends the same service intent again, so onStartCommand can run twice.
            pi.send();

        }
        catch (PendingIntent.CanceledException e)
        {
            e.printStackTrace();
        }


        // register ObservService retrieval receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION);
        // The caller owns br and must unregister it with the same context, or the receiver leaks.
        context.registerReceiver(br, filter);

    }


    /**
     * Returns current Service Screenshot path
     *
     * @return path string
     */
    public String getScreenshotPath()
    {
        // Null until the first image is detected or after resetScreenshotPath.
        return sScreenshotPath;
    }


    /**
     * Reset the current class property that stores the most recently detected screenshot path
     */
    public void resetScreenshotPath() {
        sScreenshotPath = null;
    }

    /**
     * Returns suspected screenshot path
     *
     * @return path string
     */
    public String getSuspectedScreenshotPath()
    {
        return sSuspectedScreenshotPath;
    }


    /**
     * Stops all the defined Observers
     */
    public
    void stopWatching()
    {
        // Observers left null, when the watcher was off or fewer folders were found, are skipped.
        if (this.observer1 != null)
            this.observer1.stopWatching();

        if (this.observer2 != null)
            this.observer2.stopWatching();

        if (this.observer3 != null)
            this.observer3.stopWatching();
    }


    /**
     * Local Binder
     */
    private
    class LocalBinder extends Binder
    {
        public
        ObserveScreenshotService getService()
        {
            return ObserveScreenshotService.this;
        }
    }
}
