/*
 * Opens the widget help screen under Robolectric and checks its preview grid and the step guide
 * that a preview opens. openGrid lays the grid out large enough for every item to be bound as a
 * child view, so the tests can read items by child index. click performs a click and then idles
 * the main looper, so posted fragment transactions and page changes finish before the next
 * assertion. The guide is found by its fragment tag and walked page by page until the press on its
 * last page removes it.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.realtimeforecast.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetHelpScreenTest {

    private static RecyclerView openGrid(WidgetHelpScreen screen) {
        RecyclerView grid = screen.findViewById(R.id.rtimerv_app_widgets);
        // Tall enough for all eight rows to be bound at once.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 20000);
        return grid;
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheSixteenWidgetPreviewsWithTheirNames() {
        WidgetHelpScreen screen = Robolectric.buildActivity(WidgetHelpScreen.class).setup().get();
        RecyclerView grid = openGrid(screen);
        List<String> names = new ArrayList<>();
        // Child index matches item position only because the oversized layout bound every item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.rtimetv_widget_name)).getText().toString());
        }
        assertEquals(16, names.size());
        // The expected order is the eight plain sizes, from 4x1 to 5x4, followed by the same eight
        // as transparent widgets.
        assertEquals("Widget [4x1]", names.get(0));
        assertEquals("Widget [5x4]", names.get(7));
        assertEquals("Transparent widget [4x1]", names.get(8));
        assertEquals("Transparent widget [5x4]", names.get(15));
    }

    @Test
    public void tappingAPreviewOpensTheGuideWhoseLastStepClosesIt() {
        WidgetHelpScreen screen = Robolectric.buildActivity(WidgetHelpScreen.class).setup().get();
        // Clicks the fourth preview (index 3). The card view inside each item is the view that
        // takes the click.
        click(openGrid(screen).getChildAt(3).findViewById(R.id.rtimecard_view));
        Fragment guide = screen.getSupportFragmentManager().findFragmentByTag("AppWidgetsGuideFragment");
        assertNotNull(guide);
        ViewPager pager = guide.requireView().findViewById(R.id.rtimepager_widget_guide);
        TextView button = guide.requireView().findViewById(R.id.rtimetv_next_guide);
        View next = guide.requireView().findViewById(R.id.rtimell_next_page);
        assertEquals(0, pager.getCurrentItem());
        // The guide has four steps. Page 0 shows the step-0 description and the label "Next".
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Next", button.getText().toString());
        assertEquals(screen.getString(R.string.rtimelbl_guide_app_widgets_step_0),
                ((TextView) pager.getChildAt(0).findViewById(R.id.rtimetv_step_description)).getText().toString());

        // Each press advances one page, through pages 1 to 3. On page 3 the label becomes "OK got
        // it".
        for (int step = 1; step < 4; step++) {
            click(next);
            assertEquals(step, pager.getCurrentItem());
        }
        assertEquals("OK got it", button.getText().toString());

        // A press on the last page removes the guide fragment and its page fragments, but the
        // activity keeps running.
        click(next);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("AppWidgetsGuideFragment"));
        // The guide's pages went with it.
        assertTrue(screen.getSupportFragmentManager().getFragments().stream().noneMatch(page -> page instanceof PagerWidgetGuideItem));
        assertFalse(screen.isFinishing());
    }
}
