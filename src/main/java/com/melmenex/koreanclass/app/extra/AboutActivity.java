/*
 * Shows a title-only about screen with the action icon and text turned off, and fills one text
 * view with the version string read from Env.APP_VERSION.
 */
package com.melmenex.koreanclass.app.extra;

import android.os.Bundle;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.mellatec.common.Env;
import com.mellatec.common.activity.StickActionBarActivity;

public class AboutActivity extends StickActionBarActivity {

	private TextView mAboutContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("关于产品");
		setActionIconEnable(false);
		setActionTextEnable(false);
		setContentView(R.layout.about);
		mAboutContent = (TextView) findViewById(R.id.about_version);
		mAboutContent.setText(String.format("版本：%s", Env.APP_VERSION));
	}
}
