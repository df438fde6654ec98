/*
 * Checks custom views and library setup under Robolectric, each test building a plain Activity and
 * installing the view as its content. ColumnGridLayoutManager must widen its span count in
 * landscape after layout and keep it across reattachment, and keep the base count in portrait.
 * DetachingRecyclerView must drop its adapter when removed from the window,
 * CustomCheckboxPreference must let its title wrap, and Glide must decode as ARGB_8888.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolders;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideAccess;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Assumes the view uses a GridLayoutManager, which every grid in these tests does.
     */
    private static int spanCount(RecyclerView view) {
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    /** A grid with base 3 put into the activity's window before it has a width. */
    private static RecyclerView grid(Activity activity) {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(view);
        return view;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land")
    public void landscapeGridKeepsPortraitColumnWidthAcrossReattach() {
        Activity activity = activity();
        RecyclerView view = grid(activity);
        // Before the first layout the span count is still the base 3.
        assertEquals(3, spanCount(view));

        ShadowLooper.idleMainLooper();
        // After layout in 1920dp landscape the count is 5, which is floor(1920 / (1080 / 3)) =
        // floor(1920 / 360).
        assertEquals(5, spanCount(view));

        ((ViewGroup) view.getParent()).removeView(view);
        // Removing and reattaching the view must not reset the count to the base.
        activity.setContentView(view);
        assertEquals(5, spanCount(view));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port")
    public void portraitGridKeepsBaseColumns() {
        RecyclerView view = grid(activity());

        ShadowLooper.idleMainLooper();

        // In portrait the base count of 3 is left unchanged.
        assertEquals(3, spanCount(view));
    }

    @Test
    public void detachingRecyclerViewDropsAdapterOnLeavingWindow() {
        Activity activity = activity();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new GridLayoutManager(activity, 2));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        // While attached and laid out, the adapter is still set.
        assertNotNull(view.getAdapter());

        ((ViewGroup) view.getParent()).removeView(view);

        // Removal alone, with no looper idling, must be enough to clear the adapter.
        assertNull(view.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = activity();
        FrameLayout item = new FrameLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts single-line so the test can see binding turn that off.
        title.setSingleLine(true);
        item.addView(title);
        activity.setContentView(item);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        preference.onBindViewHolder(PreferenceViewHolders.of(item));

        // Binding both sets the title text and lets it wrap.
        assertFalse(title.isSingleLine());
        assertEquals(preference.getTitle(), title.getText().toString());
    }

    @Test
    public void glideTakesManifestModuleAndDecodesArgb8888() {
        // GlideAccess reads the decode format that Glide was configured with, which must be
        // PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, GlideAccess.decodeFormat(TestSupport.app()));
    }
}
