/*
 * Uploads an image file and reports the outcome in two steps. createHttpClientAndExecutePost does
 * a blocking POST and returns the server's answer or "-1". createResponseHandler turns a Message
 * carrying that string into UI on the main thread. Network I/O is refused on Android's main
 * thread, so the POST must run on a worker, which passes its result in the message's Bundle under
 * "AshWebUrl".
 */
package com.elnevex.snap.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.elnevex.snap.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NAshWebUpload {
	
	private static final String ASH_WEB_UPLOAD_URL = "http://www.vendor.example/ashweb/upload.php";
	private static final String BOUNDARY = "----SnapAshWebBoundary";
	
	/**
	 * Posts the file as multipart/form-data (field "file") and returns the server's answer, the
	 * address of the uploaded picture; "-1" when the file is missing, the answer is not HTTP 200
	 * or empty, or the connection fails.
	 */
	public static String createHttpClientAndExecutePost(File file)
	{
		// "-1" is the failure value the response handler below checks for, so every failure path
		// leaves it unchanged.
		String response = "-1";
		if(file == null || !file.exists())
			return response;
		
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(ASH_WEB_UPLOAD_URL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Connect limit 15 s, read limit 60 s; a timeout is an IOException and ends in "-1".
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			
			// Chosen by extension alone: "shot.PNG" is sent as image/png, while "shot.webp" or any
			// other name is sent as image/jpeg.
			String contentType = file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			// Body layout: opening boundary, the part's headers, a blank line, the raw bytes, then
			// the boundary again with a trailing "--" to close.
			out.writeBytes("--" + BOUNDARY + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
			out.writeBytes("Content-Type: " + contentType + "\r\n\r\n");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8192-byte chunks, so the whole file is never held in memory at once.
			while((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			in.close();
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.flush();
			out.close();
			
			// Any other status code skips the read and leaves "-1".
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder answer = new StringBuilder();
				String line;
				// readLine drops line breaks, so an answer spread over several lines comes back
				// joined into one string.
				while((line = reader.readLine()) != null)
					answer.append(line);
				reader.close();
				// A blank or whitespace-only answer keeps "-1".
				if(answer.toString().trim().length() > 0)
					response = answer.toString().trim();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
		return response;
	}
	
	/**
	 * Runs on the main looper: takes the address under "AshWebUrl", closes the upload dialog, then
	 * shows the address and copies it to the clipboard, or shows an error toast for "-1".
	 */
	public static Handler createResponseHandler(final Context context, final Dialog uploadDialog)
	{
		// Bound to the main looper, so handleMessage may touch dialogs and toasts even when the
		// message is sent from a worker thread.
		return new Handler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				String url = msg.getData().getString("AshWebUrl");
				// The upload dialog is closed on success and on failure alike.
				uploadDialog.dismiss();
				// A message without the key is treated the same as a failed upload.
				if(url == null || url.equals("-1"))
				{
					Toast.makeText(context, context.getString(R.string.ash_web_upload_failed), Toast.LENGTH_LONG).show();
				}
				else
				{
					DialogCreator.createAshWebDialog(context, url).show();
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// The copied clip carries the label "AshWebUrl" and the plain address as its
					// text.
					clipboard.setPrimaryClip(ClipData.newPlainText("AshWebUrl", url));
				}
			}
		};
	}
}
