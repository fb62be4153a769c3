/*
 * Shows a draggable floating capture button over other apps and passes its actions to the capture
 * screen through broadcasts with the action "capture". onStartCommand marks the service running,
 * goes foreground on Android O and later, then calls setUp, which inflates the overlay, adds it to
 * the window manager and starts a background HandlerThread. A short tap hides the button and
 * broadcasts a capture request, a longer press reveals the done and remove buttons, and a drag
 * moves the window. A bound client sends STOPPED_PROJECTION to bring the button back or DESTROY to
 * stop the service. remove, killThis and onUnbind share the handlerThread field as the marker of
 * whether teardown has already run.
 */
package com.elnevex.snap.ScreenshotCapturer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elnevex.snap.R;
import com.elnevex.snap.notification.TrayNotification;
import com.elnevex.snap.observer.ObserveScreenshotService;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.ViewUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FloatingScreenshotService extends Service {

    /**
     * Message code a bound client sends to make the hidden button reappear, with its buttons shown
     * for a short time.
     */
    public static final int STOPPED_PROJECTION = 123;
    /**
     * Message code that makes the service call stopSelf.
     */
    public static final int DESTROY = 666;
    /**
     * Handler on handlerThread's looper; setUp builds a new one on each start, and getHandler
     * hands it out.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private ImageView imageCapture;
    private WindowManager wmgr;
    private WindowManager.LayoutParams params;
    private WindowManager windowManager;
    /**
     * Static flag that other classes such as Shortcut read to tell whether the overlay service is
     * up; setRunning keeps it in step.
     */
    public static boolean isRunning = false;
    private ImageButton imgBtnDone, imgBtnRemove;
    /**
     * True while the done and remove buttons are animating out, so hideButtons does not start the
     * hide twice; showButtons clears it.
     */
    private boolean hiding = false;


    private View floatingView;
    /**
     * onBind returns this Messenger's binder; its IncomingHandler runs on the looper of the thread
     * that created the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Binding makes the button visible again, because capture leaves it GONE.
        floatingView.setVisibility(View.VISIBLE);
        return mMessenger.getBinder();
    }

    /**
     * will be called whenever the unbindService function is called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding tears down the whole service, not just the connection, unless the remove
        // button's delayed kill already did.
        if(handlerThread!=null){
            killThis();
        }
        return super.onUnbind(intent);
    }

    /**
     * kills the handlerThread and the service
     */
    private void killThis() {
        // handlerThread is set to null so the checks in remove() and onUnbind see the service as
        // already killed and do not run killThis twice.
        handlerThread.quit();
        handlerThread = null;
        // The view is only hidden here; onDestroy removes it from the window.
        floatingView.setVisibility(View.GONE);
        showOldNotificationAgain();
        stopSelf();
    }

    /**
     * restarts the Snap image observer
     */

    private void showOldNotificationAgain(){
        AppSettings settings = new AppSettings();
        settings.loadSettings(this);
        // The observer service is started again, with the OnBoot extra set, only when the observer
        // setting is on.
        if(settings.isObserverOn()){
            Intent intent = new Intent(this, ObserveScreenshotService.class);
            intent.putExtra("OnBoot", true);
            // On O and later it uses startForegroundService when TrayNotification reports no
            // notification shown; otherwise it uses a plain startService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TrayNotification.showsNotification(this)) {
                startForegroundService(intent);
            }else{
                startService(intent);
            }
        }
    }

    /**
     * called by the system if i try to bind to this service
     * this will be the first function called
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     *
     * sets up the service and the floating view
     *
     */
    private void setUp(){
        // a start while running replaces the button shown so far
        if (floatingView != null) windowManager.removeView(floatingView);

        // init the views from the layout
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);
        imageCapture =  (ImageView) floatingView.findViewById(R.id.imageCapture);
        imgBtnDone = (ImageButton) floatingView.findViewById(R.id.imgBtnDone);
        imgBtnRemove = (ImageButton) floatingView.findViewById(R.id.imgBtnRemove);
        floatingView.setVisibility(View.VISIBLE);

        // set up the layout parameters

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }else{
            //noinspection deprecation
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner, so the button
        // starts 29 px in from the left and 100 px down.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 29;
        params.y = 100;

        // add the view onto the window

        // this window manager is now for this view
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);

        // create a new window manager for the thumb window
        wmgr = (WindowManager) getSystemService(WINDOW_SERVICE);

        // start the global handlerThread
        if(handlerThread == null) {
            // The thread survives repeated starts and quits only in killThis, but each setUp binds
            // a fresh Handler to its looper.
            handlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
        }

        // create a new handler and pass the global handlerThread Looper into it
        handler = new Handler(handlerThread.getLooper());

        // Posted on the main thread so the done and remove buttons slide in 300 ms after the
        // button appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showButtons();
            }
        }, 300);

        ViewUtils.bump(this, imageCapture);

        // attach the thumb on touch listener
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            // Squared distance that decides when a press turns into a drag.
            private double draggedMuch = 0;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            // Time of the last ACTION_DOWN; every tap, long-press and drag decision is measured
            // from it.
            long timeStamp = 0;
            boolean dragging = false;
            // Window positions from the previous move event and from the start of the current one,
            // used to smooth the drag.
            int lastParamX, lastParamY;
            int startParamX, startParamY;

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    /**
                     * when pressed down, note initial views
                     */
                    case MotionEvent.ACTION_DOWN:

                        // get the initial position of the window
                        initialX = params.x;
                        initialY = params.y;

                        // get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // reset dragging
                        dragging = false;
                        draggedMuch = 0;

                        // save the initial time for later
                        timeStamp = System.currentTimeMillis();

                        // Half opacity marks the press; ACTION_UP restores full opacity.
                        floatingView.setAlpha(0.5f);

                        return true;

                    /**
                     * transparency etc
                     */
                    case MotionEvent.ACTION_UP:

                        if(floatingView.getAlpha()!=1){
                            floatingView.setAlpha(1f);
                            imageCapture.clearAnimation();
                        }

                        // A hold longer than 700 ms reveals the buttons even when the press ended
                        // a drag.
                        if(System.currentTimeMillis()-timeStamp > 700)
                            showButtons();

                        // A release after a drag only ends the drag. Without a drag, a release
                        // after more than 500 ms shows the buttons, and a quicker one, for example
                        // at 300 ms, counts as a tap and captures.
                        if(dragging) dragging = false;
                        else if(System.currentTimeMillis()-timeStamp>500){
                            showButtons();
                        }
                        else{
                            capture();
                        }

                        ViewUtils.rotateOnce(FloatingScreenshotService.this, imageCapture);

                        return false;

                    /**
                     * when dragging, change window properties
                     */

                    case MotionEvent.ACTION_MOVE:

                        // This is the squared distance between the window's position at press time
                        // and the current raw touch point; a threshold of 60000 equals about 245
                        // px.
                        draggedMuch = ((initialX - event.getRawX())*(initialX - event.getRawX()))
                                +((initialY - event.getRawY())*(initialY - event.getRawY()));

                        // A drag starts only while the press is between 200 and 1000 ms old and
                        // the squared distance exceeds 60000. It then hides the buttons, dims the
                        // view and starts the endless rotation.
                        if(!dragging && System.currentTimeMillis()-timeStamp >200 && System.currentTimeMillis()-timeStamp<1000 && draggedMuch>60000) {

                            dragging = true;

                            hideButtons();

                            floatingView.setAlpha(0.5f);

                            ViewUtils.rotateForever(FloatingScreenshotService.this, imageCapture);

                            // Seeding start and last with the current position makes the first
                            // smoothed step begin where the window already is.
                            startParamX = params.x;
                            startParamY = params.y;
                            lastParamX = params.x;
                            lastParamY = params.y;
                        }
                        else if(dragging){

                            // After more than a second of dragging, the rotation animation's
                            // duration is set to 300 ms.
                            if(System.currentTimeMillis()-timeStamp>1000 && imageCapture.getAnimation().getDuration()!= 300){
                                imageCapture.getAnimation().setDuration(300);
                            }

                            startParamX = params.x;
                            startParamY = params.y;

                            // calculate the new params of the window
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            // The raw target follows the finger's offset from the press point; the
                            // next lines blend it with the previous position.
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);

                            // average between new, start, last
                            params.x = (params.x + startParamX + 2 * lastParamX)/4;
                            // Start and last both hold the previous position here, so the window
                            // moves a quarter of the way toward the finger on each event: a
                            // previous x of 100 and a target of 200 give (200 + 100 + 2 * 100) / 4
                            // = 125.
                            params.y = (params.y + startParamY + 2 * lastParamY)/4;

                            lastParamX = params.x;
                            lastParamY = params.y;
                        }
                        else{
                            // rest to normal
                            params.x = initialX;
                            // Until a drag starts, the window stays at its press position, so
                            // small finger movements do not shift it.
                            params.y = initialY;
                        }

                        try {
                            // updateViewLayout throws IllegalArgumentException when the view is
                            // not attached to the window manager; that case is logged and ignored.
                            windowManager.updateViewLayout(floatingView, params);
                        }catch(IllegalArgumentException e){
                            Log.e("%%%", "tried to update, did not work");
                        }
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });

        imgBtnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        });
        imgBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();

                // Done also tears down the overlay, and when the capture activity is not in front
                // it is opened in a new task with the stop extra.
                if(!ScreenCaptureActivity.isInForeground) {
                    Intent intent = new Intent(FloatingScreenshotService.this, ScreenCaptureActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("stop", true);
                    startActivity(intent);
                }
            }
        });
    }

    private void hideButtons(){
        // Hides only when the buttons are showing and no hide is already running.
        if(imgBtnDone.getVisibility() == View.VISIBLE && !hiding) {
            hiding = true;
            ViewUtils.changeViewAppearance(this, imgBtnDone, false, View.INVISIBLE);
            ViewUtils.changeViewAppearance(this, imgBtnRemove, false, View.INVISIBLE);
        }
    }

    class IncomingHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            // After a capture the button fades back in with its buttons, which hide again after 3
            // seconds.
            if (msg.what == STOPPED_PROJECTION) {
                floatingView.setVisibility(View.VISIBLE);
                ViewUtils.fadeInView(FloatingScreenshotService.this, floatingView, true);

                showButtons();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The isRunning check skips the hide when the service was destroyed during
                        // the delay.
                        if(isRunning)
                            hideButtons();
                    }
                }, 3000);

            }else if(msg.what == DESTROY){
                // stopSelf does not destroy the service while a client is still bound; the later
                // unbind runs killThis through onUnbind.
                stopSelf();
            }
        }
    }

    private void showButtons(){
        // Acts only when the done button is not visible, so repeated calls do not restart the
        // slide-in.
        if(imgBtnDone.getVisibility()!= View.VISIBLE) {
            hiding = false;

            imgBtnDone.setVisibility(View.VISIBLE);
            imgBtnRemove.setVisibility(View.VISIBLE);

            ViewUtils.slideInFromBottom(this, imgBtnDone);
            ViewUtils.slideInFromBottom(this, imgBtnRemove);
        }
    }

    /**
     * gets called if the system tries to start my service
     * will register my notification
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public int onStartCommand(Intent i, int flags, int startId) {
        // isRunning is set before setUp, so the shortcut refresh already sees the service as
        // running.
        setRunning(true);

        // A service started through startForegroundService on O and later must call
        // startForeground promptly, so this runs before the view setup.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Notification notification = TrayNotification.getNotification(getApplicationContext(), TrayNotification.OVERLAY_BUTTON_IS_SHOWN);
            startForeground(1, notification);
        }

        setUp();

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    /**
     * Package-level access to the background handler, which is null before the first setUp.
     */
    Handler getHandler(){
        return handler;
    }


    /**
     * will hide away the thumb
     * send a broadcast to the ScreenCaptureActivity to inform it and it will do the rest
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void capture(){
        // The button stays GONE until a STOPPED_PROJECTION message or a new bind makes it visible.
        floatingView.clearAnimation();
        floatingView.setVisibility(View.GONE);

        Intent i = new Intent("capture");
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("capture_prep", true);

        /**
         * if the screenCaptureActivity is running but in background
         * then the app would be closed at the end of the screen capture stuff
         * here i want to prevent that
         */
        if(ScreenCaptureActivity.isInForeground){
            i.putExtra("dont_close_app", ScreenCaptureActivity.isInForeground);
        }

        sendBroadcast(i);
    }

    /**
     * will stop the screen-capture and kill the service
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void remove(){
        // The kill waits 500 ms after the remove broadcast, and the handlerThread check skips it
        // when onUnbind already tore the service down in that time.
        Intent i = new Intent("capture");
        i.putExtra("remove", true);
        sendBroadcast(i);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(handlerThread!=null){
                    killThis();
                }
            }
        }, 500);
    }

    /**
     * will stop the whole screen-capture project
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void stop(){
        // Broadcasts a stop request to the capture screen and leaves the overlay as it is.
        Intent i = new Intent("capture");
        i.putExtra("stop", true);
        sendBroadcast(i);
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        // Clears the running flag and the overlay notification before the view is removed.
        setRunning(false);
        TrayNotification.hideNotification(this, TrayNotification.OVERLAY_BUTTON_IS_SHOWN);
        try{
            // The try covers a view that is no longer attached to the window.
            if (floatingView != null) windowManager.removeView(floatingView);
        }catch(IllegalArgumentException e){
            Log.e("%%%", "removed view that is not there");
        }
        super.onDestroy();
    }

    private void setRunning(boolean running) {
        isRunning = running;
        // App shortcuts exist only from API 25, so the refresh is skipped on older versions.
        if(Build.VERSION.SDK_INT>=25)
            Shortcut.updateShowScreenshotButton(this);
    }
}
