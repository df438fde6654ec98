package android.support.v7.preference;

import android.view.View;

/** Builds the view holder whose constructor preference-v7 keeps package-private, as its adapter does. */
public final class PreferenceViewHolders {

    private PreferenceViewHolders() {
    }

    public static PreferenceViewHolder of(View itemView) {
        // Reachable only because this class sits in the library's own package.
        return new PreferenceViewHolder(itemView);
    }
}
