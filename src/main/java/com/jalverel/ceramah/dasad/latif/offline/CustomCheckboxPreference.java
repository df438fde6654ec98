/*
 * A CheckBoxPreference whose title view is set to allow several lines on each bind, so long titles
 * wrap.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("unused")
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The annotation tells lint that this constructor targets Lollipop and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // lets the title wrap over several lines
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds first, so the title view already holds this preference's text when
        // it is changed.
        super.onBindViewHolder(holder);
        final TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        // A layout with no android.R.id.title view yields null, and then nothing is changed.
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }

}
