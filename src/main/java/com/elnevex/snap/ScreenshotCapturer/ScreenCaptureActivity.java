package com.elnevex.snap.ScreenshotCapturer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elnevex.snap.R;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.IntentCreator;
import com.elnevex.snap.utils.PermissionUtils;
import com.elnevex.snap.views.FlowLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the snaps as thumbnails and runs the screen capture: it holds the MediaProjection, starts
 * and binds the FloatingScreenshotService and answers its "capture" broadcasts. Launches: action
 * or extra "start", action "capture" (launcher shortcut) and extra "observer_screenshot" start the
 * capture unless it runs; extra "stop" (the floater's done button) shows the list with the capture
 * stopped; anything else only shows the list.
 */
public class ScreenCaptureActivity extends Activity implements IThumbnailHandler, IServiceConnection {

    /**
     * Request code of the capture consent screen. onActivityResult tells it apart from
     * PermissionUtils.PERMISSION_DRAW_OVER_OTHER_APPS by value alone, so the two must differ.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 1;
    /**
     * Time the virtual display gets to deliver a frame without the hidden floating button.
     */
    private static final int CAPTURE_DELAY = 500;

    /**
     * True while an instance is resumed; the floating service reads it.
     */
    public static boolean isInForeground = false;

    /**
     * Created in onCreate. It holds a projection only between a granted consent and
     * stopProjection.
     */
    private VirtualDisplayHandler virtualDisplayHandler;
    private Messenger messenger;
    /**
     * Set from the result of bindService and cleared on unbind. onDestroy reads it to tell whether
     * a capture is running.
     */
    private boolean isBound = false;
    /**
     * Guards both calls, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isReceiverRegistered = false;

    private SnapThumbnailAdapter adapter;
    private DisplayMetrics metrics = new DisplayMetrics();
    private RelativeLayout reLaRootScreenCapture;
    private FlowLayout flLaTakenScreenshots;
    private View viewProgress;
    private View reLaEditSnaps;
    private View liLaShowSnaps;
    private Button btnStart;

    private ServiceConnection serviceConnection = new ScreenCaptureServiceConnection(this);

    /**
     * "capture" broadcasts of the floating button and its notification.
     */
    private BroadcastReceiver captureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The checks run in this order, so "capture_prep" wins over any other extra in the
            // same broadcast.
            if (intent.getBooleanExtra("capture_prep", false)) {
                // Sent only while this activity is in front; otherwise the app closes after the
                // capture.
                capture(intent.getBooleanExtra("dont_close_app", false));
            } else if (intent.getBooleanExtra("remove", false) || intent.getBooleanExtra("stop", false)) {
                stopProjection();
                stopFloatingService();
            } else if (intent.getBooleanExtra("share", false)) {
                shareLastSnap();
            } else if (intent.getBooleanExtra("delete", false)) {
                deleteLastSnap();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_capture);

        reLaRootScreenCapture = (RelativeLayout) findViewById(R.id.reLaRootScreenCapture);
        flLaTakenScreenshots = (FlowLayout) findViewById(R.id.flLaTakenScreenshots);
        viewProgress = findViewById(R.id.progressScreenCapture);
        reLaEditSnaps = findViewById(R.id.reLaEditSnaps);
        liLaShowSnaps = findViewById(R.id.liLaShowSnaps);
        btnStart = (Button) findViewById(R.id.btnStart);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        virtualDisplayHandler = new VirtualDisplayHandler(
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE),
                new Handler(), metrics.densityDpi);

        setUpList();
        // When the activity is recreated while the floater is up, the button offers stop instead
        // of start.
        setUpStartButton(!FloatingScreenshotService.isRunning);
        handleLaunch(getIntent());
    }

    /**
     * Single top: the editor's buttons and the notification reach the running instance, which
     * holds the capture.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunch(intent);
    }

    private void handleLaunch(Intent intent) {
        // A launch starts the capture for either action "start" or "capture", or for either extra
        // "start" or "observer_screenshot".
        boolean start = "start".equals(intent.getAction()) || "capture".equals(intent.getAction())
                || intent.getBooleanExtra("start", false)
                || intent.getBooleanExtra("observer_screenshot", false);

        if (intent.getBooleanExtra("stop", false)) {
            // The done button has already sent "remove"; the service is on its way out.
            stopFloatingService();
        } else if (start && !FloatingScreenshotService.isRunning) {
            startCapturing();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;

        // The list is rebuilt when snaps came or went while this screen was hidden.
        if (adapter != null && adapter.hasAnythingChanged(ScreenCaptureActivityUtils.getAllScreenshots(this))) {
            setUpList();
        }
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The projection and the receiver live in this instance, so the capture ends with it.
        if (isBound) {
            stopProjection();
            stopFloatingService();
        }
        unregisterCaptureReceiver();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selecting mode; only the next back leaves the screen.
        if (adapter != null && adapter.isSelecting()) {
            onSelectingModeChanged(false);
            adapter.cancelSelecting();
        } else {
            // The editor finished itself when it opened this screen.
            Intent intent = new Intent(this, SnapActivity.class);
            intent.putExtra(SnapActivity.FAST, true);
            startActivity(intent);
            finish();
        }
    }

    private void setUpList() {
        ArrayList<String> paths = ScreenCaptureActivityUtils.getAllScreenshots(this);
        adapter = ScreenCaptureActivityUtils.setUpAdapter(paths, flLaTakenScreenshots, viewProgress,
                metrics, this, reLaRootScreenCapture, this);
        // The selecting state is static and may be left over from an earlier list.
        adapter.cancelSelecting();
        onSelectingModeChanged(false);

        // The loader hides the progress on its first update; with no snaps there is none.
        if (adapter.getPaths().isEmpty()) {
            viewProgress.setVisibility(View.GONE);
        }
    }

    private void setUpStartButton(boolean showScreenshotButton) {
        ScreenCaptureActivityUtils.setUpBtnStart(btnStart, showScreenshotButton, new Runnable() {
            @Override
            public void run() {
                // The button toggles on the service's static state rather than on the button's
                // label.
                if (FloatingScreenshotService.isRunning) {
                    stopProjection();
                    stopFloatingService();
                } else {
                    startCapturing();
                }
            }
        });
    }

    /**
     * Asks for the overlay permission when missing, then for the screen capture.
     */
    private void startCapturing() {
        // Before Android M the overlay permission needs no runtime grant, so the consent screen is
        // asked for directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, PermissionUtils.PERMISSION_DRAW_OVER_OTHER_APPS);
        } else {
            // The system shows its consent screen, and the answer arrives in onActivityResult.
            startActivityForResult(virtualDisplayHandler.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PermissionUtils.PERMISSION_DRAW_OVER_OTHER_APPS) {
            // The settings screen returns no result code; the permission itself tells.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                startCapturing();
            }
        } else if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK) {
            MediaProjection mediaProjection = virtualDisplayHandler.getMediaProjectionManager()
                    .getMediaProjection(resultCode, data);
            // getMediaProjection may return null for invalid result data; then no service is
            // started.
            if (mediaProjection != null) {
                virtualDisplayHandler.setMediaProjection(mediaProjection);
                startFloatingService();
                // Leaves the screen to the app the user wants to capture.
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Starts the service first: it builds its floating view on start, which its onBind needs.
     */
    private void startFloatingService() {
        Intent intent = new Intent(this, FloatingScreenshotService.class);
        startService(intent);
        // A failed bind leaves isBound false, so onDestroy will not try to stop a service it never
        // reached.
        isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (!isReceiverRegistered) {
            // Registered only while a capture runs, so "capture" broadcasts do nothing once it
            // stops.
            registerReceiver(captureReceiver, new IntentFilter("capture"));
            isReceiverRegistered = true;
        }
        setUpStartButton(false);
    }

    private void unregisterCaptureReceiver() {
        if (isReceiverRegistered) {
            unregisterReceiver(captureReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * The floating button is hidden by now: takes one frame of the screen, saves it, adds it to
     * the list and has the service show the button again.
     */
    private void capture(final boolean dontCloseApp) {
        // Real metrics include the system bars, so the frame covers the whole physical screen. The
        // metrics field may leave the bars out.
        final DisplayMetrics screenMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(screenMetrics);
        virtualDisplayHandler.create(screenMetrics);

        // The display gets CAPTURE_DELAY ms, 500, to render a frame before it is read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String path = virtualDisplayHandler.getImage(ScreenCaptureActivity.this);
                // The virtual display lives for one frame only. Between captures the projection
                // stays, but nothing is mirrored.
                virtualDisplayHandler.stopVirtualDisplay();

                // "" means no frame was saved.
                if (path.length() > 0) {
                    adapter.addScreenshot(path);
                }
                // The service is told even when no frame was saved, so the floating button always
                // comes back.
                sendToService(FloatingScreenshotService.STOPPED_PROJECTION);

                if (!dontCloseApp) {
                    moveTaskToBack(true);
                }
            }
        }, CAPTURE_DELAY);
    }

    /**
     * The newest snap that still exists, or null.
     */
    private String getLastSnap() {
        // Files deleted elsewhere are dropped first, so share and delete act on a snap that still
        // exists.
        ArrayList<String> paths = ScreenCaptureActivityUtils.removeDeletedScreenshots(adapter.getPaths());
        return paths.isEmpty() ? null : paths.get(0);
    }

    private void shareLastSnap() {
        String path = getLastSnap();
        if (path != null) {
            AppSettings settings = new AppSettings();
            settings.loadSettings(this);
            startActivity(Intent.createChooser(IntentCreator.shareImage(this, path, settings),
                    getString(R.string.share)));
        }
    }

    private void deleteLastSnap() {
        String path = getLastSnap();
        // The list is rebuilt only when the file was really removed.
        if (path != null && new File(path).delete()) {
            Toast.makeText(this, getString(R.string.screenshot_has_been_discarded), Toast.LENGTH_SHORT).show();
            setUpList();
        }
    }

    private void sendToService(int what) {
        // Before the connection delivers a messenger, and after a stop, messages are dropped.
        if (messenger != null) {
            try {
                messenger.send(Message.obtain(null, what));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stopFloatingService() {
        // DESTROY goes out before unbinding, while the messenger is still set.
        sendToService(FloatingScreenshotService.DESTROY);
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        // Unbinding alone does not stop a service started with startService, so it is stopped
        // explicitly.
        stopService(new Intent(this, FloatingScreenshotService.class));
        setMessenger(null);
        unregisterCaptureReceiver();
        setUpStartButton(true);
    }

    @Override
    public void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void stopProjection() {
        // The display is released before the projection that feeds it.
        virtualDisplayHandler.stopVirtualDisplay();
        virtualDisplayHandler.stopProjection();
        virtualDisplayHandler.setMediaProjection(null);
    }

    @Override
    public void onLoadSnap(String path) {
        Intent intent = new Intent(this, SnapActivity.class);
        intent.putExtra(SnapActivity.SCREENSHOT, path);
        intent.putExtra(SnapActivity.FAST, true);
        startActivity(intent);
    }

    @Override
    public void onDeleteSnap() {
        // After a delete the selection ends, and the edit bar is swapped back.
        onSelectingModeChanged(false);
        adapter.cancelSelecting();
    }

    @Override
    public void onSelectingModeChanged(boolean selecting) {
        adapter.setSelecting(selecting);
        ScreenCaptureActivityUtils.onSelectingModeChanged(this, selecting, reLaEditSnaps, liLaShowSnaps);
    }

    @Override
    public void addToSelectedList(SnapThumbnail snapThumbnail) {
        adapter.addToSelectedList(snapThumbnail);
    }

    @Override
    public void removeFromSelectedList(SnapThumbnail snapThumbnail) {
        adapter.removeFromSelectedList(snapThumbnail);
    }

    @Override
    public void progressDone() {
        viewProgress.setVisibility(View.GONE);
    }
}
