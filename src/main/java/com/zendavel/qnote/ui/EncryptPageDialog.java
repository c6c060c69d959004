/*
 * Shows a password prompt for the page whose id and type arrive in the launching intent's extras,
 * and stores the typed text as that page's encryption code through DBUtilityAP. The activity has
 * no title bar and only hosts an AlertDialog built in onCreate; every button and the cancel path
 * finish this activity. When pageType is 0, the message text changes and the stored code is reset
 * to an empty string before the dialog appears. The negative button and cancelling also finish the
 * page screen held in PageActivity.mActivity.
 */
package com.zendavel.qnote.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.PageActivity;

public class EncryptPageDialog extends Activity{
	/**
	 * Page id taken from the "pageID" extra; both the reset in onCreate and the positive button
	 * write to this page.
	 */
	private   int spid;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		spid = bundle.getInt("pageID");
		final int pageType = bundle.getInt("pageType");
		
		LayoutInflater layoutInflater = this.getLayoutInflater();
		View dialoglayout = layoutInflater.inflate(R.layout.encrypt_page_dialog, null);
		final	EditText pwd_editText = (EditText) dialoglayout.findViewById(R.id.encrypted_page_pwd);
		
		pwd_editText.setTypeface(Typeface.DEFAULT);
		pwd_editText.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		pwd_editText.setTransformationMethod(new PasswordTransformationMethod());
		
		TextView msgText = (TextView) dialoglayout.findViewById(R.id.encrypted_page_msg);
		if(pageType == 0){
			msgText.setText(this.getResources().getString(R.string.change_encrypted_page_msg));
			// This write happens as soon as the dialog opens, so the page is left with an empty
			// code even if the user then cancels.
			DBUtilityAP.updateEncryptPageByServerPageId(this, spid, "");
		}
		CheckBox box = (CheckBox) dialoglayout.findViewById(R.id.remember_password_checkBox);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setTitle(this.getResources().getString(R.string.encrypt_page));
 		builder.setView(dialoglayout);
 		
 		final Activity activity = this;
 		
 		builder.setPositiveButton(this.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				String encrypt_code = pwd_editText.getText().toString();
 				// An empty entry stores nothing and only shows the noPassword toast before
 				// closing, so for pageType 0 the code stays at the empty value written in
 				// onCreate.
 				if(!encrypt_code.equals("")){
 					DBUtilityAP.updateEncryptPageByServerPageId(activity, spid, encrypt_code);
 					dialog.dismiss();
 					EncryptPageDialog.this.finish();
 				}else{
 					Toast.makeText(activity, activity.getResources().getString(R.string.noPassword),Toast.LENGTH_LONG).show();
 					dialog.dismiss();
 					EncryptPageDialog.this.finish();
 				}
 			}
 		});
 		builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				EncryptPageDialog.this.finish();
 				dialog.dismiss();
 				// Also closing the page activity through its static reference means that declining
 				// the prompt leaves the page instead of returning to it.
 				PageActivity.mActivity.finish();
 				
 			}
 		});
 		// Cancelling the dialog, for example with Back, takes the same path as the negative
 		// button.
 		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				EncryptPageDialog.this.finish();

				dialog.dismiss();
				PageActivity.mActivity.finish();
			}
		});
 		
 		AlertDialog alertDialog= builder.create();
 		alertDialog.show();
	}	
}
