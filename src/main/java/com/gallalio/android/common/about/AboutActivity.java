package com.gallalio.android.common.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gallalio.android.usbcamerapro.R;

import java.util.Calendar;

import insets.InsetsListener;

public class AboutActivity extends Activity implements View.OnClickListener {
	public Button sinaButton,twitterButton,donateButton,cancelButton;

	/**
	 * Returns this package's versionName, or "" when it is null, empty, or the lookup throws.
	 */
	public static String getVersionName(Context context) {
		try {
			String pkName = context.getPackageName();
			String versionName = context.getPackageManager().getPackageInfo(
				pkName, 0).versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
			return versionName;
		} catch (Exception e) {
		}

        return "";
    }
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// The insets listener is installed only on API 35 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			findViewById(android.R.id.content).setOnApplyWindowInsetsListener(
					new InsetsListener());
		}

		Intent it = getIntent();
		if (it == null || !it.hasExtra("app_name") 
				|| !it.hasExtra("app_icon")
				|| !it.hasExtra("app_ver")) {
			finish();
			return;
		}
		sinaButton = ((Button) findViewById(R.id.button_sina));
		twitterButton = ((Button) findViewById(R.id.button_twitter));
		donateButton = ((Button) findViewById(R.id.button_donate));
		cancelButton = ((Button) findViewById(R.id.button_no));

		TextView t_app = ((TextView) findViewById(R.id.textView_app));
		TextView t_info = ((TextView) findViewById(R.id.textView_info));
		TextView t_ver = ((TextView) findViewById(R.id.textView_ver));

		sinaButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		donateButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		String name = getString(it.getIntExtra("app_name", R.string.app_name));
		int appIcon = it.getIntExtra("app_icon", R.drawable.ic_launcher);
		String appVer = it.getStringExtra("app_ver");
		
		Drawable drawable = getResources().getDrawable(appIcon);
		// setCompoundDrawables draws only within the drawable's bounds, so they are set to its
		// minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

		t_app.setText(name);
		t_app.setCompoundDrawables(drawable, null, null, null);
		// The layout's text serves as the format pattern, and name fills its placeholder; the
		// version line below works the same way with appVer.
		t_info.setText(String.format(t_info.getText().toString(), name));
		t_ver.setText(String.format(t_ver.getText().toString(), appVer));
		((TextView) findViewById(R.id.textView_cp)).setText(String.format(getString(R.string.cp), Calendar.getInstance().get(Calendar.YEAR)));

		if (it.hasExtra("app_Brightness")) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// The current brightness is the fallback, so an extra of another type leaves the
			// brightness unchanged.
			lp.screenBrightness = it.getFloatExtra("app_Brightness", lp.screenBrightness);
			getWindow().setAttributes(lp);
		}
	}

	@Override
	public void onClick(View v) {
		// Any exception, such as no activity able to open the link, is swallowed and the click
		// does nothing.
		try {
			if (v == sinaButton) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// FLAG_ACTIVITY_NEW_TASK runs the store listing in its own task.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			} else if (v == twitterButton) {
				Uri uri = Uri.parse("http://www.app-maker.example/");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else if (v == donateButton) {
			    Uri payPalUri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=donate@app-maker.example&item_name=Donate");
			    startActivity(new Intent(Intent.ACTION_VIEW, payPalUri));
			    // Only the donate action also closes the about screen after launching the page.
			    finish();
			} else if (v == cancelButton) {
				finish();
			}
		} catch (Exception e) {
		}
	}
}
