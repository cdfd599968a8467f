/*
 * Shows an instructions layout that closes when its root view is tapped, with a "read more" text
 * whose links can be tapped. Callers open it through showInstructionScreen with a source label
 * stored as an intent extra. onStart reads that label back and sends it to Flurry with the screen
 * event, and onStop ends the Flurry session.
 */
package com.misalor.vibes.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.misalor.vibes.R;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class InstructionsScreen extends Activity implements View.OnClickListener {

	public static final String SOURCE_EXTRA = "source_extra";

	public static final String SOURCE_FIRST = "first app start";
	public static final String SOURCE_PREV_NEXT = "previous / next";
	public static final String SOURCE_BUTTON = "infoButton";
	public static final String SOURCE_MENU = "menu";
	public static final String SOURCE_UPDATE_BUTTON = "updateButton";

	/**
	 * The source is expected to be one of the SOURCE_ constants. It reaches onStart only through
	 * the intent extra, so a start without the extra logs a null source.
	 */
	public static void showInstructionScreen(Context ctx, final String source) {
		Intent myIntent = new Intent(ctx, InstructionsScreen.class);
		myIntent.putExtra(SOURCE_EXTRA, source);
		ctx.startActivity(myIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.instructions_screen);

		View root = findViewById(R.id.instruction_root);
		// The click listener on the root lets a tap anywhere on the layout close the screen.
		root.setOnClickListener(this);

		TextView moreInfoText = (TextView) findViewById(R.id.instruction_more_info_text);
		moreInfoText.setText(R.string.instruction_read_more);
		// Without a link movement method, links inside the text would not respond to taps.
		moreInfoText.setMovementMethod(LinkMovementMethod.getInstance());
	}


	@Override
	protected void onStart() {
		super.onStart();
		UIHelperFunctions.logFlurryPageView(this);

		final String source = getIntent().getStringExtra(SOURCE_EXTRA);

		FlurryAgent.onEvent("instructionScreen", new HashMap<String, String>() {

			// The anonymous HashMap subclass is Serializable, so it declares its own
			// serialVersionUID.
			private static final long serialVersionUID = 1L;

			{
				put("source", source);
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onClick(View v) {
		/*
		 * just finish on any click
		 */
		finish();
	}
}
