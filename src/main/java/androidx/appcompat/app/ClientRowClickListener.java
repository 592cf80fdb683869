/*
 * Copies the clicked client row's address and user agent, joined by a space, to the clipboard and
 * shows the same text in a short toast.
 */
package androidx.appcompat.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.ui.CameraServer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * App listener: kind 1 = click on a row of CameraServer's client list
 * dialog (items: "address" / "useragent" maps): offers the row's address / user agent (copy to the
 * clipboard).
 */
public final class ClientRowClickListener implements AdapterView.OnItemClickListener {
    public final CameraServer server;
    public final int kind;
    public final ArrayList<HashMap<String, String>> items;

    public ClientRowClickListener(CameraServer server, int kind, ArrayList<HashMap<String, String>> items) {
        this.server = server;
        this.kind = kind;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items directly, so items must stay in the same order as the dialog's
        // rows; a position past the end throws.
        final HashMap<String, String> item = items.get(position);
        final String text = item.get("address") + " " + item.get("useragent");
        final Context context = parent.getContext();
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // When no clipboard service is returned, nothing is copied, but the toast still appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("client", text));
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
