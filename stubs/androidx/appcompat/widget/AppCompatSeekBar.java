package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for androidx.appcompat's AppCompatSeekBar: the framework android.widget.SeekBar does the work. */
public class AppCompatSeekBar extends android.widget.SeekBar {
    public AppCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
