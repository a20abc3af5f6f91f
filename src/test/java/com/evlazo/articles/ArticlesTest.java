/*
 * Drives the article screens against the in-process API server: a free-resources page opened from
 * the drawer, and article and category screens reached through the Intent a push notification
 * carries. push() runs GcmIntentService on a message and returns the Intent its notification would
 * start. open() builds a screen from such an Intent after asserting the Intent targets it. Loads
 * finish asynchronously, so the tests poll with waitFor. RecyclerViews are measured and laid out
 * by hand at 1080x1920 so their rows have view holders. The titles and counts asserted come from
 * the server's data for categories 1 and 2 and articles 1, 2 and 999.
 */
package com.evlazo.articles;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.screens.resources.activity.ArticleWebActivity;
import com.evlazo.screens.resources.activity.ArticlesActivity;
import com.evlazo.screens.resources.activity.ArticlesDetailedActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.services.GcmIntentService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Free resources from the drawer, and articles as a push message opens them: an article, its
 * categories, a category's list, likes, bookmarks and sharing.
 */
public class ArticlesTest extends AppTest {

    @Test
    public void freeResourcesShowTheExamsPage() throws Exception {
        // An account from newAccount(true) signs in to GlobalActivity, whose drawer is used here.
        Intent main = signIn(newAccount(true)[0]);
        final GlobalActivity global = Robolectric.buildActivity(GlobalActivity.class, main).setup().get();
        final RecyclerView drawer = (RecyclerView) global.findViewById(R.id.drawer_list);
        // The drawer's adapter is set only after its items load, so the test polls before tapping.
        waitFor("the drawer", () -> drawer.getAdapter() != null);
        // tap sends a down/up touch pair at the row's centre rather than calling performClick on
        // the row.
        tap(drawer, "Resources");
        // A one-element array lets the lambda pass the Intent out, since locals a lambda captures
        // must be effectively final.
        final Intent[] next = new Intent[1];
        waitFor("the resources screen", () -> {
            next[0] = nextStarted(global);
            // Polls until the latest started Intent targets ArticleWebActivity.
            return next[0] != null && ArticleWebActivity.class.getName().equals(next[0].getComponent().getClassName());
        });
        ArticleWebActivity resources = Robolectric.buildActivity(ArticleWebActivity.class, next[0]).setup().get();
        assertEquals("Resources  CA - CPT", resources.getSupportActionBar().getTitle().toString());
        WebView page = (WebView) resources.findViewById(R.id.wv_resources);
        assertEquals("http://learnhub.example/ca/free-resources", shadowOf(page).getLastLoadedUrl());

        // The loading dialog stays until the page has loaded.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand to
        // end the load. The dialog must then close.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertFalse(loading.isShowing());
    }

