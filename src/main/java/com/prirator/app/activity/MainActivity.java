/*
 * Base activity that the app's screens extend. onCreate gathers per-device state into protected
 * fields: the secure Android ID, the shared API client, a private preferences file and the asset
 * manager. It then starts the flag, settings and world-map helpers and records a last-use
 * timestamp. Subclasses call setContentView, which installs any toolbar as the action bar, and
 * then createLeftMenu, which needs that action bar to build the navigation drawer and its toggle.
 * Options-menu clicks, configuration changes and the post-create sync are passed to that toggle,
 * while lifecycle callbacks keep isStarted, isResumed and isFirstStart current.
 */
package com.prirator.app.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.prirator.app.FlagCache;
import com.prirator.app.LeftMenuAdapter;
import com.prirator.app.SettingsStore;
import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.WorldMapCache;
import com.prirator.app.prirator.R;
import com.prirator.app.model.LocalQuestion;
import com.prirator.app.worldmap.WorldMap;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.concurrent.Callable;

public class MainActivity  extends AppCompatActivity {

    private static final String TAG = "main_activity";

    /**
     * Set true in onStart and false in onStop, so subclasses can tell whether the activity is
     * currently visible.
     */
    protected boolean isStarted;
    /**
     * True from onCreate until the first onRestart, that is, only until the activity has been
     * stopped once and brought back.
     */
    protected boolean isFirstStart;
    /**
     * True between onResume and onPause.
     */
    protected boolean isResumed;
    protected String deviceId;
    protected WhatUThinkApiClient apiClient;
    protected SharedPreferences sharedPrefs;
    protected AssetManager assetManager;
    /**
     * The options menu last passed to onCreateOptionsMenu; it stays null until the menu has been
     * created.
     */
    protected Menu menu;


    /**
     * Compares the JVM os.name property with "qnx"; the result picks which store URI the rating
     * prompt opens.
     */
    static boolean isOnBB10() {
        return "qnx".equals(System.getProperty("os.name"));
    }


