/*
 * Wraps runtime-permission checks and requests for the two storage permissions and, when
 * GeneralUtils.isFree is true, READ_PHONE_STATE. Below API 23 every check passes and nothing is
 * requested, since permissions are granted at install there. checkPermissions and
 * hasPermissionsPhoneStateOnly share the static alPermissionsToBeAsked list: the first rebuilds it
 * and the second only appends to it, so a phone-state request can also carry storage entries left
 * by an earlier call. A static counter tracks refusals for askedTooOften.
 */
package com.elnevex.snap.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.elnevex.snap.main.SnapActivity;

import java.util.ArrayList;

public class PermissionUtils {
    public static final int PERMISSION_DRAW_OVER_OTHER_APPS = 2084;

    /**
     * Request codes passed to requestPermissions so that results can be told apart.
     * MY_PERMISSION_REQUEST_INSTALL_SHORTCUT has the value 16, which checkPermissionAndAsk uses.
     */
    public final static int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    public final static int MY_PERMISSION_REQUEST_CLEAR_APP_CACHE = 1;
    public final static int MY_PERMISSION_REQUEST_KILL_BACKGROUND_PROCESSES = 2;
    public final static int MY_PERMISSION_REQUEST_WAKE_LOCK = 3;
    public final static int MY_PERMISSION_REQUEST_WRITE_HISTORY_BOOKMARKS = 4;
    public final static int MY_PERMISSION_REQUEST_READ_HISTORY_BOOKMARKS = 5;
    public final static int MY_PERMISSION_REQUEST_EXPAND_STATUS_BAR = 6;
    public final static int MY_PERMISSION_REQUEST_WRITE_SETTINGS = 7;
    public final static int MY_PERMISSION_REQUEST_CHANGE_WIFI_STATE = 8;
    public final static int MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE = 9;
    public final static int MY_PERMISSION_REQUEST_ACCESS_NETWORK_STATE = 10;
    public final static int MY_PERMISSION_REQUEST_CHANGE_NETWORK_STATE = 11;
    public final static int MY_PERMISSION_REQUEST_WRITE_SYNC_SETTINGS = 12;
    public final static int MY_PERMISSION_REQUEST_READ_SYNC_SETTINGS = 13;
    public final static int MY_PERMISSION_REQUEST_BLUETOOTH = 14;
    public final static int MY_PERMISSION_REQUEST_BLUETOOTH_ADMIN = 15;
    public final static int MY_PERMISSION_REQUEST_INSTALL_SHORTCUT = 16;
    public final static int MY_PERMISSION_REQUEST_RECEIVE_BOOT_COMPLETED = 17;
    public final static int MY_PERMISSION_REQUEST_INTERNET = 18;


    public final static int MY_PERMISSION_REQUEST_ALL = 666;
    public final static String[] MAIN_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public final static String[] SCHEDULER_PERMISSIONS = new String[]{
    };

    public static boolean hasJustAsked = false;

    /**
     * askedTooOften turns true only once deniedPermission exceeds this, that is, after the
     * eleventh call to denied without a reset.
     */
    private static final int MAX_ASKED_FOR_PERMISSIONS = 10;
    public static int deniedPermission = 0;

    /**
     * Replaced on each checkPermissions call. hasPermissionsPhoneStateOnly creates it if null and
     * appends to it.
     */
    public static ArrayList<String> alPermissionsToBeAsked;

