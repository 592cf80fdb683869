/*
 * Hosts the EasyCap options screen: it loads the stored input and standard choices from the
 * default shared preferences, shows OptionsFragment with OK and Cancel buttons, and reports a
 * cancelled result unless a listener changes it. When the activity is destroyed with saveOnDestroy
 * still set, the two field values are written back under the same keys.
 */
package com.gallalio.android.usbcamera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;

import com.gallalio.android.usbcamerapro.R;

public class EasyCapOptionsActivity extends AppCompatActivity {
    String inputValue = "";
    String standardValue = "";
    boolean  saveOnDestroy = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.settings);
		}

		setContentView(R.layout.activity_easycap_options);

        final SharedPreferences optionsPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Both keys default to "0" when nothing is stored. onDestroy writes these copies back, so
        // any value stored under these keys while the screen was open is replaced by them unless
        // the fields are updated or saveOnDestroy is cleared.
        inputValue = optionsPref.getString("easycap_input", "0");
        standardValue = optionsPref.getString("easycap_standard", "0");

        getFragmentManager().beginTransaction().replace(R.id.content, new OptionsFragment()).commit();

        final Button okButton = findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new OkClickListener(this, optionsPref));

        final Button cancelButton = findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));

		// Set as the default so that leaving by back or the home arrow reports a cancel.
		setResult(RESULT_CANCELED);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (saveOnDestroy) {
            final SharedPreferences optionsPref = PreferenceManager.getDefaultSharedPreferences(this);

            final SharedPreferences.Editor editor = optionsPref.edit();
            editor.putString("easycap_input", inputValue);
            editor.putString("easycap_standard", standardValue);
            // commit() writes synchronously rather than in the background.
            editor.commit();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		// Other menu items are reported unhandled here instead of being passed to the superclass.
		return false;
	}
}
