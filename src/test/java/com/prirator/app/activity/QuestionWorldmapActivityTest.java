/*
 * Tests the world map that colours each country by the answers to a question, both through
 * QuestionWorldmapActivity and from WorldMap.getWorldMap directly. Colours are sampled at fixed
 * points inside country shapes. The activity shows the 1425 x 1025 map turned, so shown() converts
 * a point before reading the bitmap. The map cache singleton is cleared before each test, and
 * WorldMap reloads its data from assets.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.prirator.app.AppTestBase;
import com.prirator.app.WorldMapCache;
import com.prirator.app.model.Question;
import com.prirator.app.prirator.R;
import com.prirator.app.worldmap.WorldMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class QuestionWorldmapActivityTest extends AppTestBase {
    // A point inside each country's shape on the 1425 x 1025 map (maps/1_coordinates, row + 200).
    private static final int[] DE = {752, 347}, FR = {722, 366}, JP = {1259, 407}, GB = {705, 334}, US = {325, 398};

    @Before
    public void freshMapCache() throws Exception {
        // Maps are cached by question id, and ids start again at 1 after server.reset().
        setStatic(WorldMapCache.class, "instance", null);
        // Loads the map data from the app's assets before each test.
        WorldMap.initialize(RuntimeEnvironment.getApplication().getAssets());
    }

    /** The colour at a country's place on the map shown turned by 90 degrees. */
    private static int shown(QuestionWorldmapActivity map, int[] at) {
        // The shown bitmap is 1025 wide and 1425 high, the source map turned a quarter turn.
        Bitmap b = ((BitmapDrawable) ((ImageView) map.findViewById(R.id.map)).getDrawable()).getBitmap();
        assertEquals(1025, b.getWidth());
        assertEquals(1425, b.getHeight());
        // A map point (x, y) is read at (1024 - y, x), a clockwise turn. DE {752, 347}, for
        // example, is read at (677, 752).
        return b.getPixel(1024 - at[1], at[0]);
    }

    private static QuestionWorldmapActivity shownMap(Intent intent) throws Exception {
        QuestionWorldmapActivity map = launch(QuestionWorldmapActivity.class, intent);
        // The top frame becomes visible once the map is drawn, with the progress layout then
        // invisible.
        waitFor("the map", () -> map.findViewById(R.id.top_frame_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.layout_progress).getVisibility());
        return map;
    }

    @Test
    public void mapButtonShowsTheAnswersByCountryAndShares() throws Exception {
        saveProfile(52.52, 13.40);
        user("us", 38.90, -77.04); user("fr", 48.86, 2.35); user("gb", 51.51, -0.13);
        user("de1", 52.52, 13.40); user("de2", 52.52, 13.40); user("jp1", 35.68, 139.69); user("jp2", 35.68, 139.69);
        int id = ask("us", "Tea or coffee?", "Tea", "Coffee");
        answer("de1", id, 0); answer("de2", id, 0); answer("fr", id, 1);
        answer("jp1", id, 0); answer("jp2", id, 1);
        answer("gb", id, 2); // a skip is no answer: GB stays without data

        ShowQuestionActivity show = launch(ShowQuestionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShowQuestionActivity.class).putExtra("questionId", id));
        waitFor("the question", () -> visibleTexts(show.getWindow().getDecorView()).contains("Tea or coffee?"));
        // The map button starts QuestionWorldmapActivity, which the test then launches with that
        // intent.
        tap(show.findViewById(R.id.button_worldmap));
        Intent started = nextStarted(show);
        assertEquals(QuestionWorldmapActivity.class.getName(), started.getComponent().getClassName());

        QuestionWorldmapActivity map = shownMap(started);
        // DE has two choice-1 answers and is blue; FR has one choice-2 answer and is red. JP has
        // one of each and is white. GB only skipped and US never answered, so both are gray.
        assertEquals(Color.BLUE, shown(map, DE));
        assertEquals(Color.RED, shown(map, FR));
        assertEquals(Color.WHITE, shown(map, JP));
        assertEquals(Color.GRAY, shown(map, GB));
        assertEquals(Color.GRAY, shown(map, US));

        // Sharing opens a chooser around a text/plain send intent whose text links to the
        // question's world map view.
        tap(map.findViewById(R.id.button_share));
        Intent chooser = nextStarted(map);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/question/" + id + "?worldmap=1"));

        // With the cache cleared again and only the question id in the intent, the map is built
        // anew and still shows DE blue.
        setStatic(WorldMapCache.class, "instance", null);
        assertEquals(Color.BLUE, shown(shownMap(new Intent(RuntimeEnvironment.getApplication(),
                QuestionWorldmapActivity.class).putExtra("questionId", id)), DE));
    }

    @Test
    public void countryColoursFollowTheLegend() throws Exception {
        JSONObject json = questionJson();
        // A question with no answers block yields no map.
        assertNull(WorldMap.getWorldMap(Question.parseJSONAsSingleQuestion(json)));

        // DE leads 3 to 1 for choice 1, FR has only choice 2, JP ties 4 to 4, and US is absent.
        JSONObject answers = new JSONObject("{global:{choice1:7,choice2:7},DE:{choice1:3,choice2:1},"
                + "FR:{choice1:0,choice2:2},JP:{choice1:4,choice2:4}}");
        Bitmap map = WorldMap.getWorldMap(Question.parseJSONAsSingleQuestion(json.put("answers", answers)));
        int[][] legend = {{110, 885}, {110, 975}, {460, 885}, {460, 975}}; // no data, neutral, choice 1, choice 2
        int[][] countries = {US, JP, DE, FR};
        // This bitmap is not turned, so points are read as given. Each country in order must match
        // its legend swatch: US no data, JP neutral, DE choice 1, FR choice 2.
        for (int i = 0; i < 4; i++)
            assertEquals(map.getPixel(legend[i][0], legend[i][1]), map.getPixel(countries[i][0], countries[i][1]));
        assertEquals(Color.BLUE, map.getPixel(DE[0], DE[1]));
    }
}
