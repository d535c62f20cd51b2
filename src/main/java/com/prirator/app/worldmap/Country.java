package com.prirator.app.worldmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.prirator.app.model.Question;

/**
 * One country of the world map: its image, placed at (x, y) on the map canvas, and tinted by the
 * country's answers with the legend's colours.
 */
public class Country {
    private final int x, y;
    private final String code;
    private final Bitmap bitmap;

    public Country(int x, int y, String code, Bitmap bitmap) {
        this.x = x;
        this.y = y;
        this.code = code;
        this.bitmap = bitmap;
    }

    public String getCode() {
        return code;
    }

    /**
     * No answers gives gray, a tie white, more first choices blue and more second choices red.
     */
    static int getColor(Question.AnswerStat stat) {
        if (stat == null)
            return Color.GRAY;
        if (stat.getChoice1() == stat.getChoice2())
            return Color.WHITE;
        return stat.getChoice1() > stat.getChoice2() ? Color.BLUE : Color.RED;
    }

    public void draw(Canvas canvas, Question.AnswerStat stat) {
        Paint paint = new Paint();
        // SRC_IN keeps the image's shape and replaces its colour.
        paint.setColorFilter(new PorterDuffColorFilter(getColor(stat), PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, x, y, paint);
    }
}
