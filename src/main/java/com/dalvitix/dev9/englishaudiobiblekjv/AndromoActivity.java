package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen. The subclass sets its layout in setContentLayout(); the base puts that
 * content under a Toolbar (the support action bar) inside a navigation drawer that lists the
 * screens of getActivityClasses() by their titles.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private final List<Class<?>> navigationTargets = new ArrayList<Class<?>>();

    /** Sets the screen's content with setContentView. */
    protected abstract void setContentLayout();

    protected abstract String getActivityTitle();

    /** Simple class names of the navigation entries (R.array.activity_000_classes). */
    public abstract String[] getActivityClasses();

    /** Kind of screen ("Audio", "Radio", "Website", "HTML Archive"), the analytics category. */
    protected abstract String getActivityType();

    protected abstract boolean isHelperEnabled();

    /**
     * Colours of the screen: background of the controls and tint of the toolbar. Color.WHITE for
     * either keeps the screen's default.
     */
    protected void applyColors(int backgroundColor, int toolbarColor) {
    }

    /** Loads the ad slot again; subclasses call super, then fill R.id.contentAdLayout. */
    public void refreshAds() {
    }

    /** Tail of onCreateOptionsMenu: the menu is shown when this returns true. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();

        Toolbar toolbar = (Toolbar) findViewById(R.id.andromo_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.andromo_drawer_open, R.string.andromo_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            setupNavigation();
        }
        setTitle(getActivityTitle());
        Analytics.trackEvent(getActivityType(), "View", getActivityTitle());
    }

    /** Puts the given layout into the content area of the base layout (toolbar and drawer). */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.andromo_base);
        drawerLayout = (DrawerLayout) findViewById(R.id.andromo_drawer_layout);
        ViewGroup content = (ViewGroup) findViewById(R.id.andromo_content);
        getLayoutInflater().inflate(layoutResID, content, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // Runs after the subclass's onCreate, when its views (e.g. the inflated controls) exist.
        applyColors(Color.WHITE, Color.WHITE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /** Fills the drawer with the entries of getActivityClasses() that are part of the app. */
    private void setupNavigation() {
        String packageName = AndromoActivity.class.getPackage().getName();
        List<String> titles = new ArrayList<String>();
        navigationTargets.clear();
        for (String name : getActivityClasses()) {
            Class<?> target;
            try {
                target = Class.forName(packageName + "." + name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            int titleId = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
            navigationTargets.add(target);
            titles.add(titleId != 0 ? getString(titleId) : name);
        }
        ListView list = (ListView) findViewById(R.id.andromo_drawer_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                openNavigationTarget(navigationTargets.get(position));
            }
        });
    }

    private void openNavigationTarget(Class<?> target) {
        if (target == getClass()) {
            return;
        }
        if (Activity.class.isAssignableFrom(target)) {
            startActivity(new Intent(this, target));
        } else if (target == Email12000.class) {
            new Email12000().runIntent(this);
        }
    }

    /**
     * Helper each screen keeps in a static field; asked with the screen's mode string, where
     * "none" means the optional feature is off.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        public boolean isEnabled(Activity activity, String mode) {
            return mode != null && !"none".equals(mode);
        }
    }
}
