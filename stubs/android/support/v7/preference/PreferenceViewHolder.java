/*
 * Stand-in for the v7 support library's PreferenceViewHolder, which is not served here: it holds
 * a preference's bound view and finds views in it.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    /**
     * Private here; the library's itemView is a public ViewHolder field.
     */
    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
