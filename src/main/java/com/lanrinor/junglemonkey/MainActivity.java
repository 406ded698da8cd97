package com.lanrinor.junglemonkey;

import android.app.Activity;
import android.os.Bundle;

/**
 * The main screen that the splash opens; the game itself is not part of this code.
 */
public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}
