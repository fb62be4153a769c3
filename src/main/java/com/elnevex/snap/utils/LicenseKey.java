/*
 * Checks license keys against a remote server and keeps an accepted key in shared preferences as
 * the encrypted device id and the encrypted key joined by '#'. isNewKeyValid sends the key with
 * the device id and locale in a GET query, and on acceptance stores it through createKeyFile.
 * checkKeyFileOnline later re-sends the stored key on a background thread and deletes it on
 * rejection. isExistingKeyFileValidCheck works offline, comparing the decrypted stored device id
 * with the current one.
 */
package com.elnevex.snap.utils;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.elnevex.snap.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseKey {

    private static String sTargetUrl = "http://licenses.example/updates.php?product" +
            "=1324";

    /**
     * Result codes of isNewKeyValid. The returned values 0, 157 and 160 are the numeric "error"
     * values read from the response.
     */
    public static final int KEY_ACCEPTED = 0;
    public static final int COUNTER_TOO_HIGH = 157;
    public static final int KEY_WRONG = 160;

    public static final int UNKNOWN_ERROR = 666;

    /**
     * Does blocking network I/O, so it has to run off the main thread. It runs only when
     * hasPermissionsPhoneStateOnly returns true. Otherwise it returns UNKNOWN_ERROR, as it also
     * does for a non-200 status, an I/O or JSON error, a missing "error" field or an unlisted
     * error value.
     */
    public static int isNewKeyValid(final String key, final Context context) {
        if(PermissionUtils.hasPermissionsPhoneStateOnly(context)) {
            String sFullTargetUrl = sTargetUrl;
            sFullTargetUrl += "&hid=" + GeneralUtils.getDeviceId(context);
            sFullTargetUrl += "&lang=" + GeneralUtils.getLocale();
            sFullTargetUrl += "&regkey=" + key;
            sFullTargetUrl += "&keycheck=1" + "&json=1";

            try {
                URL ashUrl = new URL(sFullTargetUrl);
                HttpURLConnection httpget = (HttpURLConnection) ashUrl.openConnection();
                httpget.setRequestMethod("GET");
                httpget.setDoInput(true);
                httpget.setDoOutput(true);
                httpget.setUseCaches(false);
                httpget.setRequestProperty("Content-Type", "application/json");
                httpget.connect();

                if (httpget.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    InputStream is = httpget.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuffer response = new StringBuffer();
                    // Lines are joined with '\r', which JSON parsing treats as whitespace.
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                        response.append('\r');
                    }
                    rd.close();


                    JSONObject result = new JSONObject(response.toString());
                    if (result.has("error")) {
                        // Compared against boxed Integers, so only numeric error values match.
                        // Error 0 stores the key before returning.
                        if (result.get("error").equals(0)) {
                            createKeyFile(key, context);
                            return 0;
                        } else {
                            if (result.get("error").equals(157))
                                return 157;
                            else if (result.get("error").equals(160))
                                return 160;
                        }
                    }
                } else {
                    // Toast needs a Looper on the calling thread, which is why checkKeyFileOnline
                    // prepares one on its worker thread.
                    Toast.makeText(context, R.string.sending_key_failed, Toast.LENGTH_LONG).show();
                }
            }catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return UNKNOWN_ERROR;
    }

    /**
     * Any exception from encryption or storage is only printed and nothing is saved, while
     * isNewKeyValid still returns KEY_ACCEPTED.
     */
    private static void createKeyFile(String sKey, Context context){
        try{

            String encryptedDeviceId = Cryptic.encrypt(GeneralUtils.getDeviceId(context));
            String encryptedKey = Cryptic.encrypt(sKey);
            String encryptedFullString = encryptedDeviceId + "#" + encryptedKey;
            SharedPrefsUtils.setLicenseKey(context,encryptedFullString);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no key is stored. The key is deleted only for 157 or 160, while
     * UNKNOWN_ERROR, which covers network failures, leaves it in place.
     */
    public static void checkKeyFileOnline(final Context context){
        final String key = getRegKey(context);
        if(key.length() > 0) {
            Thread checkerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    int validKey = LicenseKey.isNewKeyValid(key, context);
                    if (validKey != LicenseKey.KEY_ACCEPTED && validKey !=
                            LicenseKey.UNKNOWN_ERROR) {
                        LicenseKey.deleteKeyFile(context);
                    }
                }
            });
            checkerThread.start();
        }
    }

    private static void deleteKeyFile(Context context){
        SharedPrefsUtils.deleteLicenseKey(context);
    }

    public static boolean isExistingKeyFileValidCheck(Context context) {
        String key = "";

        key = SharedPrefsUtils.getLicenseKey(context);
        if(key != null && !key.equals(""))
            return isKeyValid(context, key);
        else
            return false;
    }

    /**
     * Decrypts the whole stored string and keeps everything from the first "as" onward, so "xasY"
     * becomes "asY". Without "as" the result is empty, which checkKeyFileOnline treats as no key.
     */
    public static String getRegKey(Context context) {

        //return reg key unencrypted:
        String regKey = Cryptic.decrypt(SharedPrefsUtils.getLicenseKey(context));

        int index = regKey.indexOf("as");
        if(index >= 0 && regKey.length() > index){
            regKey =  regKey.substring(index);
        }
        else{
            regKey = "";
        }
        return regKey;
    }


    /**
     * Splits the stored value at its first '#': the part before it is the encrypted device id, and
     * the rest, '#' included, is the key part, so "D#K" gives "D" and "#K". Without '#', the split
     * falls at the first "as". Only the device id decides the result, and only when the
     * phone-state check passes.
     */
    private static boolean isKeyValid(Context context, String key) {

        //read id from key:
        String deviceID = "";

        String crypticDeviceID = "";
        String crypticKeyID = "";

        int index = key.indexOf("as");
        if (key.contains("#")){
            for(int i = 0; i < key.length(); i++) {
                if (key.charAt(i) == '#'){
                    crypticDeviceID = key.substring(0, i);
                    crypticKeyID = key.substring(i);
                    break;
                }
            }
        }
        else {
            crypticDeviceID = key.substring(0, index);
            crypticKeyID = key.substring(index);
        }

        deviceID = Cryptic.decrypt(crypticDeviceID);
        Cryptic.decrypt(crypticKeyID);

        if (PermissionUtils.hasPermissionsPhoneStateOnly(context)){
            if (deviceID.equals(GeneralUtils.getDeviceId(context))) {
                return true;
            }
        }
        return false;
    }
}