    /**
     * As soon as any one entry is missing, the whole array is requested with
     * MY_PERMISSION_REQUEST_ALL, and the break keeps it to one request. On API 22 and below
     * nothing happens.
     */
    public static void checkAndRequestPermissions(Activity activity, String[] permissions) {
        if(Build.VERSION.SDK_INT > 22) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(permissions, MY_PERMISSION_REQUEST_ALL);
                    break;
                }
            }
        }
    }

    /**
     * True unless, on API 23 or later, some entry of MAIN_PERMISSIONS is not granted. The loop
     * checks every entry rather than stopping at the first failure.
     */
    public static boolean hasPermission(Context context){
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            for(String perm : MAIN_PERMISSIONS) {
                if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }
        }
        return hasPermission;
    }

    /**
     * The same check as hasPermission with the opposite answer, written out for the two storage
     * permissions.
     */
    public static boolean arePermissionsNeeded(Context context){

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (context.checkSelfPermission(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * check if storage permissions are needed and request the missing ones
     */
    public static boolean checkPermissions(Context context) {
        boolean permissionsNeeded = false;
        // Reset on each call, so it holds only the storage permissions missing right now.
        alPermissionsToBeAsked = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded = true;
                alPermissionsToBeAsked.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (context.checkSelfPermission(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded = true;
                alPermissionsToBeAsked.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if(permissionsNeeded){
                String[] permissions=new String[alPermissionsToBeAsked.size()];
                for (int i = 0; i < alPermissionsToBeAsked.size(); i++) {
                    permissions[i] = alPermissionsToBeAsked.get(i);
                }
                // The cast works only for an Activity context. Any exception is logged, and the
                // method still returns true because permissions were needed.
                try{
                    ((Activity)context).requestPermissions(permissions,44);
                }catch (Exception e){
                    Log.e("%%%","exception requesting permissions");
                }
            }
        }
        return permissionsNeeded;
    }

    public static boolean hasPermissionsPhoneStateOnly(Context context) {
        boolean permissionsNeeded = false;

        // Checked only on API 23 or later when isFree is true. Otherwise nothing is needed and the
        // method returns true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  && GeneralUtils.isFree(context)){

            if (context.checkSelfPermission(
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded = true;
                if (alPermissionsToBeAsked == null)
                    alPermissionsToBeAsked = new ArrayList<>();
                // Appends without clearing, so repeated calls can add READ_PHONE_STATE more than
                // once, and the request may include storage entries from checkPermissions.
                alPermissionsToBeAsked.add(Manifest.permission.READ_PHONE_STATE);
            }

            if(permissionsNeeded){
                String[] permmi=new String[alPermissionsToBeAsked.size()];
                alPermissionsToBeAsked.toArray(permmi);
                // The prompt appears only when the context's exact class is SnapActivity. A
                // subclass or any other context gets no prompt, but the method still returns
                // false.
                if (context.getClass() == SnapActivity.class)
                    ((Activity)context).requestPermissions(permmi, 44);
            }
        }
        return !permissionsNeeded;
    }

    /**
     * Runs the Runnable at once and returns false when the permission is already granted or the
     * API is 22 or below. Otherwise it requests the permission with code 16, returns true and does
     * not run the Runnable.
     */
    public static boolean checkPermissionAndAsk(Context context, String perm, Runnable run) {
        if(Build.VERSION.SDK_INT > 22) {

            if(context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions=new String[1];
                permissions[0] = perm;
                ((Activity)context).requestPermissions(permissions, 16);
                return true;
            }else{
                run.run();
            }
        }else{
            run.run();
        }
        return false;
    }

    /**
     * Only logs whether the first result was granted, for the shortcut and ALL request codes. An
     * empty array, which a cancelled request produces, counts as denied, and other codes are
     * ignored.
     */
    public static void handleRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){


            case MY_PERMISSION_REQUEST_INSTALL_SHORTCUT:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("%%%", "granted");
                } else {
                    Log.d("%%%", "denied");
                }
                return;
            }

            case MY_PERMISSION_REQUEST_ALL:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("%%%", "granted");
                } else {
                    Log.d("%%%","denied");
                }
                return;}
        }
    }

    /**
     * Counts one refusal toward askedTooOften. The counter is static, so it lasts for the life of
     * the process until reset.
     */
    public static void denied() {
        deniedPermission++;
    }

    public static boolean askedTooOften() {
        return (deniedPermission > MAX_ASKED_FOR_PERMISSIONS);
    }

    public static void reset() {
        deniedPermission = 0;
    }
}
