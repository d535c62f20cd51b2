package com.prirator.app.worldmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.prirator.app.model.Question;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * A static object to maintain the World Map
 * Contains all the Countries and their default positions in the world map
 * @see Country
 */
public class WorldMap implements  Serializable{

    public interface OnWorldMapLoadComplete
    {
        /**
         * Invoked when the background task that loads the data finished execution.
         * This method is called on the background thread, not on the UI thread.
         *
         * @param question the question of the world map
         * @param bitmap the world map containing the answers
         *
         */
        public void run(Question question, Bitmap bitmap);
    }

    /**
     * The canvas is WIDTH x (HEIGHT + OFFSET_Y + EXTRA_Y) = 1425 x 1025. This leaves room above
     * the countries for the question text and below them for the legend.
     */
    private static final int EXTRA_Y = 200;
    private static final int WIDTH = 1425;
    private static final int OFFSET_Y = EXTRA_Y;
    private static final int HEIGHT = 625;


    private static final String TAG = "worldmap";


    /**
     * Set only inside initialize. initialized stays true once set, even if loading stopped early
     * on an IOException.
     */
    private static boolean initializing = false;
    private static boolean initialized = false;


    private static ArrayList<Country> sCountries;


    /**
     * initializing becomes true only when the new thread enters initialize, so quick repeated
     * calls can start several threads. The class lock and the check in initialize make all but the
     * first return at once.
     */
    public static synchronized void initializeAsync(final AssetManager assets)
    {
        if(!initialized && !initializing)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initialize(assets);
                }
            }).start();
    }


    /**
     * Holds the class lock while every country image decodes, so a concurrent call waits. This
     * must finish before getWorldMap, which iterates sCountries.
     */
    public static synchronized void initialize(AssetManager assets)
    {
        if(!initialized)
        {
            initializing = true;
            sCountries = new ArrayList<>();
            loadDataFromImages(assets);
            initialized = true;
            initializing = false;
        }
    }


    private static void loadDataFromImages(AssetManager assets)
    {
        try {
            // The file holds whitespace-separated triples of code, y and x. Each code needs a
            // matching maps/<code>.png. An IOException stops reading and keeps the countries
            // loaded so far.
            Scanner sc = new Scanner(assets.open("maps/1_coordinates"));

            String code;
            Bitmap bitmap;
            int x , y;

            while(sc.hasNext())
            {
                code = sc.next();
                InputStream in = assets.open("maps/" + code + ".png");
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                y = sc.nextInt();
                x = sc.nextInt();

                // y is moved down by OFFSET_Y (200).
                sCountries.add(new Country(x, y + OFFSET_Y, code, bitmap));
            }
            sc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void loadDataFromObjectFile(AssetManager assets)
    {
        try {
            ObjectInputStream in = new ObjectInputStream(assets.open("worldmap.dat"));
            sCountries = (ArrayList<Country>) in.readObject();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void dumpData()
    {
        try {
            FileOutputStream data = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/worldmap.dat"));
            ObjectOutputStream oos = new ObjectOutputStream(data);
            oos.writeObject(sCountries);

            oos.close();
            data.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private WorldMap()
    {

    }

    /**
     * Returns the World Map containing the answers to the question
     * @param question the {@link com.prirator.app.model.Question} which its answer you are interested in
     *
     *
     * @return the world map containing the answers, or null if there is no question or no answers
     * @see Country
     */
    public static Bitmap getWorldMap(Question question)
    {

        Bitmap worldMap = null;

        if(question == null || question.getAnswers() == null)
        {
            Log.i(TAG, "empty question or stats: " + (question != null ? question.getId() : null));
            return worldMap;
        }

        long startMillis = System.currentTimeMillis();

        long id = Thread.currentThread().getId();
        Log.i(TAG, "processing question "+ question.getId() +" on thread " + id + "...");

        // ARGB_8888 at 1425 x 1025 is 5,842,500 bytes, allocated fresh on every call.
        worldMap = Bitmap.createBitmap(WIDTH,HEIGHT + OFFSET_Y + EXTRA_Y, Bitmap.Config.ARGB_8888);

        // Color.alpha(0) is 0, which is fully transparent.
        worldMap.eraseColor(Color.alpha(0)); // transparent background


        Canvas canvas = new Canvas(worldMap);

        for (Country c : sCountries) {
            // Answers are looked up by upper-case code, so codes in the coordinates file may be in
            // either case.
            c.draw(canvas, question.getAnswers().get(c.getCode().toUpperCase()));
        }


        // draw question on world map
        writeQuestion(canvas, question);



        long endMillis = System.currentTimeMillis();
        long delayMillis = endMillis - startMillis;
        Log.i(TAG, "processed done for question "+ question.getId() +" on thread " + id + " in " +
                (float)delayMillis/1000.0f + "seconds.");
        return  worldMap;
    }

    private static void writeQuestion(Canvas canvas, Question question)
    {

        TextPaint txtPaint = new TextPaint();
        txtPaint.setColor(Color.BLACK);
        txtPaint.setTextSize(50);


        StaticLayout layout = new StaticLayout(question.getText(), txtPaint, WIDTH - 50,
                Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);


        canvas.translate(50,50);
        layout.draw(canvas);

        // now draw the legend at the bottom of the canvas
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);

        Paint paint = new Paint();
        // The legend uses 20 px boxes in columns at x 50 and 400, with rows 90 apart. Each box is
        // filled, then outlined. Gray marks no data, white neutral, blue choice 1 and red choice
        // 2.
        int boxHeight = 20;
        int x1 = 50;
        int x2 = 400;
        int y1 = canvas.getHeight() - 200;
        int y2 = canvas.getHeight() - 200 + 90;

        paint.setColor(Color.GRAY);
        canvas.drawRect(x1,y1, x1 + boxHeight, y1 + boxHeight, paint);
        canvas.drawRect(x1,y1, x1 + boxHeight, y1 + boxHeight, borderPaint);


        paint.setColor(Color.WHITE);
        canvas.drawRect(x1,y2, x1 + boxHeight, y2 + boxHeight, paint);
        canvas.drawRect(x1,y2, x1 + boxHeight, y2 + boxHeight, borderPaint);

        paint.setColor(Color.BLUE);
        canvas.drawRect(x2,y1, x2 + boxHeight, y1 + boxHeight, paint);
        canvas.drawRect(x2,y1, x2 + boxHeight, y1 + boxHeight, borderPaint);

        paint.setColor(Color.RED);
        canvas.drawRect(x2,y2, x2 + boxHeight, y2 + boxHeight, paint);
        canvas.drawRect(x2,y2, x2 + boxHeight, y2 + boxHeight, borderPaint);


        paint.setTextSize(40);
        paint.setColor(Color.BLACK);

        canvas.drawText("No data", x1 + boxHeight + 10, y1 + boxHeight + 5, paint);
        canvas.drawText("Neutral", x1 + boxHeight + 10, y2 + boxHeight + 5, paint);
        canvas.drawText(question.getChoice1(), x2 + boxHeight + 10, y1 + boxHeight + 5, paint);
        canvas.drawText(question.getChoice2(), x2 + boxHeight + 10, y2 + boxHeight + 5, paint);
    }

    /**
     * Returns the World Map containing the answers to the question using Async API
     *
     * @param question the {@link com.prirator.app.model.Question} which its answer you are interested in
     * @param callback will be called when the work is completed
     * @see Country
     */
    public static void getWorldMapAsync(final Question question, final OnWorldMapLoadComplete callback)
    {
        // Starts a new thread per call, and the callback runs on it, not on the UI thread.
        // sCountries must already be loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getWorldMap(question);
                callback.run(question, bitmap);
            }
        }).start();
    }


    public static boolean isInitializing() {
        return initializing;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
