/*
 * Shows one article inside a WebView by filling a bundled HTML template with data fetched from the
 * server. The toolbar menu lets the user like, bookmark, share or report the article, or pick a
 * category. onCreate reads the intent extras, loads the template into a Jsoup document and clears
 * its placeholders. The article request starts only once the options menu exists, because its
 * response sets the like icon and bookmark title on that menu. The like and bookmark flags are
 * shared between the response handler and the menu handlers, and like changes go back to the
 * caller in resultIntent; Otto events arrive only between onResume and onPause.
 */
package com.evlazo.screens.resources.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.interfeces.SuccessResultListener;
import com.evlazo.models.Image;
import com.evlazo.models.resources.Article;
import com.evlazo.models.resources.ArticleCategory;
import com.evlazo.models.resources.ArticleCategoryWrapper;
import com.evlazo.models.resources.ArticleStat;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ImageResponseListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.resources.dialog.CategorySelectorDialog;
import com.evlazo.screens.resources.dialog.ReportErrorDialog;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.DateTimeUtil;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Implements SuccessResultListener so the article response can call onSuccessResultObtained to
 * bring the menu in line with the server's like and bookmark state.
 */
public class ArticlesDetailedActivity extends AppCompatActivity implements SuccessResultListener {
    private static final String TAG = ArticlesDetailedActivity.class.getSimpleName();

    /**
     * These elements point into htmlDocument. They are looked up once in loadingWebview and edited
     * in place on every response, so each later htmlDocument.html() call includes their current
     * contents.
     */
    private Element titleElement;
    private Element subTitleElement;
    private Element articleStatElement;
    private Element articleContentElement;
    private Element featuredImageElement;

    private ViewPager viewPagerView;
    private WebView webView;
    private Document htmlDocument;
    private String htmlString;
    private CoordinatorLayout parentView;
    private Toolbar toolbar;
    private ImageView imageView;
    private Activity activity;
    /**
     * wasLiked keeps the server's like state from the last article load, while isLiked follows the
     * current state; likeUnlikeArticle compares the two to choose the art_like extra.
     */
    private boolean wasLiked;
    private boolean isLiked;
    /**
     * Built in onCreate with the exam id under "value" and the category name under "label", then
     * passed with every analytics event this screen sends.
     */
    Properties properties;

    /**
     * Falls back to 0 when the intent has no article_category_id extra; getAllCategory passes it
     * to the category dialog's wrapper.
     */
    private long categoryId;
    private String categoryName;

    /**
     * Records where a touch went down and where it came up, and reports a swipe in a direction
     * only when the move exceeds MIN_DISTANCE pixels. The horizontal axis is checked before the
     * vertical one, and the four callbacks only write a log line.
     */
    public class ActivitySwipeDetector implements View.OnTouchListener {
        private Activity activity;
        static final int MIN_DISTANCE = 100;
        private float downX, downY, upX, upY;

        public ActivitySwipeDetector(Activity activity){
            this.activity = activity;
        }

        public final void onRightToLeftSwipe(){
            Log.i("robin", "RightToLeftSwipe!");
        }

        public void onLeftToRightSwipe(){
            Log.i("robin", "LeftToRightSwipe!");
        }

        public void onTopToBottomSwipe(){
            Log.i("robin", "onTopToBottomSwipe!");
        }

        public void onBottomToTopSwipe(){
            Log.i("robin", "onBottomToTopSwipe!");
        }

        /**
         * Returns true on ACTION_DOWN so the view keeps delivering the gesture through to
         * ACTION_UP. For example, down at x=300 and up at x=150 gives deltaX=150, which is over
         * 100 and positive, so onRightToLeftSwipe runs. Down at x=100 and up at x=260 gives -160,
         * which runs onLeftToRightSwipe.
         */
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    upY = event.getY();

