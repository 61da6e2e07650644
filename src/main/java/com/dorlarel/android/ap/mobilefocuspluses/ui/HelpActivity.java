/*
 * Shows the help screen, sending taps on its back button, title and rows to a close action, a
 * manual-download dialog or the import and export screens. A hidden view also counts taps.
 * onCreate arms the count, and onResume schedules a timer task that disarms it after ten seconds.
 * Once ten taps are counted, each further tap opens a password prompt. A matching entry opens a
 * dialog with device and registration IDs, a debug-log toggle, and buttons that copy the
 * device_list database to and from external storage through shell commands.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.utils.Utils;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.Date;
import java.util.TimerTask;

public class HelpActivity extends Activity implements View.OnClickListener
{
	public static final int DIALOG_INPUT_PASSWORD 	= 0;
	public static final int DIALOG_SHOW_INFO 		= 1;
	
	/**
	 * True from onCreate until the timer task clears it, and taps on the hidden field are counted
	 * only while it is true. Only onCreate sets it back to true, so a later resume does not reopen
	 * the window.
	 */
	private boolean m_IsStartTouchCountForPrivateInfo;
	private int m_iClickCount;
	/**
	 * Created on the first onResume and reused by later resumes, so every scheduled task runs on
	 * this one timer thread.
	 */
	private java.util.Timer m_Timer;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		
		// Set the click listener for each button
		ImageButton bouton_retour = (ImageButton) this.findViewById(R.id.help_back);
		bouton_retour.setOnClickListener(btnAction);
		
		TextView help_title_left_text = (TextView) this.findViewById(R.id.help_title_left_text);
		help_title_left_text.setOnClickListener(btnAction);
		
		TableRow help_user_manual_row = (TableRow) this.findViewById(R.id.help_user_manual_row);
		help_user_manual_row.setOnClickListener(btnAction);
		
		TableRow import_device_list_row = (TableRow) this.findViewById(R.id.import_device_list_row);
		import_device_list_row.setOnClickListener(btnAction);
		
		TableRow export_device_list_row = (TableRow) this.findViewById(R.id.export_device_list_row);
		export_device_list_row.setOnClickListener(btnAction);
		
		// Hidden field: tapping it repeatedly opens the private info password prompt
		View hidden_field = this.findViewById(R.id.hidden_field);
		// The hidden field uses the activity's own onClick, not btnAction, so its taps reach the
		// counting logic.
		hidden_field.setOnClickListener(this);		
		
		m_IsStartTouchCountForPrivateInfo = true;
		m_iClickCount = 0;
	}
	
	// Actions performed when clicking buttons
	private View.OnClickListener btnAction = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
				// If you push the back button or touch title bar then... 
				case R.id.help_back:
				case R.id.help_title_left_text:
					// the current activity is terminated and we return to the previous activity
					onBackPressed();
					break;					
				case R.id.help_user_manual_row:
					String url = "Tap the link to download the User Manual in PDF. Ensure your mobile phone have PDF reader installed. Please be noted that downloading file will consume certain data volume of your network traffic.\nhttp://www.vendor.example/app/uploads/Android_UM.pdf";
					
					TextView user_menual = new TextView(HelpActivity.this);
					
					final SpannableString s = new SpannableString(url);
					// Linkify wraps the URL part of the text in a clickable span, and the
					// LinkMovementMethod set below lets taps on that span open it.
					Linkify.addLinks(s, Linkify.WEB_URLS);
					
					user_menual.setText(s);
					user_menual.setMovementMethod(LinkMovementMethod.getInstance());		
					new AlertDialog.Builder(HelpActivity.this)
							.setTitle("Help Info")
							.setCancelable(true)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(R.string.alert_dialog_ok,null)
							.setView(user_menual)
							.create().show();			
					break;
				case R.id.import_device_list_row:
					LogUtils.d(" import device list");
					Intent intent_import = new Intent(HelpActivity.this, ImportDeviceListActivity.class);
					startActivity(intent_import);					
					break;
				case R.id.export_device_list_row:
					LogUtils.d(" export device list");
					Intent intent_export = new Intent(HelpActivity.this, ExportDeviceListActivity.class);
					startActivity(intent_export);					
					break;					
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LogUtils.d(" onResume()");
		
		// Stop counting taps on the hidden field after a while.
		TimerTask doAsyncTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's thread, not the UI thread. It closes the tap window and
				// drops any partial count.
				m_IsStartTouchCountForPrivateInfo = false;
				m_iClickCount = 0;
			}
		};
		if (m_Timer == null)
			m_Timer = new java.util.Timer();
		// Each resume adds one more task. Tasks from earlier resumes still fire at their original
		// times, and once the first has fired the later ones only clear fields that are already
		// cleared.
		m_Timer.schedule(doAsyncTask, 10000);	// Delay (milliseconds): 10 seconds
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling discards tasks that have not yet run and ends the timer, so no task touches
		// the fields after destruction.
		if (m_Timer != null)
			m_Timer.cancel();
		super.onDestroy();
	}
	
	private void showMyDialog(int iIndex) 
	{
		switch(iIndex)
		{
			case DIALOG_INPUT_PASSWORD:
				final EditText inputView = new EditText(this);
				inputView.setInputType(InputType.TYPE_CLASS_TEXT| 
										InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder dlgInputPassword = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle("Please input Password").setPositiveButton(R.string.alert_dialog_ok, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* Show the private info when the password matches */
								if("PLACEHOLDER_PASSWORD".equalsIgnoreCase(inputView.getText().toString()))
								{	showMyDialog(DIALOG_SHOW_INFO);	}
							}
				});
				AlertDialog aD = dlgInputPassword.create();
				aD.setView(inputView);
				// Not cancelable, so the back key and outside taps leave it open and only the OK
				// button dismisses it.
				aD.setCancelable(false);
				aD.show();
				break;
			case DIALOG_SHOW_INFO:
				// get a dialog box.
				String[] valueDeviceId;
				String myInfo;
				
				myInfo = "AndroidID: " + ((AppController) getApplication()).getDeviceID() + "\nRegisterID:" + AppController.registrationId; 
				
				// setMultiChoiceItems takes a list, so the info text becomes its single item,
				// shown with a checkbox.
				valueDeviceId = new String[]{myInfo};
				
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle("Private Info")
				.setPositiveButton(R.string.alert_dialog_ok,  new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	;
		            }
		        })
	            .setNeutralButton("Backup DB",  new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		                String packageName=getPackageName();
		                LogUtils.d("#### packageName="+packageName);
	                	String strDB;
	                	strDB = "/data/data/"+packageName+"/databases/device_list.db";
	                	
	                	// The leading space keeps this target apart from the source path when both
	                	// are joined into one command. The name holds the current date and 12-hour
	                	// clock time in yyyyMMdd_hhmmss form.
	                	String strDB_backup = " /mnt/sdcard/device_list_p_" + (String)DateFormat.format("yyyyMMdd_hhmmss",new Date()) + ".db";
	                	// Two copies are made: first the fixed-name file that Restore reads back,
	                	// then the timestamped one. Each copy is followed by sync to flush it to
	                	// storage.
	                	Utils.execShell_CMD("cp -vf " + strDB	 + " /mnt/sdcard/device_list_p.db");
	                	Utils.execShell_CMD("sync");
	                	Utils.execShell_CMD("cp -vf " + strDB  + strDB_backup);
	                	Utils.execShell_CMD("sync");
	                	
		            	LogUtils.d(" Backup DB");
		            }
		        })
	            .setNegativeButton("Restore DB",  new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		                String packageName=getPackageName();
		                LogUtils.d("#### packageName="+packageName);
	                	String strDB;
	                	// The leading space separates this target from the source path in the
	                	// command below.
	                	strDB = " /data/data/"+packageName+"/databases/device_list.db";
	                	
	                	// Overwrites the app's database with the fixed-name copy from Backup;
	                	// timestamped copies are never restored by this button.
	                	Utils.execShell_CMD("cp -vf /mnt/sdcard/device_list_p.db" + strDB);
	                	Utils.execShell_CMD("sync");
	                	
		            	LogUtils.d(" Restore DB");
		            }
		        })   
				.setMultiChoiceItems(valueDeviceId, new boolean[]{LogUtils.mDebug}, 
                		new DialogInterface.OnMultiChoiceClickListener() {
                			@Override
                			public void onClick(DialogInterface dialog,
                					int which, boolean isChecked) {
                				if (isChecked)
                					LogUtils.mDebug = true;
                				else
                					LogUtils.mDebug = false;
                			}
                })
				.create().show();
					
				break;
		}
	}

	@Override
	public void onClick(View v) {
		if (m_IsStartTouchCountForPrivateInfo)
		{
			// Taps one to ten only raise the count. The eleventh tap and each later one inside the
			// window open a new password prompt, because the count is not reset here.
			if (m_iClickCount >= 10)
			{
				showMyDialog(DIALOG_INPUT_PASSWORD);			
			}
			else
			{
				m_iClickCount++;
			}
		}		
	}
}
