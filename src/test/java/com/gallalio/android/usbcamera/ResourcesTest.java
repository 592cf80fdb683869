package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.gallalio.android.usbcamerapro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The aapt-made resources load: layouts inflate with the views the code looks up, format strings take their arguments, the manifest names the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        View prompt = inflate(R.layout.dialog_prompt);
        assertTrue(prompt.findViewById(R.id.textView) instanceof TextView);
        assertTrue(prompt.findViewById(R.id.checkBoxDontShow) instanceof CheckBox);
        View device = inflate(R.layout.listitem_device);
        assertTrue(device.findViewById(R.id.radiobtn) instanceof RadioButton);
        assertTrue(device.findViewById(R.id.text3) instanceof TextView);
        assertTrue(inflate(R.layout.dialog_share).findViewById(R.id.imageQR) instanceof ImageView);
        assertTrue(inflate(R.layout.layout_rtmp_item).findViewById(R.id.checkBtn) instanceof CheckBox);
        assertEquals(R.id.content, com.serenegiant.common.R.id.content);
    }

    @Test
    public void formatStringsTakeTheirArguments() {
        assertEquals("Clients: 3", context.getString(R.string.client, 3));
        assertTrue(context.getString(R.string.device_connection_prompt_1, 4, 2).contains("4"));
        assertTrue(context.getString(R.string.osd_battery, 80, "+").startsWith("Battery 80%"));
    }

    @Test
    public void manifestLaunchesMainActivity() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals("com.gallalio.android.usbcamera.MainActivity", found.get(0).activityInfo.name);
    }
}