                    // Computed as down minus up, so a positive value means the finger moved left
                    // (for X) or up (for Y).
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // swipe horizontal?
                    if(Math.abs(deltaX) > MIN_DISTANCE){
                        // left or right
                        if(deltaX < 0) { this.onLeftToRightSwipe(); return true; }
                        if(deltaX > 0) { this.onRightToLeftSwipe(); return true; }
                    } else {
                        Log.i("robin", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    }

                    // swipe vertical?
                    if(Math.abs(deltaY) > MIN_DISTANCE){
                        // top or down
                        if(deltaY < 0) { this.onTopToBottomSwipe(); return true; }
                        if(deltaY > 0) { this.onBottomToTopSwipe(); return true; }
                    }
                    else {
                        Log.i("robin", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE); return false;// We don't consume the event
                    }

                    return false;
                }
            }
            // Any action other than down or up, such as move or cancel, is not consumed.
            return false;
        }

    }

    /**
     * The page number the caller sent in pg_num, defaulting to 1; it is echoed back under the same
     * key in resultIntent.
     */
    private int articlePage = 1;
    private String examId;


    private boolean isOptionsMenuClicked = false;
    private boolean intentFromCategoryPage = false;
    /**
     * A single result payload. Every setResult(1, ...) call passes this same object, so an extra
     * added later, such as art_like, replaces its earlier value.
     */
    Intent resultIntent = new Intent();
    /**
     * Result code used when toolbar navigation leaves for GlobalActivity instead of going back.
     * Plain exits report result code 1.
     */
    public static final int DETAIL_ACTIVITY_CHANGES = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles_detailed);

        // get exam Id for this user
        SharedPreferences preferences = getSharedPreferences("selectedExamData", 0);
        // Empty string when no exam has been stored. The value is used only for analytics;
        // getAllCategory reads the exam id from DbHandler instead.
        examId = preferences.getString("selectedExamId", "");
        properties = new Properties();
        properties.put("value", examId);
        //getting value for our boolean variables
        isLiked = false;
        isBookmarked = false;
        // getting url to be used for api call
        articleUri = getIntent().getStringExtra("article_url");
        articleId = getIntent().getStringExtra("article_id");
        // Missing extras fall back to defaults: page 1, category 0, and null for the url, id and
        // category name strings.
        articlePage = getIntent().getIntExtra("pg_num", 1);
        categoryId = getIntent().getLongExtra("article_category_id", 0);
        categoryName = getIntent().getStringExtra("article_category_name");
        properties.put("label", categoryName);
        SegmentIOUtils.sendScreenEvent(this, "article", "view-article", properties);
            /* result intent to send for refresh*/
        resultIntent.putExtra("shouldRefresh", true);
        resultIntent.putExtra("pg_num", articlePage);
        // The result is set right away, so even a plain back press returns shouldRefresh=true and
        // the page number to the caller.
        setResult(1, resultIntent);

        //getting intent if it was from article category page or article fragment
        intentFromCategoryPage = getIntent().getBooleanExtra("article_from_category_page", false);
        // get estimated time that render this activity
        startTime = System.currentTimeMillis();
        // loadViews must run first, because loadingWebview uses webView and the listener below
        // uses toolbar, and both are assigned in loadViews.
        loadViews();
        loadingWebview();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the screen was opened from the category page, this behaves like a back
                // press. Otherwise the GlobalActivity intent, naming the resources fragment and
                // the page, is handed back as result data with code 2 rather than started here.
                if (intentFromCategoryPage) {
                    onBackPressed();
                } else {
                    Intent intent = new Intent(ArticlesDetailedActivity.this, GlobalActivity.class);
                    intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.RESOURCES));
                    // Read from resultIntent, where onCreate stored articlePage; the fallback 0
                    // applies only if that extra is absent.
                    intent.putExtra("pg_num", resultIntent.getIntExtra("pg_num", 0));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setResult(DETAIL_ACTIVITY_CHANGES, intent);
                    finish();
                }
            }
        });
        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);
    }


    /**
     * Binds the toolbar as the action bar with an up arrow and no title. It then sets up the
     * WebView: a wide viewport with overview mode fits the page to the screen width, single-column
     * layout reflows the text, and zoom controls are enabled.
     */
    public void loadViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        webView = (WebView) findViewById(R.id.webview);
        imageView = (ImageView) findViewById(R.id.image_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setBuiltInZoomControls(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        parentView = (CoordinatorLayout) findViewById(R.id.parent_view);

    }

    /**
     * Reads article.html from assets, parses it and finds the five placeholder elements by id. The
     * template must contain elements with ids title, subtitle, article-stat and content. If one is
     * missing, or the asset could not be read and the string is empty, getElementById returns null
     * and the empty() calls below throw.
     */
    public void loadingWebview() {
        WebAppInterface jsInterface = new WebAppInterface(this);
        jsInterface.setInterfaceActivity(this);
        webView.getSettings().setUseWideViewPort(true);

        htmlString = parseHtmlFile(getAssets());
        htmlDocument = Jsoup.parse(htmlString);

        titleElement = htmlDocument.getElementById("title");
        subTitleElement = htmlDocument.getElementById("subtitle");
        articleStatElement = htmlDocument.getElementById("article-stat");
        articleContentElement = htmlDocument.getElementById("content");
        featuredImageElement = htmlDocument.getElementById("featured-image");

        // Removes whatever the template holds in the four text elements before anything is
        // rendered. featured-image is left alone because only its src attribute is ever changed.
        titleElement.empty();
        subTitleElement.empty();
        articleStatElement.empty();
        articleContentElement.empty();
    }

    public void getArticleApi() {

        // MessageFormat puts the article id into the URL pattern's placeholder. If the article_id
        // extra was absent, String.valueOf turns the null into the text "null".
        String url = MessageFormat.format(UrlConstants.GET_ARTICLE, String.valueOf(articleId));

        SimpleHttpAgent<Article> articleDetailsHttpAgent = new SimpleHttpAgent<Article>(this, url, new ResponseListener<Article>() {
            @Override
            public void response(Article article) {

                if (article != null) {
                    // time elapsed from activity start until the article arrived
                    estimatedTime = System.currentTimeMillis() - startTime;
                    Log.d(TAG, "estimated time:  alex :" + estimatedTime);
                    isBookmarked = article.getBookmarked();
                    isLiked = article.getLiked();
                    wasLiked = article.getLiked();
                    // Updates the like icon and bookmark title from the flags set just above, so
                    // it must follow those assignments.
                    onSuccessResultObtained();
                    shareUrl = article.getBaseUri() + article.getUri();
                    // Cleared again so that a refresh replaces the previous article's text instead
                    // of adding to it.
                    titleElement.empty();
                    subTitleElement.empty();
                    articleStatElement.empty();
                    articleContentElement.empty();
                    titleElement.appendText(article.getTitle());
                    subTitleElement.appendText(article.getSubtitle());
                    // A published date of 0 shows only the view count, for example "1234  Views".
                    // Any other value shows the formatted date, then "| ", then the count.
                    if (article.getPublishedDate() == 0) // If API doesn't gives any published date we will only show views
                    {
                        articleStatElement.appendText(article.getArticleStat().getViewCount() + "  Views");
                    } else {
                        articleStatElement.appendText(DateTimeUtil.getPublicationDateFromEpochSeconds(article.getPublishedDate()) + "| " + article.getArticleStat().getViewCount() + "  Views");
                    }
                    // Jsoup's append parses the string as HTML, so the article's markup is kept,
                    // whereas appendText above escapes its input.
                    articleContentElement.append(article.getContent());
                    // The hero image goes into the native ImageView through its own request,
                    // separately from the page in the WebView.
                    setArticleImage(imageView, article.getImages());
                    // The whole edited template is serialized and loaded with an empty base URL,
                    // as UTF-8 HTML.
                    webView.loadDataWithBaseURL("", htmlDocument.html(), "text/html", "UTF-8", null);
                }  else{
                    Toast.makeText(ArticlesDetailedActivity.this, "Article could not be fetched", Toast.LENGTH_LONG).show();
                }

            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                Toast.makeText(ArticlesDetailedActivity.this, "Error Occurred", Toast.LENGTH_LONG).show();
            }
        }, Article.class);
        articleDetailsHttpAgent.get();
    }

    /**
     * Takes the URL of the first image whose type matches "hero", ignoring case. If there is no
     * such image the URL stays empty and is still requested. A null list or a null type throws
     * NullPointerException, which is caught so the rest of the article still shows.
     */
    private void setArticleImage(final ImageView articleImage, List<Image> images) {
        try {

            String imageUrl = "";
            for (Image image : images) {
                if (image.getType().equalsIgnoreCase("hero")) {
                    imageUrl = image.getUrl();
                    break;
                }
            }


            SimpleHttpAgent<Bitmap> imageHttpAgent = new SimpleHttpAgent<Bitmap>(ArticlesDetailedActivity.this, imageUrl, new ImageResponseListener() {
                @Override
                public void onResponse(Bitmap image) {
                    imageView.setImageBitmap(image);
                }
            }, new ContextErrorListener() {
                @Override
                public void handleError(int errorCode, String error) {
                    Log.e("TAG", error);
                }
            });
            imageHttpAgent.getImage();
        } catch (NullPointerException e) {
        }

    }

    /**
     * Copies the asset into a string as UTF-8. Any IOException leaves the empty string as the
     * result. closeQuietly also accepts the null stream left behind when open itself failed.
     */
    public static String parseHtmlFile(AssetManager assetManager) {
        String htmlString = "";
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open("article.html");
            StringWriter writer = new StringWriter();
            IOUtils.copy(inputStream, writer, "UTF-8");
            htmlString = writer.toString();
        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return htmlString;
    }

    private String articleUri;
    private String articleId;
    private String shareUrl;

    /**
     * Each instance of this activity keeps its own value. onCreate resets it to false,
     * and the article response sets it from the server.
     */
    private boolean isBookmarked;
    private Menu menu;
    long startTime;
    long estimatedTime;

    @Override
    protected void onResume() {
        super.onResume();
        // The bus delivers events to this screen only while it is in the foreground. Registration
        // here stays paired with the unregister in onPause.
        MainApplication.BUS.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.BUS.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before the request starts, because the response handler reads it
        // through setLikeUnlikeIcon and setBookmarkUnbookmarkText. The article is fetched again
        // each time the menu is created.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_articles_detailed, menu);
        getArticleApi();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch breaks out to the super call, so the result always comes from the
        // superclass.
        switch (item.getItemId()) {
            case R.id.report:
                reportArticle();
                break;
            case R.id.category:
                // Set before the request; the category response opens the dialog only while this
                // flag is true.
                isOptionsMenuClicked = true;
                getAllCategory();
                break;
            case R.id.bookmark: {
                MenuItem bookmarkMenuItem = menu.findItem(R.id.bookmark);
                bookmarkUnBookmarkArticle(bookmarkMenuItem);
                break;
            }
            case R.id.share_icon:
                shareArticle();
                break;
            case R.id.favourite_icon: {
                MenuItem likeIcon = menu.findItem(R.id.favourite_icon);
                likeUnlikeArticle(likeIcon);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    private void reportArticle() {
        Bundle bundle = new Bundle();
        ReportErrorDialog.checkAndShow(getSupportFragmentManager(), bundle);
    }


    /**
     * The bookmark item's title offers the opposite of the current state.
     */
    private void setBookmarkUnbookmarkText() {
        if (!isBookmarked) {
            menu.findItem(R.id.bookmark).setTitle("Bookmark this article");
        } else if (isBookmarked) {
            menu.findItem(R.id.bookmark).setTitle("Unbookmark this article");
        }
    }

    /**
     * Chooses the request from isBookmarked. The flag itself changes only in that request's
     * success callback.
     */
    private void bookmarkUnBookmarkArticle(final MenuItem menuItem) {
        if (!isBookmarked) {
            postBookmarkArticle(menuItem);
        } else if (isBookmarked) {
            postUnBookmarkArticle(menuItem);
        }
    }

    /**
     * Opens a chooser around an email intent (message/rfc822) and adds one labeled intent for each
     * app that handles a text/plain send. A package whose name contains "android.email" becomes
     * the target of the email intent and is not added to the list. A package containing
     * "android.gm" gets an rfc822 intent, and any other package a plain-text one. The shared text
     * is shareUrl, which is set only once the article has loaded.
     */
    private void shareArticle() {
        String shareText = shareUrl;
        Resources res = this.getResources();
        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_TEXT, shareUrl);
        email.setType("message/rfc822");
        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent openInChooser = Intent.createChooser(email, res.getString(R.string.article_share_send));
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            Intent intent = new Intent();
            if (packageName.contains("android.email")) {
                email.setPackage(packageName);
                continue;
            } else if (packageName.contains("android.gm")) {
                intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                intent.setType("message/rfc822");
                intent.setAction(Intent.ACTION_SEND);
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent.setType("text/plain");
                intent.setAction(Intent.ACTION_SEND);
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));

            }
            // Wrapping the intent in LabeledIntent keeps the app's own label and icon in the
            // chooser.
            intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
        }
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
    }

    /**
     * Sends a like or unlike request according to isLiked. The comparison below uses isLiked as it
     * stands when that line runs, and only the request callbacks change it. For example, with
     * isLiked still holding the state from before the tap: wasLiked=false and isLiked=false gives
     * art_like=1; wasLiked=true and isLiked=true gives -1; wasLiked=false and isLiked=true gives
     * 0, a net return to the loaded state.
     */
    private void likeUnlikeArticle(final MenuItem menuItem) {
        if (!isLiked) {
            postLikeArticle(menuItem);
        } else if (isLiked) {
            postUnLikeArticle(menuItem);
        }
        if (wasLiked == isLiked) {
            if (!isLiked)
                resultIntent.putExtra("art_like", 1);
            else
                resultIntent.putExtra("art_like", -1);
        } else {
            resultIntent.putExtra("art_like", 0);
        }
        // Re-sets the result so the caller receives the updated art_like with code 1.
        setResult(1, resultIntent);

    }

    /**
     * Shows a filled heart when liked and an outline heart otherwise.
     */
    private void setLikeUnlikeIcon() {
        MenuItem menuItem = menu.findItem(R.id.favourite_icon);
        if (!isLiked) {
            menuItem.setIcon(R.mipmap.ic_favorite_border_white_24dp);
        } else if (isLiked) {
            menuItem.setIcon(R.mipmap.ic_favorite_white_24dp);
        }
    }

    /**
     * Posts an empty form. On success the flag and icon move to liked; on error a toast appears
     * and both stay unchanged.
     */
    private void postLikeArticle(final MenuItem menuItem) {
        SegmentIOUtils.sendClickEvent(this, "article", "click-like", properties);
        String url = MessageFormat.format(UrlConstants.POST_LIKE_ARTICLE, String.valueOf(articleId));
        SimpleHttpAgent<ArticleStat> likeArticleHttpAgent = new SimpleHttpAgent<ArticleStat>(this, url, new ResponseListener<ArticleStat>() {
            @Override
            public void response(ArticleStat articleStat) {
                isLiked = true;
                menuItem.setIcon(R.mipmap.ic_favorite_white_24dp);
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                Toast.makeText(ArticlesDetailedActivity.this, "error", Toast.LENGTH_LONG).show();
            }
        }, ArticleStat.class);
        likeArticleHttpAgent.post(new HashMap<String, String>());
    }

    /**
     * Mirrors postLikeArticle: success clears isLiked and shows the outline icon, and an error
     * leaves both as they were.
     */
    private void postUnLikeArticle(final MenuItem menuItem) {
        SegmentIOUtils.sendClickEvent(this, "article", "click-unlike", properties);
        String url = MessageFormat.format(UrlConstants.POST_DISLIKE_ARTICLE, String.valueOf(articleId));
        SimpleHttpAgent<ArticleStat> unlikeArticleHttpAgent = new SimpleHttpAgent<ArticleStat>(this, url, new ResponseListener<ArticleStat>() {
            @Override
            public void response(ArticleStat articleStat) {
                isLiked = false;
                menuItem.setIcon(R.mipmap.ic_favorite_border_white_24dp);
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                Toast.makeText(ArticlesDetailedActivity.this, "error", Toast.LENGTH_LONG).show();
            }
        }, ArticleStat.class);
        unlikeArticleHttpAgent.post(new HashMap<String, String>());
    }

    /**
     * Posts an empty form. On success the flag, the menu title and a toast all reflect the
     * bookmark; on error nothing but the error toast changes.
     */
    private void postBookmarkArticle(final MenuItem menuItem) {
        SegmentIOUtils.sendClickEvent(this, "article", "click-bookmarks", properties);
        String url = MessageFormat.format(UrlConstants.POST_BOOKMARK_ARTICLE, String.valueOf(articleId));

        SimpleHttpAgent<ArticleStat> articleStatHttpAgent = new SimpleHttpAgent<ArticleStat>(this, url, new ResponseListener<ArticleStat>() {
            @Override
            public void response(ArticleStat articleStat) {
                isBookmarked = true;
                menuItem.setTitle("Unbookmark this article");
                Toast.makeText(getApplicationContext(), "Bookmarked", Toast.LENGTH_LONG).show();
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                Toast.makeText(ArticlesDetailedActivity.this, "error", Toast.LENGTH_LONG).show();
            }
        }, ArticleStat.class);
        articleStatHttpAgent.post(new HashMap<String, String>());
    }

    /**
     * The reverse of postBookmarkArticle, clearing isBookmarked only when the server accepts the
     * request.
     */
    private void postUnBookmarkArticle(final MenuItem menuItem) {
        SegmentIOUtils.sendClickEvent(this, "article", "click-unbookmarks", properties);
        String url = MessageFormat.format(UrlConstants.POST_UN_BOOKMARK_ARTICLE, String.valueOf(articleId));
        SimpleHttpAgent<ArticleStat> articleUnBookmarkHttpAgent = new SimpleHttpAgent<ArticleStat>(this, url, new ResponseListener<ArticleStat>() {
            @Override
            public void response(ArticleStat articleStat) {
                isBookmarked = false;
                menuItem.setTitle("Bookmark this article");
                Toast.makeText(getApplicationContext(), "Unbookmarked", Toast.LENGTH_LONG).show();
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                Toast.makeText(ArticlesDetailedActivity.this, "error", Toast.LENGTH_LONG).show();
            }
        }, ArticleStat.class);
        articleUnBookmarkHttpAgent.post(new HashMap<String, String>());
    }

    /**
     * super finishes this activity. finishActivity then closes any activity this one started with
     * the ARTICLE_DETAIL_REQUEST request code.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishActivity(ArticlesActivity.ARTICLE_DETAIL_REQUEST);
    }

    @Override
    public void onSuccessResultObtained() {
        setLikeUnlikeIcon();
        setBookmarkUnbookmarkText();
    }

    /**
     * Fetches every article category for the exam id stored in DbHandler's user data. An empty
     * array opens no dialog.
     */
    private void getAllCategory() {
        SegmentIOUtils.sendClickEvent(this, "article", "click-options-categories", properties);
        String examId = DbHandler.getDbHandler().getUserData().getExamId();

        String url = MessageFormat.format(UrlConstants.GET_ALL_ARTICLES, examId);

        SimpleHttpAgent<ArticleCategory[]> articleCategoryAgent = new SimpleHttpAgent<ArticleCategory[]>(this, url, new ResponseListener<ArticleCategory[]>() {
            /*
            This is for the response of the API
             */
            @Override
            public void response(ArticleCategory[] responseObject) {
                if (responseObject.length > 0 && isOptionsMenuClicked) {
                    // Pairs the full category list with this article's categoryId for the selector
                    // dialog.
                    ArticleCategoryWrapper articleCategoryWrapper = new ArticleCategoryWrapper(Arrays.asList(responseObject), categoryId);
                    CategorySelectorDialog.checkAndShow(getSupportFragmentManager(), articleCategoryWrapper);
                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                Toast.makeText(ArticlesDetailedActivity.this, "Error Occurred", Toast.LENGTH_LONG).show();
            }
        }, ArticleCategory[].class);
        articleCategoryAgent.get();
    }

// A method for the otto to show the no network dialog fragment.

    @Subscribe
    public void onApiErrorEvent(NoNetEvent noNetEvent) {
        // Both handlers share a name; Otto picks the one to call by the event's parameter type, so
        // the overload is unambiguous.
        NoNetDialogFragment.checkAndShow(getSupportFragmentManager());
    }

// A method for the otto to call the default fragment for any api error.

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        // Uses the platform fragment manager, unlike the other dialogs here, which use the support
        // one.
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

// A method to be call when otto receives the object of Refresh_Needed

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        // Fetches and renders the article again. getArticleApi clears the template elements first,
        // so the content is replaced rather than duplicated.
        getArticleApi();
    }


    // Downloads an image and embeds it into the page as base64 data
    private class LoadImageTask extends AsyncTask<String, Void, String> {

        /**
         * Reads the response one byte at a time through a buffered stream into memory, then
         * returns the bytes Base64-encoded.
         */
        @Override
        protected String doInBackground(String... params) {

            String imageUrl = params[0];

            byte[] imageRaw = null;
            try {
                URL url=new URL(imageUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int value;

                while(( value=in.read() )!=-1){
                    out.write(value);
                }

                out.flush();

                imageRaw = out.toByteArray();
                urlConnection.disconnect();
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Base64.DEFAULT inserts line breaks into the output at regular intervals.
            return Base64.encodeToString(imageRaw, Base64.DEFAULT);
        }

        @Override
        protected void onPostExecute(String image64) {
            super.onPostExecute(image64);
            // Sets the featured image as a data URI on the same shared document. The full page is
            // then reloaded, so the article text already written by getArticleApi is kept.
            featuredImageElement.attr("src", "data:image/jpeg;base64," + image64);
            webView.loadDataWithBaseURL("", htmlDocument.html(), "text/html", "UTF-8", null);
        }
    }
}
