/*
 * Shows the about screen, and pressing its OK button sends the whole task to the background
 * instead of closing just this screen.
 */
package com.lorvedex.watermarker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AboutActivity extends Activity implements View.OnClickListener {
	private Button btOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		btOK = findViewById(R.id.aboutOK);
		btOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.aboutOK) {
			moveTaskToBack(true);
		}
	}

}