    @Test
    public void anArticleFromAPushLeadsToItsCategoriesAndIsShared() throws Exception {
        signIn(newAccount(true)[0]);
        // An article push with data 1 opens article 1 directly.
        ArticlesDetailedActivity article = open(ArticlesDetailedActivity.class, push("article", "1"));
        Document page = waitForPage(article);
        // The count read back here is one above the count the page shows. For example, 8 from the
        // server means the page must read "2 days ago| 7 Views".
        int views = api("GET", "api/v1/articles/1", token(), null).path("articleStat").path("viewCount").asInt() - 1;
        assertEquals("New revision of AS 2", page.getElementById("title").text());
        assertEquals("What changes for inventories", page.getElementById("subtitle").text());
        assertEquals("2 days ago| " + views + " Views", page.getElementById("article-stat").text());
        assertEquals(2, page.getElementById("content").select("p").size());
        final ImageView featured = (ImageView) article.findViewById(R.id.image_view);
        // The featured image arrives after the page text, so the test polls for a drawable.
        waitFor("the featured image", () -> featured.getDrawable() != null);

        // Calls the menu handler directly with a fake item carrying the category id. No real menu
        // is involved.
        article.onOptionsItemSelected(new RoboMenuItem(R.id.category));
        final AppCompatActivity host = article;
        // The categories dialog fragment is added under the tag "TAG" once its data arrives.
        waitFor("the categories", () -> host.getSupportFragmentManager().findFragmentByTag("TAG") != null);
        Dialog dialog = ((DialogFragment) article.getSupportFragmentManager().findFragmentByTag("TAG")).getDialog();
        RecyclerView categories = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // Without a layout pass the RecyclerView binds no rows, and row() would find no holders.
        layout(categories);
        // "All" and the exam's one category.
        assertEquals(2, categories.getAdapter().getItemCount());
        assertEquals("All", text(row(categories, 0), R.id.category_name));
        // "All" counts 3 here, the same as this exam's single category.
        assertEquals("3", text(row(categories, 0), R.id.category_count));
        assertEquals("Accounting Updates", text(row(categories, 1), R.id.category_name));
        row(categories, 1).performClick();
        // Choosing a category closes the dialog before the list screen starts.
        assertFalse(dialog.isShowing());

        ArticlesActivity list = open(ArticlesActivity.class, nextStarted(article));
        assertEquals("Accounting Updates", list.getSupportActionBar().getTitle().toString());
        // The subtitle is built from the category's article count: 3 gives "3 Articles".
        assertEquals("3 Articles", list.getSupportActionBar().getSubtitle().toString());
        RecyclerView rows = waitForList(list);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("New revision of AS 2", text(row(rows, 0), R.id.article_title));
        assertEquals("How to plan the last month", text(row(rows, 2), R.id.article_title));
        final ImageView thumbnail = (ImageView) row(rows, 2).findViewById(R.id.article_image);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // Only a BitmapDrawable ends the wait. Any other drawable set on the view does not count.
        waitFor("the thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);

        row(rows, 2).performClick();
        ArticlesDetailedActivity second = open(ArticlesDetailedActivity.class, nextStarted(list));
        assertEquals("How to plan the last month", waitForPage(second).getElementById("title").text());
        second.onOptionsItemSelected(new RoboMenuItem(R.id.share_icon));
        Intent chooser = nextStarted(second);
        // Sharing wraps an ACTION_SEND Intent in a chooser, and the send Intent rides in the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the server's base URL plus "articles/" and the article's slug.
        assertEquals(server.baseUrl() + "articles/how-to-plan-the-last-month", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void likesAndBookmarksReachTheServerAndTheListShowsTheNewCount() throws Exception {
        signIn(newAccount(true)[0]);
        // An articles push with data 1 opens category 1's list, with no category name given.
        ArticlesActivity list = open(ArticlesActivity.class, push("articles", "1"));
        RecyclerView rows = waitForList(list);
        // A push names only the category's id: its name and count come with the load.
        assertEquals("Accounting Updates", list.getSupportActionBar().getTitle().toString());
        assertEquals("3 Articles", list.getSupportActionBar().getSubtitle().toString());
        assertEquals("Five mistakes in journal entries", text(row(rows, 1), R.id.article_title));
        // The row's like count before liking, kept so the reloaded list can be checked against one
        // more.
        int likes = Integer.parseInt(text(row(rows, 1), R.id.article_likes));

        row(rows, 1).performClick();
        // The Intent is kept so the article's result can be routed back to the list later.
        Intent opened = nextStarted(list);
        final ArticlesDetailedActivity article = open(ArticlesDetailedActivity.class, opened);
        waitForPage(article);
        // Icons are compared by the resource id they were created from.
        assertEquals(R.mipmap.ic_favorite_border_white_24dp, icon(article, R.id.favourite_icon));
        assertEquals("Bookmark this article", menu(article).findItem(R.id.bookmark).getTitle().toString());

        article.onOptionsItemSelected(new RoboMenuItem(R.id.favourite_icon));
        // Liking goes to the server first, so the icon changes only after the reply.
        waitFor("the like", () -> icon(article, R.id.favourite_icon) == R.mipmap.ic_favorite_white_24dp);
        article.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark));
        waitFor("the bookmark", () -> "Unbookmark this article".equals(menu(article).findItem(R.id.bookmark).getTitle().toString()));
        // The toast is read after the bookmark wait, when the latest toast is the bookmark's.
        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast());

        // Back on the list, which loads again and shows the server's count.
        article.onBackPressed();
        // Robolectric does not deliver an activity result by itself, so the article's result code
        // and Intent are handed to the list as its return.
        shadowOf(list).receiveResult(opened, shadowOf(article).getResultCode(), shadowOf(article).getResultIntent());
        final RecyclerView reloaded = rows;
        // These are effectively final copies for the lambda. liked is the old count plus one, e.g.
        // 4 becomes 5.
        final int liked = likes + 1;
        waitFor("the new count", () -> {
            // The list reloads asynchronously, so each poll lays it out again to bind the fresh
            // rows before reading them.
            layout(reloaded);
            return String.valueOf(liked).equals(text(row(reloaded, 1), R.id.article_likes));
        });

        // Opened again, the article comes liked and bookmarked, and both are taken back.
        row(rows, 1).performClick();
        final ArticlesDetailedActivity again = open(ArticlesDetailedActivity.class, nextStarted(list));
        waitForPage(again);
        assertEquals(R.mipmap.ic_favorite_white_24dp, icon(again, R.id.favourite_icon));
        assertEquals("Unbookmark this article", menu(again).findItem(R.id.bookmark).getTitle().toString());
        again.onOptionsItemSelected(new RoboMenuItem(R.id.favourite_icon));
        waitFor("the unlike", () -> icon(again, R.id.favourite_icon) == R.mipmap.ic_favorite_border_white_24dp);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark));
        waitFor("the unbookmark", () -> "Bookmark this article".equals(menu(again).findItem(R.id.bookmark).getTitle().toString()));
        assertEquals("Unbookmarked", ShadowToast.getTextOfLatestToast());
        // Unliking on the server brings the like count back to the value read before the like.
        assertEquals(likes, api("GET", "api/v1/articles/2", token(), null).path("articleStat").path("likeCount").asInt());
    }

    @Test
    public void theAllCategoryLeadsToTheFreeResources() throws Exception {
        signIn(newAccount(true)[0]);
        final ArticlesActivity list = open(ArticlesActivity.class, push("articles", "1"));
        waitForList(list);
        // The list screen's category menu item has the id Menu.FIRST.
        list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        waitFor("the categories", () -> list.getSupportFragmentManager().findFragmentByTag("TAG") != null);
        RecyclerView categories = (RecyclerView) ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("TAG"))
                .getDialog().findViewById(R.id.recycler_view);
        layout(categories);
        // The list's own category is marked.
        assertEquals(list.getColor(R.color.green), ((TextView) row(categories, 1).findViewById(R.id.category_name)).getCurrentTextColor());
        assertEquals(list.getColor(R.color.colorPrimary), ((TextView) row(categories, 0).findViewById(R.id.category_name)).getCurrentTextColor());

        row(categories, 0).performClick();
        Intent all = nextStarted(list);
        // Choosing "All" sends the user to GlobalActivity with showFragment set to "Resources"
        // rather than to another list.
        assertEquals("Resources", all.getStringExtra("showFragment"));
        final GlobalActivity global = open(GlobalActivity.class, all);
        // GlobalActivity then starts ArticleWebActivity itself, as the drawer's Resources item
        // does.
        waitFor("the resources screen", () -> {
            Intent next = nextStarted(global);
            return next != null && ArticleWebActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void pushesForWhatTheExamLacksShowNothingOrTheError() throws Exception {
        signIn(newAccount(true)[0]);
        // A category of other exams only.
        final ArticlesActivity list = open(ArticlesActivity.class, push("articles", "2"));
        // The progress bar goes to GONE once the category's load has finished.
        waitFor("the categories", () -> list.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_no_articles).getVisibility());
        // With nothing to show, the empty-list text replaces the list, which turns INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.recycler_view).getVisibility());

        // An article that is no more.
        ArticlesDetailedActivity article = open(ArticlesDetailedActivity.class, push("article", "999"));
        // An article the server cannot return ends in an "Error Occurred" toast.
        waitFor("the error", () -> "Error Occurred".equals(ShadowToast.getTextOfLatestToast()));
        // No page is handed to the WebView after that error.
        assertEquals(null, shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());
    }

    // ------------------------------------------------------------------ helpers

    /** The signed-in user's token, to ask the server as the user. */
    private static String token() {
        // Reads the token of the user stored in the local DbHandler.
        return DbHandler.getDbHandler().getUserData().getAccessToken();
    }

    /** What tapping the notification of a push message (activity_name, activity_data) opens. */
    private static Intent push(String activityName, String activityData) {
        // Builds the message the receive action would deliver, with the extras GcmIntentService
        // reads to choose the screen.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("activity_name", activityName);
        message.putExtra("activity_data", activityData);
        message.putExtra("header", "New on the blog");
        message.putExtra("msg", "Read it now");
        // handleIntent runs the service's work synchronously, so the notification is posted before
        // the next lines read it.
        Robolectric.buildIntentService(GcmIntentService.class, message).create().handleIntent();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        // The notification's content PendingIntent keeps the Intent a tap would start, and
        // Robolectric's shadow exposes it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The test fails at once if the Intent targets another screen, before any activity is
        // built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The page the article screen hands to its WebView, once the article has arrived. */
    private static Document waitForPage(ArticlesDetailedActivity article) throws Exception {
        final WebView webView = (WebView) article.findViewById(R.id.webview);
        // The screen hands the article to its WebView through loadDataWithBaseURL, and the poll
        // waits for that call.
        waitFor("the article", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // Jsoup parses the HTML so the tests can find the title, subtitle, stats and content by
        // element id.
        return Jsoup.parse(shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    private static RecyclerView waitForList(ArticlesActivity list) throws Exception {
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        waitFor("the articles", () -> rows.getAdapter() != null);
        // This is laid out once the adapter exists, so the first rows have holders when the caller
        // reads them.
        layout(rows);
        return rows;
    }

    private static Menu menu(ArticlesDetailedActivity article) throws Exception {
        // Reads the activity's declared field named menu by reflection, since the test needs the
        // live Menu the screen changes.
        Field field = ArticlesDetailedActivity.class.getDeclaredField("menu");
        field.setAccessible(true);
        return (Menu) field.get(article);
    }

    private static int icon(ArticlesDetailedActivity article, int item) throws Exception {
        // getCreatedFromResId returns the drawable's source resource id, so a like shows up as a
        // change of id.
        return shadowOf(menu(article).findItem(item).getIcon()).getCreatedFromResId();
    }

    private static void layout(View view) {
        // A fixed 1080x1920 phone-sized pass. Only rows that fit in that height get holders.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder means that row was not laid out, for example past the bottom of the 1920
        // pixels.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger's tap on the list's row that shows the label. */
    private static void tap(RecyclerView list, String label) {
        layout(list);
        // Only rows now laid out as children are searched. A label further down is never found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, label)) {
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                // The down and up events share a start time, with the up 50 ms later. For a row at
                // left 0, width 1080, top 200 and height 100, both land at x 540, y 250.
                long time = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // The test fails if no laid-out row shows the label.
        throw new AssertionError("no row shows " + label);
    }

    /**
     * A depth-first search: a TextView matches on exactly equal text, and a ViewGroup matches if
     * any descendant does. Any other view never matches.
     */
    private static boolean shows(View view, String label) {
        if (view instanceof TextView) {
            return label.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
