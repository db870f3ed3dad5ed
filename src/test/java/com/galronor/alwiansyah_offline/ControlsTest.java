/*
 * Robolectric tests for two app controls: a grid layout manager that picks its column count only
 * once its RecyclerView has a width, and a checkbox preference whose title view may wrap. Both
 * build their views in one Activity set up for the whole test class.
 */
package com.galronor.alwiansyah_offline;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void columnGridPicksColumnCountOnceTheViewHasAWidth() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // The explicit 1080 px width is what the column count is later worked out from.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1080, 100));
        // No layout pass has run yet, so the count is still the preferred 3 given to the
        // constructor.
        assertEquals(3, manager.getSpanCount());

        // Running the main looper's queued work lets the view be laid out, after which the manager
        // recomputes the count.
        shadowOf(Looper.getMainLooper()).idle();
        // A 600 px preferred grid width over 3 columns asks for 200 px items: 1080 / 5 is closest.
        assertEquals(5, manager.getSpanCount());

        // Attached again, it starts over from the preferred 3 columns, so the count stays put.
        activity.setContentView(new FrameLayout(activity));
        // Swapping in a FrameLayout detaches the RecyclerView, and setting it back attaches it
        // again; the looper is not idled in between.
        activity.setContentView(recyclerView);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void customCheckboxTitleWrapsOntoSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line");
        // With a null convertView the platform Preference creates a fresh view and binds it.
        View view = preference.getView(null, new FrameLayout(activity));
        // The title is found by the platform's own title id.
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
