/*
 * Checks that the intro shows four pages in a pager, each with its own title, text, image and a
 * row of four indicator dots. The single button reads Next until the last page, where it reads Got
 * It!. Clicking it there finishes the screen with RESULT_OK.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirator.app.AppTestBase;
import com.prirator.app.prirator.R;

import org.junit.Test;

public class IntroActivityTest extends AppTestBase {

    /**
     * Robolectric records the resource id a drawable was created from, so the image shown can be
     * compared as an int.
     */
    private static int drawn(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fourPagesThenGotItReturnsOk() {
        IntroActivity intro = launch(IntroActivity.class);
        Button button = intro.findViewById(R.id.intro_button_gotit);
        String[] titles = {"Ask", "Answer", "Learn", "Have Fun"};
        int[] texts = {R.string.intro_ask, R.string.intro_answer, R.string.intro_observe, R.string.intro_play};
        int[] images = {R.drawable.intro_ask, R.drawable.intro_answer, R.drawable.intro_learn, R.drawable.intro_fun};
        // Each pass checks the pager's current page; the click at the end of the pass moves the
        // pager one page on.
        for (int i = 0; i < 4; i++) {
            // The fragment for position i is found by FragmentPagerAdapter's
            // "android:switcher:<pager id>:<position>" tag.
            View page = intro.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.intro_viewPager + ":" + i).getView();
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.title_text)).getText().toString());
            assertEquals(intro.getString(texts[i]), ((TextView) page.findViewById(R.id.intro_text)).getText().toString());
            assertEquals(images[i], drawn(page.findViewById(R.id.intro_image)));
            LinearLayout dots = page.findViewById(R.id.circles_layout);
            assertEquals(4, dots.getChildCount());
            // Only the dot at the page's own index is orange; e.g. page 2 expects grey, grey,
            // orange, grey.
            for (int d = 0; d < 4; d++)
                assertEquals(d == i ? R.drawable.circle_orange_50 : R.drawable.circle_grey_50, drawn(dots.getChildAt(d)));
            assertEquals(i == 3 ? "Got It!" : "Next", button.getText().toString());
            // Clicks before the last page must only advance, never close the screen.
            assertFalse(intro.isFinishing());
            button.performClick();
        }
        // The fourth click, on Got It!, is the one that finishes the screen.
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }
}
