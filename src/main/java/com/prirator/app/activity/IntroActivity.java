/*
 * Runs a four-page introduction pager with a single button that reads "Next" and moves forward one
 * page, or reads "Got It!" on the last page and finishes the activity with RESULT_OK. The adapter
 * packs each page's text, image resource, title, page count and index into a Bundle, and
 * IntroFragment reads them back to fill its layout and draw one dot per page with the current
 * page's dot in orange. adjustButton runs at creation and on each page selection, so the button
 * label follows the current page. The action bar is hidden for this screen.
 */
package com.prirator.app.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirator.app.prirator.R;

import java.io.Serializable;

public class IntroActivity extends MainActivity implements Serializable {

    AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    /**
     * The parameter names below are Bundle keys written by the adapter and read by IntroFragment;
     * both sides must use the same constant.
     */
    private static final String TAG = "intro_activity";
    private static final String TEXT_PARAM_NAME="text";
    private static final String TITLE_PARAM_NAME="title";
    private static final String COUNT_PARAM_NAME="count";
    private static final String INDEX_PARAM_NAME="index";
    private static final String IMAGE_RESOURCE_PARAM_NAME="image_resource_id";

    private static final int[] ButtonColors =
            {
                    Color.rgb(150, 150, 150),
                    Color.rgb(135, 180, 135),
                    Color.rgb(120, 210, 120),
                    Color.rgb(100, 255, 100)
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        getSupportActionBar().hide();

        // The adapter keeps this activity so getItem can read page texts from its resources.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), this);
        final ViewPager mViewPager = (ViewPager) findViewById(R.id.intro_viewPager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // Only page selection matters here; scroll progress and state changes are ignored.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fires for swipes and for the button's own setCurrentItem, so the label stays
                // correct either way.
                adjustButton();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Button buttonGotit = (Button) findViewById(R.id.intro_button_gotit);
        // Sets the label for the first page before any swipe, which gives "Next" on page 0.
        adjustButton();
        buttonGotit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 3 is the last of the four pages from getCount; this number and the one in
                // adjustButton must change if the page count does.
                if (mViewPager.getCurrentItem() == 3) {
                    // Tells a caller that started this activity for a result that the introduction
                    // was completed.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Moves one page forward with smooth scrolling, for example from page 1 to
                    // page 2.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                }
            }
        });
    }

    private void adjustButton() {
        // Looks the views up each time instead of keeping fields, so it works both from onCreate
        // and from the page listener.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.intro_viewPager);
        Button buttonGotit = (Button) findViewById(R.id.intro_button_gotit);
        if (mViewPager.getCurrentItem() == 3) {
            buttonGotit.setText("Got It!");
        } else {
            buttonGotit.setText("Next");
        }
    }

    /**
     * Draws one introduction page purely from the arguments Bundle the adapter sets, so it must
     * not be shown without them.
     */
    public static class IntroFragment extends Fragment {
        IntroActivity context = null;
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast requires the hosting activity to be an IntroActivity; any other host throws
            // a ClassCastException here.
            context = (IntroActivity)activity;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.view_intro_tab, container, false);
            ImageView im = (ImageView)view.findViewById(R.id.intro_image);
            im.setImageResource(getArguments().getInt(IMAGE_RESOURCE_PARAM_NAME));
            TextView tv = (TextView)view.findViewById(R.id.intro_text);
            tv.setText(getArguments().getString(TEXT_PARAM_NAME));
            TextView titleView = (TextView)view.findViewById(R.id.title_text);
            titleView.setText(getArguments().getString(TITLE_PARAM_NAME));
            LinearLayout circles = (LinearLayout)view.findViewById(R.id.circles_layout);
            // The count and index let each page draw the whole row of page dots by itself.
            int count = getArguments().getInt(COUNT_PARAM_NAME);
            // With a count of 4 and an index of 2 the row becomes grey, grey, orange, grey.
            for (int i = 0; i < count; i++) {
                ImageView dot = new ImageView(getActivity());
                if (i != getArguments().getInt(INDEX_PARAM_NAME)) {
                    dot.setImageDrawable(getResources().getDrawable(R.drawable.circle_grey_50));
                } else {
                    dot.setImageDrawable(getResources().getDrawable(R.drawable.circle_orange_50));
                }
                circles.addView(dot);
            }
            return view;
        }
    }

    /**
     * Builds a fresh IntroFragment per position and fills its arguments with the page content,
     * title, count and index.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter implements Serializable {
        IntroActivity context = null;
        public AppSectionsPagerAdapter(FragmentManager fm, IntroActivity context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int i) {
            final IntroFragment fragment = new IntroFragment();
            final Bundle args = new Bundle();
            switch(i) {
                case 0:
                    // Page texts come from string resources through the stored activity, so the
                    // adapter must be built with a non-null IntroActivity.
                    args.putString(TEXT_PARAM_NAME, context.getResources().getText(R.string.intro_ask).toString());
                    args.putInt(IMAGE_RESOURCE_PARAM_NAME, R.drawable.intro_ask);
                    break;
                case 1:
                    args.putString(TEXT_PARAM_NAME, context.getResources().getText(R.string.intro_answer).toString());
                    args.putInt(IMAGE_RESOURCE_PARAM_NAME, R.drawable.intro_answer);
                    break;
                case 2:
                    args.putString(TEXT_PARAM_NAME, context.getResources().getText(R.string.intro_observe).toString());
                    args.putInt(IMAGE_RESOURCE_PARAM_NAME, R.drawable.intro_learn);
                    break;
                case 3:
                    args.putString(TEXT_PARAM_NAME, context.getResources().getText(R.string.intro_play).toString());
                    args.putInt(IMAGE_RESOURCE_PARAM_NAME, R.drawable.intro_fun);
                    break;
                default:
                    Log.e("Help", "wrong tab number");
                    // An unknown position returns before any title, count or index is added, so no
                    // fragment is created for it.
                    return null;
            }
            // The title comes from getPageTitle, so position 3 gets "Have Fun"; the count is 4 and
            // the index is the position itself.
            args.putString(TITLE_PARAM_NAME, this.getPageTitle(i).toString());
            args.putInt(COUNT_PARAM_NAME, this.getCount());
            args.putInt(INDEX_PARAM_NAME, i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Both getItem and the button logic in the activity assume exactly four pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Unknown positions keep this empty title after the error is logged.
            String title = "";
            switch(position) {
                case 0:
                    title = "Ask";
                    break;
                case 1:
                    title = "Answer";
                    break;
                case 2:
                    title = "Learn";
                    break;
                case 3:
                    title = "Have Fun";
                    break;
                default:
                    Log.e(IntroActivity.TAG, "wrong tab number");
            }
            return title;
        }
    }

}
