package com.misalor.vibes.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.misalor.vibes.R;

/**
 * Tells the user that the system vibration is on and will be turned off, so that the app's vibes
 * can be felt. OK returns RESULT_OK; cancel or back return RESULT_CANCELED.
 */
public class VibrationInformation extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vibration_information);

		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		setResult(v.getId() == R.id.ok_button ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
