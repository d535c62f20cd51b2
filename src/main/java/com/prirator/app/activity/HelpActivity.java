package com.prirator.app.activity;

import android.content.Intent;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirator.app.prirator.R;

import java.io.Serializable;

public class HelpActivity extends MainActivity implements Serializable {

    AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        // The support fragment manager keeps the tab fragments; the activity passed as the second
        // argument is not stored by this adapter.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), this);
        final ViewPager mViewPager = (ViewPager) findViewById(R.id.help_viewPager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);

        createLeftMenu();
    }

    /**
     * Must receive its arguments from the adapter before it is shown, because onCreateView reads
     * the URL from getArguments() and a fragment without arguments would fail there.
     */
    public static class HelpTabFragment extends Fragment {
        /**
         * Bundle key under which the adapter stores the page URL and the fragment reads it back.
         */
        final static public String URL = "url";
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.view_help_tab, container, false);
            WebView webView = (WebView)view.findViewById(R.id.help_webview);
            webView.setWebViewClient(getWebViewClient());
            webView.loadUrl(getArguments().getString(URL));
            return view;
        }

        public WebViewClient getWebViewClient(){
            WebViewClient webViewClient = new WebViewClient(){
                // Maps the part of the link after the scheme to the screen to open, so "profile"
                // gives ProfileActivity; any name not listed gives null.
                private Class getActivityClassByName(final String activityName) {
                    if ("play".equals(activityName)) {
                        return PlayActivity.class;
                    } else if ("myquestions".equals(activityName)) {
                        return MyQuestionsActivity.class;
                    } else if ("newquestion".equals(activityName)) {
                        return NewQuestionActivity.class;
                    } else if ("profile".equals(activityName)) {
                        return ProfileActivity.class;
                    }
                    return null;
                }

                // Always returns true, so the WebView never follows a link itself. Links that do
                // not start with "prirator:" do nothing.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("prirator:")) {
                        // skip the "prirator://" prefix
                        String activityName = url.substring(11);
                        Log.i("activity_help", "launching activity for " + activityName);
                        // getActivity() is the hosting HelpActivity and serves as the context for
                        // launching the screen.
                        Intent intent = new Intent(getActivity(), getActivityClassByName(activityName));
                        startActivity(intent);
                    }
                    return true;
                }
            };
            return webViewClient;
        }
    }

    /**
     * Maps pager positions 0 to 3 to the intro, ask, answer and track pages and to their tab
     * titles.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter implements Serializable {

        public AppSectionsPagerAdapter(FragmentManager fm, HelpActivity context) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // URLs under this prefix load from the app's assets folder, so position 1 loads the
            // asset help_ask.html.
            final String urlPrefix = "file:///android_asset/";
            final HelpTabFragment fragment = new HelpTabFragment();
            final Bundle args = new Bundle();
            switch(i) {
                case 0:
                    args.putString(HelpTabFragment.URL, urlPrefix + "help_intro.html");
                    break;
                case 1:
                    args.putString(HelpTabFragment.URL, urlPrefix + "help_ask.html");
                    break;
                case 2:
                    args.putString(HelpTabFragment.URL, urlPrefix + "help_answer.html");
                    break;
                case 3:
                    args.putString(HelpTabFragment.URL, urlPrefix + "help_track.html");
                    break;
                // Positions outside 0 to 3 log an error and get no fragment; getCount keeps the
                // pager inside that range.
                default:
                    Log.e("Help", "wrong tab number");
                    return null;
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; a larger count without new cases
            // makes getItem return null.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Unknown positions keep this empty title after the error is logged.
            String title = "";
            switch(position) {
                case 0:
                    title = "Intro";
                    break;
                case 1:
                    title = "Ask";
                    break;
                case 2:
                    title = "Answer";
                    break;
                case 3:
                    title = "Track";
                    break;
                default:
                    Log.e("Help", "wrong tab number");
            }
            return title;
        }
    }

}
