/*
 * Shows the user's bookmarked quickbits in a vertical list and opens one in BookmarkedArticle when
 * it is tapped. onCreate sets up the toolbar and the recycler view, then starts
 * BookmarkQuickbitFetcher on the thread pool. The fetcher's doInBackground makes sure DbHandler is
 * started before reading the bookmarks, and its onPostExecute hands the list back on the main
 * thread to setupViewForBookmarkedQuickBit. That method either installs a BookmarkListAdapter or,
 * for a null or empty list, hides the list and shows the empty-state text.
 */
package com.evlazo.screens.quickbits.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.QuickbitsBookmarkTable;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.quickbits.adapter.BookmarkListAdapter;

import java.util.List;

public class BookmarkedQuickbitActivity extends AppCompatActivity {
    private Toolbar toolbar;
    RecyclerView rvBookmarkedArticles;
    TextView tvNotBitMarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarked_quickbit);
        rvBookmarkedArticles = (RecyclerView) findViewById(R.id.recycler_view);
        // The layout manager is set before any adapter arrives, so the list can lay out as soon as
        // the background load returns.
        rvBookmarkedArticles.setLayoutManager(new LinearLayoutManager(this));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvNotBitMarks = (TextView) findViewById(R.id.tv_no_bitmarks);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("BitMarked");

        // The navigation icon closes this screen directly instead of using parent-activity up
        // navigation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // THREAD_POOL_EXECUTOR runs the load in parallel instead of on AsyncTask's default serial
        // queue. No params are passed, so the Integer varargs of doInBackground stay empty.
        new BookmarkQuickbitFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The whole bookmark record travels as the "quickBit" extra. This compiles only because
     * QuickbitsBookmarkTable is Serializable or Parcelable.
     */
    public void itemClicked(QuickbitsBookmarkTable bookmarkQuickbit) {
        Intent intent = new Intent(this, BookmarkedArticle.class);
        intent.putExtra("quickBit", bookmarkQuickbit);
        startActivity(intent);
    }

    /**
     * This is the only place visibility changes. A non-empty list keeps whatever visibility the
     * layout gives the recycler view.
     */
    private void setupViewForBookmarkedQuickBit(List<QuickbitsBookmarkTable> bookmarkTables) {
        if (bookmarkTables != null && bookmarkTables.size() > 0) {
            BookmarkListAdapter bookmarkListAdapter = new BookmarkListAdapter(this, bookmarkTables);
            rvBookmarkedArticles.setAdapter(bookmarkListAdapter);
        } else {
            tvNotBitMarks.setVisibility(View.VISIBLE);
            rvBookmarkedArticles.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_class, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The analytics click is sent before the settings screen is launched.
            SegmentIOUtils.sendClickEvent(this, "classroom", "click-settings-video", null);
            Intent intent = new Intent(getApplicationContext(), SettingsActivityNew.class);
            // The activity is started from the application context, which is not an Activity, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
        // Every item, including the handled settings item and the home button, still goes on to
        // the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is an inner class, so its callbacks can reach the activity's views. onPostExecute runs
     * on the main thread, where touching views is allowed.
     */
    class BookmarkQuickbitFetcher extends AsyncTask<Integer, Integer, List<QuickbitsBookmarkTable>> {

        @Override
        protected List<QuickbitsBookmarkTable> doInBackground(Integer... params) {

            // The shared handler is started with the application context when it is not running
            // yet, so this screen can read bookmarks even if no earlier screen opened the
            // database.
            if (!DbHandler.isStarted()) {
                DbHandler.start(getApplicationContext());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            return dbHandler.getBookmarkedQuickBits();
        }

        @Override
        protected void onPostExecute(List<QuickbitsBookmarkTable> bookmarkTables) {
            super.onPostExecute(bookmarkTables);
            setupViewForBookmarkedQuickBit(bookmarkTables);
        }
    }
}
