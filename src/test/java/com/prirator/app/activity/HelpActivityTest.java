package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirator.app.AppTestBase;
import com.prirator.app.prirator.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class HelpActivityTest extends AppTestBase {

    /**
     * Asset names in tab order: entry i must be the page the pager shows at position i.
     */
    private static final String[] PAGES = {"help_intro.html", "help_ask.html", "help_answer.html", "help_track.html"};

    /**
     * smoothScroll false switches at once, and the fragment is found by the well-known
     * "android:switcher:<pager id>:<position>" tag; the WebView inside it is returned.
     */
    private static WebView tab(HelpActivity help, int position) {
        ((ViewPager) help.findViewById(R.id.help_viewPager)).setCurrentItem(position, false);
        return help.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.help_viewPager + ":" + position)
                .getView().findViewById(R.id.help_webview);
    }

    @Test
    public void everyTabLoadsItsPageAndItsLinksOpenTheirScreens() throws Exception {
        HelpActivity help = launch(HelpActivity.class);
        Map<String, String> opened = new TreeMap<>();
        for (int i = 0; i < PAGES.length; i++) {
            WebView page = tab(help, i);
            assertEquals("file:///android_asset/" + PAGES[i], shadowOf(page).getLastLoadedUrl());
            String html;
            // Reading the asset itself means every link the page really holds is checked, not a
            // fixed list.
            try (InputStream in = help.getAssets().open(PAGES[i])) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher link = Pattern.compile("href=\"(prirator://\\w+)\"").matcher(html);
            while (link.find()) {
                // True means the client handled the link itself; the screen it started is then
                // taken with nextStarted.
                assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
                // The TreeMap sorts by URL, so the final string does not depend on page order; a
                // link repeated on several pages keeps its last screen.
                opened.put(link.group(1), nextStarted(help).getComponent().getShortClassName());
            }
        }
        assertEquals("{prirator://myquestions=com.prirator.app.activity.MyQuestionsActivity, "
                + "prirator://newquestion=com.prirator.app.activity.NewQuestionActivity, "
                + "prirator://play=com.prirator.app.activity.PlayActivity, "
                + "prirator://profile=com.prirator.app.activity.ProfileActivity}", opened.toString());
    }

    @Test
    public void otherLinksStayOnThePage() {
        HelpActivity help = launch(HelpActivity.class);
        WebView page = tab(help, 2);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // An outside http link is reported as handled, so the page does not navigate, yet no
        // screen is started.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://example.org/play"));
        assertNull(nextStarted(help));
    }
}
