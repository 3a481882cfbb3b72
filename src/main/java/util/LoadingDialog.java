/*
 * Shows a spinner progress dialog through a static current instance. show keeps that instance
 * while its dialog is showing and only updates the message; otherwise it builds a new cancelable
 * dialog for the given activity. dismissCurrent cancels the dialog and clears the instance.
 */
package util;

import android.app.Activity;
import android.app.ProgressDialog;

import log.Logger;

public class LoadingDialog {
	private static final String TAG = "LoadingDialog";
	private static LoadingDialog instance;
	ProgressDialog progressDialog;
	private Activity activity;
	boolean showing = false;
	public static void dismissCurrent(){
		if (instance != null){
			instance.dismiss();
			instance = null;
		}
	}
	
	public static void show(Activity activity, String msg) {
		if (instance == null || !instance.progressDialog.isShowing()) {
			instance = new LoadingDialog(); 
			instance.createDialog(activity);
		}
		instance.setMessage(msg);
	}
	
	public void dismiss() {
		try{
			if (progressDialog != null) {
				progressDialog.cancel();
				showing = false;
				progressDialog = null;
			}
		}catch(Exception e){
			Logger.error(TAG, e);
		}
	}

	public void setMessage(String msg) {
		progressDialog.setMessage(msg);
	}
	
	public void createDialog(Activity context){
		// Cancels any dialog this instance already holds before replacing it.
		dismiss();
		activity = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在处理中...");
		progressDialog.setCancelable(true);

		progressDialog.show();
		showing = true;		
	}
}
