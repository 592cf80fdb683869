/*
 * A dialog button handler that opens a store listing in a viewer app. Mode 0 targets one fixed app
 * listing, while any other mode first opens an address read from a string resource. In both modes
 * a failed launch is retried once with a fixed web address, and a second failure is ignored.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.gallalio.android.usbcamerapro.R;

public final class IntentLauncherClickListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final int mode;

    public IntentLauncherClickListener(Context context, int mode)
    {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context ctx = context;
        // Try the store app first, then fall back to the web page
        switch(mode)
        {
            case 0:
                try {
                    Uri marketUri = Uri.parse("market://details?id=com.example.android.WebCam");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the held context is not
                    // an Activity.
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(marketIntent);
                } catch (Exception e) {
                    // Reached when, for example, no installed app handles the market scheme and
                    // startActivity throws.
                    try {
                        Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.WebCam");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(marketIntent);
                    } catch (Exception ig) {
                    }
                }
                break;
            default:
                try {
                    // The address is read from resources each time the button is clicked.
                    Uri marketUri = Uri.parse(ctx.getString(R.string.barmaker_url));
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(marketIntent);
                } catch (Exception e) {
                    try {
                        Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.barmaker");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(marketIntent);
                    } catch (Exception ig) {
                    }
                }
                break;
        }
    }
}
