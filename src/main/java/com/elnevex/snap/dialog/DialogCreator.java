/*
 * Static helpers that build the app's AlertDialogs, each with the app logo as icon. The about
 * dialog is built and shown at once. The delete, upload-result and analytics helpers return
 * builders, so the caller adds its own buttons and calls show. The about and upload-result texts
 * are SpannableStrings whose web addresses are linkified and made tappable inside a padded
 * TextView that serves as the dialog's custom view.
 */
package com.elnevex.snap.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.elnevex.snap.R;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.GeneralUtils;

public class DialogCreator {
	
	public static boolean createAboutDialog(Context context)
	{		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_snap_logo);
		builder.setTitle(R.string.about);
		String stringTitle = context.getString(R.string.app_name);
		// The version comes from the package manager through getVersion, so it matches the
		// installed build.
		String version = getVersion(context);
		SpannableString s = new SpannableString(
				stringTitle					
				+ " "
				+ version
				+ "\nCopyright \u00a9 1999-2019"
				+ " \nSample Software GmbH & Co. KG."
				+ " \n"
				+ context.getString(R.string.all_rights_reserved)
				+ "\nwww.vendor.example\n\n"
				+ context.getString(R.string.privacy_policy) 
				+ "\n"
				+ GeneralUtils.getLinkToPrivacyPolicy()
				+ "\n\nDeveloped by: Jane Doe \n"
				+ "Designed by: John Roe"
				+ "\n\n" 
				+ context.getText(R.string.cartoon_characters_by)
				+ " Example Comics");

		TextView view = new TextView(context);
		// This line is important
		Linkify.addLinks(s, Linkify.WEB_URLS);
		view.setPadding(20, 20, 20, 20);
		view.setText(s);		
		// Linkify only marks web addresses as URL spans; this movement method is what makes taps
		// on those spans open the link.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		
		builder.setView(view);
	    builder.setPositiveButton(R.string.close_btn_txt,
	            new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog, int which) 
	                {
	                	// cancel closes the dialog as a cancellation rather than a plain
	                	// dismissal.
	                	dialog.cancel();
	                }
        });	    
	    builder.show();
		return false;
	}	
	/**
	 * Sets only the icon, title and confirmation question; the caller must add the confirm and
	 * cancel buttons and show the builder.
	 */
	public static AlertDialog.Builder createDeleteDialog(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setIcon(R.drawable.ic_snap_logo);
	    builder.setTitle(R.string.discard);
		String message = context.getString(R.string.really_delete);
	    builder.setMessage(message);
	
	    return builder;
	}
	/**
	 * Reads the versionName of this app's own package; flags 0 requests no extra package details.
	 */
	private static String getVersion(Context context)
	{
		// To get Version number
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pInfo.versionName;
	}
	/**
	 * urlToFile sits between the success text and the clipboard text and becomes a tappable link.
	 * The close button is the negative one, and the caller shows the builder.
	 */
	public static AlertDialog.Builder createAshWebDialog(Context context, String urlToFile) 
	{	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_snap_logo);
		builder.setTitle(R.string.ash_web_upload_title);
		SpannableString s = new SpannableString(
				context.getString(R.string.ash_web_upload_success_txt)
				+ "\n \n"
				+ urlToFile
				+ "\n\n"
				+ context.getString(R.string.ash_web_upload_clipboard_txt));
		
		TextView view = new TextView(context);
		Linkify.addLinks(s, Linkify.WEB_URLS);
		view.setPadding(20, 20, 20, 20);
		view.setText(s);		
		view.setMovementMethod(LinkMovementMethod.getInstance());
		builder.setView(view);
		builder.setNegativeButton(R.string.close_btn_txt,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
					}
				});	    
		return builder;
	}		
	public static AlertDialog.Builder createAnalyticsDialog(Context mContext, AppSettings settings)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(R.drawable.ic_snap_logo);
		// Not cancelable, so back presses and outside taps do nothing; the caller must add buttons
		// that close it.
		builder.setMessage(R.string.analytics_dialog_txt)  
    	.setTitle(R.string.analytics_dialog_title)
    	.setCancelable(false);
		return builder;
	}
}
