/*
 * Asks for a preset number and an action and returns both to the caller with RESULT_OK, or
 * RESULT_CANCELED on back. The go, set and clear buttons share PTZPresetAction, which maps the
 * pressed button to PRESET_GO, PRESET_SET or PRESET_CLEAR and checks the number before finishing.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.R;

public class PresetControl extends Activity {
	private EditText preset_num;
	private Button btn_go;
	private Button btn_set;
	private Button btn_clear;

	/**
	 * Action codes put in the result bundle under "action".
	 */
	public static final int PRESET_GO = 0;
	public static final int PRESET_SET = 1;
	public static final int PRESET_CLEAR = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ptz_preset_control);

		findView();
		setView();

		// Keeps the soft keyboard shown so the number can be typed straight away.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, null);
		super.onBackPressed();
	}

	private void findView() {
		preset_num = (EditText) findViewById(R.id.preset_num);
		btn_go = (Button) findViewById(R.id.btn_go);
		btn_set = (Button) findViewById(R.id.btn_set);
		btn_clear = (Button) findViewById(R.id.btn_clear);
	}

	private void setView() {
		preset_num.requestFocus();
		btn_go.setOnClickListener(PTZPresetAction);
		btn_set.setOnClickListener(PTZPresetAction);
		btn_clear.setOnClickListener(PTZPresetAction);
	}

	public View.OnClickListener PTZPresetAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String preset_num_string = preset_num.getText().toString();
			// An empty field becomes -1, which then fails the range check.
			int num = (preset_num_string.length() != 0) ? Integer.parseInt(preset_num_string) : -1;
			int action = -1;
			switch (v.getId()) {
			case R.id.btn_go:
				action = PRESET_GO;
				break;
			case R.id.btn_set:
				action = PRESET_SET;
				break;
			case R.id.btn_clear:
				action = PRESET_CLEAR;
				break;
			default:
				break;
			}

			// Accepted only for a known button and 1 to 192: "5" with Set returns action 1 and
			// value "5", while "0" or "193" shows the toast and keeps the screen open.
			if ((action < 0) || (num < 1) || (num > 192)) {
				Toast.makeText(PresetControl.this, "Rang:1~192", Toast.LENGTH_SHORT).show();
				preset_num.requestFocus();
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("action", action);
				// The value goes back as the typed string, not the parsed int.
				bundle.putString("value", preset_num_string);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		}

	};
}
