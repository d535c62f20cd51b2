/*
 * Gives views a press-down scale animation using the Rebound spring library. addSpring creates a
 * spring from the shared spring system and stores it in the view's tag. animateDown and animateUp
 * move the spring's end value to 1 and 0, and the spring listener turns the current value into the
 * view's scale. SpringsOnTouchListener drives this from touch events and runs an optional click
 * action on release. addSpring must run on a view before the animate methods or the listener touch
 * it, since they read the spring back from that tag.
 */
package com.prirator.app.common;

import android.view.MotionEvent;
import android.view.View;

import com.prirator.app.prirator.R;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public class Springs {
    public static void addSpring(final View view, final float impact)
    {
        Spring spring = springSystem.createSpring();

        spring.setSpringConfig(new SpringConfig(400, 20));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // At rest the value is 0, giving scale 1. When pressed it moves toward 1, so with
                // the default impact of 0.10 the view shrinks to 0.9 of its size.
                float scale = 1f - impact * (float) spring.getCurrentValue();
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });

        view.setTag(R.id.tag_spring, spring);
    }

    /**
     * One spring system drives every spring created here, and it is set during class
     * initialisation, before any method of the class can run.
     */
    public static final SpringSystem springSystem = SpringSystem.create();

    public static void addSpring(View view)
    {
        addSpring(view, 0.10f);
    }

    public static void animateDown(View view)
    {
        Spring spring = (Spring) view.getTag(R.id.tag_spring);
        spring.setEndValue(1);
    }

    public static void animateUp(View view)
    {
        Spring spring = (Spring) view.getTag(R.id.tag_spring);
        spring.setEndValue(0);
    }

    public static class SpringsOnTouchListener implements View.OnTouchListener
    {

        ClickAction clickAction;

        public SpringsOnTouchListener(final ClickAction clickAction) {
            this.clickAction = clickAction;
        }

        public SpringsOnTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Springs.animateDown(v);
                    // Returning true claims the gesture, so the later UP or CANCEL events for it
                    // come back to this listener.
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    Springs.animateUp(v);
                    return true;
                case MotionEvent.ACTION_UP:
                    Springs.animateUp(v);
                    // The click runs only on UP, not on CANCEL, so a gesture taken over by a
                    // parent view never triggers it.
                    if (clickAction != null)
                        clickAction.run(v);
                    return true;
            }
            return false;
        }
    }
    public interface ClickAction {
        public void run(View v);
    }

}