    /**
     * Builds a fresh question with three answers on each call. The callables run later, when an
     * answer is picked, and the "Never" one writes to sharedPrefs, so onCreate must have run
     * before then.
     */
    public LocalQuestion getRateQuestion() {
        LocalQuestion rateQuestion = new LocalQuestion(
                LocalQuestion.ID_RATE,
                1451606400L,
                "Would you like to rate and review Dipute It?",
                "Yes!", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The store URI is chosen by isOnBB10, and the package name is appended for the
                // market scheme.
                Uri uri = Uri.parse(isOnBB10() ?
                        "appworld://content/59987262" :
                        "market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                return null;
            }
        }, "Never", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // commit writes synchronously, so the flag is stored before the callback returns.
                sharedPrefs.edit().putBoolean("rate_never", true)
                        .commit();
                return null;
            }
        }, "Later", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // "Later" stores nothing and leaves rate_never unset.
                return null;
            }
        }
        );
        return rateQuestion;
    }


    public String getAndroidDeviceId() {
        return deviceId;
    }

    public WhatUThinkApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Does nothing when no view has focus, because the soft keyboard is hidden through the focused
     * view's window token.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    public final void showToast(String text, int duration) {
        // Uses the application context, so the toast does not hold a reference to this activity.
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * The dialog has a single neutral OK button, which only dismisses it.
     */
    protected final void showAlertDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).show();
    }

    /**
     * Every screen's layout passes through here. A view with id toolbar becomes the support action
     * bar, and layouts without one leave the action bar as it was.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar((Toolbar)toolbar);
        }
    }

    /**
     * Builds the drawer with the drawer indicator shown.
     */
    protected void createLeftMenu() {
        createLeftMenu(false);
    }

    /**
     * Precondition: setContentView must already have loaded a layout with drawer_layout,
     * left_drawer and an action bar, since each lookup result is used without a null check. With
     * showBack true the indicator is hidden, and the home button instead closes an open drawer or
     * acts as back, as handled in the toggle's onOptionsItemSelected below.
     */
    protected void createLeftMenu(boolean showBack) {

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        mDrawerList.setAdapter(new LeftMenuAdapter(this, R.layout.drawer_list_item));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());



        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description */
                R.string.drawer_close/* "close drawer" description */
        ) {
            // Unchecking every row on close undoes the highlight that selectItem sets, so no entry
            // stays marked the next time the drawer opens.
            public void onDrawerClosed(View view) {
                // Clear the Activated (selected state) on all items when closing.
                for (int i = 0; i < mDrawerList.getAdapter().getCount(); i++) {
                    mDrawerList.setItemChecked(i, false);
                }
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            // The activity's onOptionsItemSelected asks this method first. When the indicator is
            // disabled, an item whose class is exactly ActionMenuItem is treated as the home
            // button: it closes the drawer if that is open, and otherwise runs onBackPressed.
            // Every other case, including home with the indicator shown, goes to the toggle's
            // normal handling.
            public boolean onOptionsItemSelected(MenuItem item) {
                boolean res = false;
                // With the drawer indicator hidden, the home button acts as back
                if(!mDrawerToggle.isDrawerIndicatorEnabled()  &&
                        (item.getClass() == ActionMenuItem.class)
                        ){
                    if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        mDrawerLayout.closeDrawers();
                    } else {
                        onBackPressed();
                    }
                    res = true;
                } else {
                    res = super.onOptionsItemSelected(item);
                }
                return res;
            }


        };

        // Registering the toggle as the listener lets it receive the open and close callbacks
        // above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Runs after the toggle exists. syncState draws the indicator now too, for screens that
        // build the menu after onPostCreate.
        if(showBack) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
        mDrawerToggle.syncState();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set on every creation of the instance, including re-creation after rotation.
        isFirstStart = true;

        // The secure ANDROID_ID is exposed through getAndroidDeviceId; MyQuestionsActivity passes
        // it to the API client with its requests.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        apiClient = WhatUThinkApiClient.getInstance();
        // All screens open the same private preferences file by this name, which holds the
        // rate_never and last_use keys written here.
        sharedPrefs = getSharedPreferences("com.prirator.app.whatuthink.prefs", MODE_PRIVATE);
        assetManager = getAssets();

        FlagCache.initFlagsCache(getCacheDir());
        SettingsStore.initialize(sharedPrefs);

        // TaskDescription and setTaskDescription exist from API 21, so older devices skip this
        // step. It pairs the decoded icon with the recent_orange color and no label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.dispute_512);
            ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(null,
                bm, getResources().getColor(R.color.recent_orange));
            setTaskDescription(td);
            bm.recycle();
        }

        // apply writes asynchronously, which is enough for a timestamp that is rewritten on every
        // creation.
        sharedPrefs.edit()
            .putLong("last_use", System.currentTimeMillis())
            .apply();

        WorldMap.initializeAsync(getAssets());
        WorldMapCache.initWorldMapCache();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when the activity returns from a stopped state, so from here on it
        // is no longer the first start.
        isFirstStart = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Forwards a tap on a drawer row to selectItem along with the row position.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /** Opens the activity for the chosen drawer entry */
    private void selectItem(int position) {
        // Positions 0 to 7 each open one screen. Any other position starts nothing but still
        // checks the row and closes the drawer.
        Intent intent = null;
        switch (position){
            case 0: //Play
                Log.i("menu", "menu play clicked");
                intent = new Intent(this, PlayActivity.class);
                break;
            case 1: //New question
                Log.i("menu", "menu new question clicked");
                intent = new Intent(this, NewQuestionActivity.class);
                break;
            case 2: //Top questions
                Log.i("menu", "menu topquestions clicked");
                intent = new Intent(this, TopQuestionsActivity.class);
                break;
            case 3: //Top users
                Log.i("menu", "menu topusers clicked");
                intent = new Intent(this, TopUsersActivity.class);
                break;
            case 4: //My questions
                Log.i("menu", "menu myquestions clicked");
                intent = new Intent(this, MyQuestionsActivity.class);
                break;
            case 5: //Profile
                Log.i("menu", "menu profile clicked");
                intent = new Intent(this, ProfileActivity.class);
                break;
            case 6: //Settings
                Log.i("menu", "menu settings clicked");
                intent = new Intent(this, SettingsActivity.class);
                break;
            case 7: //Help
                Log.i("menu", "menu help clicked");
                intent = new Intent(this, HelpActivity.class);
                break;
        }
        if(intent != null) {
            startActivity(intent);
        }

        // Highlight the selected item and close the drawer
        mDrawerList.setItemChecked(position, true);
        // Closing the drawer leads to onDrawerClosed, which unchecks every row again.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * The drawer, its toggle and its list are set by createLeftMenu and stay null on screens that
     * never call it.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // The null check covers screens that never built a drawer.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept so that subclasses can reach the inflated menu items later.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds and shows a material-style overlay pointing at the given view on every call; a touch
     * outside the overlay hides it.
     */
    protected ShowcaseView forceShowHelp(View v, String title, String text) {
        return new ShowcaseView.Builder(this)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(new ViewTarget(v))
                .setContentTitle(title)
                .setContentText(text)
                .hideOnTouchOutside()
                .build();
    }

    /**
     * Same overlay as forceShowHelp, but singleShot(key) makes the library skip the overlay once
     * it has been shown for that key.
     */
    protected ShowcaseView maybeShowHelp(View v, int key, String title, String text) {

        return new ShowcaseView.Builder(this)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(new ViewTarget(v))
                .singleShot(key)
                .setContentTitle(title)
                .setContentText(text)
            .hideOnTouchOutside()
                .build();
    }

    /**
     * Targets the view by its id and uses that same id as the single-shot key, so each view's help
     * is shown at most once.
     */
    protected ShowcaseView maybeShowHelp(int viewId, String title, String text) {

        return new ShowcaseView.Builder(this)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(new ViewTarget(viewId, this))
                .singleShot(viewId)
                .setContentTitle(title)
                .setContentText(text)
            .hideOnTouchOutside()
                .build();
    }
}
