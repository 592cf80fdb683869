package androidx.preference;

import android.view.View;

/**
 * Stand-in for androidx.preference's PreferenceViewHolder: the row view the framework preference
 * list binds (Preference.onBindView), handed to Preference.onBindViewHolder.
 */
public class PreferenceViewHolder {
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
