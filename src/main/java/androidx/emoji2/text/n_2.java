package androidx.emoji2.text;

import android.content.Context;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.k_2;
import androidx.preference.l_2;

/**
 * Preference listeners of the settings screens R8 placed under this package (not emoji2 code); b
 * is the context, a the kind. 1 FTP url change: validate + summary (FTPFragment); 2 "verify SMTP"
 * click: runs SmtpVerifyTask (MailFragment); 3 "about" click: opens AboutActivity; 4 host-name
 * change: summary "name => name.local"; 5 page-title change: summary (empty = default title); 6
 * page-title edit box set-up; 7 "reset_camera_resolution" click: confirm dialog
 * (PrefFragment.DialogClickListener(this, 0, preference)); 8 "sdcard_path" click with fragment c
 * and the save_to_sdcard switch d: ACTION_OPEN_DOCUMENT_TREE for result 100 (MainFragment).
 */
public final class n_2 implements l_2, k_2, EditTextPreference.OnBindEditTextListener {
    public final Context b;
    public final int a;
    public final Object c;
    public final Object d;

    public n_2(Context b, int a) {
        this(null, null, b, a);
    }

    public n_2(Object c, Object d, Context b, int a) {
        this.c = c;
        this.d = d;
        this.b = b;
        this.a = a;
    }

    /** Click listener (kinds 2, 3, 7, 8); true when handled. */
    @Override
    public boolean c(Preference preference) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Change listener (kinds 1, 4, 5); true to accept newValue. */
    @Override
    public boolean a(Preference preference, Object newValue) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Edit-box set-up (kind 6). */
    @Override
    public void onBindEditText(EditText editText) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
