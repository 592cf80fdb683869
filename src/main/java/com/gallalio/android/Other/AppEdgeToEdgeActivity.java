/*
 * Gives every subclass the same window setup whenever it sets its layout: an edge-to-edge window
 * with light system-bar icons that also draws into display cutouts, then the inflated layout, then
 * a dark toolbar built in code and installed as the support action bar. The override is final, so
 * subclasses cannot skip or reorder this setup.
 */
package com.gallalio.android.Other;

import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowInsetsControllerCompat;

import com.serenegiant.common.R;

import insets.ApplyInsetsListener;

public abstract class AppEdgeToEdgeActivity extends AppCompatActivity {
    @Override
    public final void setContentView(int layoutResID) {
        EdgeToEdge.enable(this);
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setAttributes(params);

        // Inflation has to sit here, after the window setup and before the lookups below, because
        // findViewById finds these views only once the layout is inflated.
        super.setContentView(layoutResID);

        final View contentView = findViewById(R.id.content);
        contentView.setOnApplyWindowInsetsListener(new ApplyInsetsListener(8));

        // The layout must contain a LinearLayout with this id; otherwise toolbarLayout is null and
        // addView throws.
        final LinearLayout toolbarLayout = findViewById(com.gallalio.android.usbcamerapro.R.id.tb_toolbar);
        // Dark toolbar with white title text
        Toolbar toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark), null);
        toolbar.setTitleTextAppearance(this, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTouchscreenBlocksFocus(false);
        toolbar.setOnApplyWindowInsetsListener(new ApplyInsetsListener(18));
        toolbarLayout.addView(toolbar);
        setSupportActionBar(toolbar);
    }
}
