/*
 * Shows exam resources as a web page in a WebView. The address is chosen from the exam id saved in
 * shared preferences, and a progress dialog stays up until the page finishes loading. The same
 * preferences provide the exam category and name for the action bar title, which is set again on
 * every resume. The options menu opens settings. A nested pager adapter creates the three tab
 * fragments and keeps references to them, which refresh uses to reload every tab. getAllCategory
 * requests the category list and hands it to CategorySelectorDialog.
 */
package com.evlazo.screens.resources.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.segment.analytics.Properties;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.models.resources.ArticleCategory;
import com.evlazo.models.resources.ArticleCategoryWrapper;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.resources.dialog.CategorySelectorDialog;
import com.evlazo.utils.Constants;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;

import java.text.MessageFormat;
import java.util.Arrays;

public class ArticlesFragment extends Fragment {
    private static final String TAG = ArticlesFragment.class.getSimpleName();
    /**
     * These three fields are assigned only by the pager adapter's getItem. Each holds the most
     * recently created fragment for its tab.
     */
    private PopularFragment popularFragment;
    private AllResourcesFragment allResourcesFragment;
    private BookmarkFragment bookmarkFragment;
    private TabLayout tabLayout;
    /**
     * The category picker opens only while this is true. It starts out false.
     */
    private boolean isOptionsMenuClicked = false;

    private ProgressDialog loadingDialog;
    /**
     * Analytics payload carrying the exam id under "value". It is built in onCreateView and sent
     * with both click events.
     */
    Properties properties;
    private String examId;
    private String examName;
    private String examCategory;
    private View view;

    public ArticlesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the host does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_resources, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings: {
                Intent intent = new Intent(getActivity(), SettingsActivityNew.class);
                // The settings screen is started with the new-task flag. After launching it,
                // control falls through to super, whose result is returned.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_articles_web, container, false);
        WebView wvResources = (WebView) view.findViewById(R.id.wv_resources);
        // Mode 0 makes the preferences private to the app. Each key that is missing falls back to
        // the default given in its getString call.
        SharedPreferences settings = getActivity().getSharedPreferences("selectedExamData", 0);
        examCategory = settings.getString("selectedExamCategory", "");
        examName = settings.getString("selectedExam", "");
        examId = settings.getString("selectedExamId", "");
        properties = new Properties();
        properties.put("value", examId);
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("Loading Resources...");
        // The back key can dismiss the loading dialog, but a tap outside it cannot.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        String browserURL = getResourcesUrl(examId);
        WebSettings wsettings = wvResources.getSettings();
        wsettings.setUseWideViewPort(true);
        // JavaScript is turned on so the page's scripts run. Together with the wide viewport and
        // overview mode, the page opens fitted to the screen width.
        wsettings.setJavaScriptEnabled(true);
        wsettings.setLoadsImagesAutomatically(true);
        wsettings.setLoadWithOverviewMode(true);
        wsettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        wvResources.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wsettings.setBuiltInZoomControls(true);
        wvResources.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Loading is asynchronous and its callbacks arrive later on this thread. The client set
        // below is therefore in place before onPageFinished fires, even though the load is started
        // first.
        wvResources.loadUrl(browserURL);
        loadingDialog.show();
        wvResources.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire more than once, or after the fragment is detached. The
                // isAdded and isShowing checks make those later calls do nothing.
                if (isAdded() && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar belongs to the activity and other screens can change it, so the title is
        // set again on each resume. This assumes the host is an AppCompatActivity.
        setUpResourcesToolBar(((AppCompatActivity) getActivity()).getSupportActionBar());
    }

    @Override
    public void onDestroyView() {
        // Closing the loading dialog here stops it from outliving the view whose page load it was
        // waiting on.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * All three tab fragments must already exist, because each refreshCall goes straight to the
     * stored reference. The all-resources tab reloads and scrolls back to the top.
     */
    private void refresh() {
        SegmentIOUtils.sendClickEvent(getActivity(), "article-main", "click-options-refresh", properties);
        allResourcesFragment.refreshCall(0);
        popularFragment.refreshCall();
        bookmarkFragment.refreshCall();
    }

    /**
     * FragmentStatePagerAdapter calls getItem whenever it needs a page. Each call builds a new
     * fragment and overwrites the matching field, so refresh always reaches the latest instance.
     * The tab count comes from the constructor argument.
     */
    public class AllPopularRecommendedPagerAdapter extends FragmentStatePagerAdapter {

        int mNumOfTabs;

        public AllPopularRecommendedPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                allResourcesFragment = new AllResourcesFragment();
                return allResourcesFragment;
            } else if (position == 1) {
                popularFragment = new PopularFragment();
                return popularFragment;
            } else if (position == 2) {
                bookmarkFragment = new BookmarkFragment();
                return bookmarkFragment;
            } else {
                allResourcesFragment = new AllResourcesFragment();
                return allResourcesFragment;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

    }

    public void setUpResourcesToolBar(ActionBar actionBar) {
        // For example, category "X" and name "Y" give the title "Resources  X - Y", with two
        // spaces after "Resources". The font span covers the whole string.
        SpannableString title = new SpannableString("Resources" + "  " + examCategory + " - " + examName);
        title.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }


    /**
     * Fixed groups of exam ids share one page each: 1 to 3, 4 to 6, 7 to 9, 10 to 15, 16 together
     * with 28, 22 alone, and 32 alone. Any other id loads the site's root page. For example, "12"
     * falls in the 10 to 15 group.
     */
    public String getResourcesUrl(String examId) {
        String examUrl;
        switch (examId) {
            case "1":
            case "2":
            case "3":
                examUrl = "http://learnhub.example/ca/free-resources";
                break;
            case "4":
            case "5":
            case "6":
                examUrl = "http://learnhub.example/cma/free-resources";
                break;
            case "7":
            case "8":
            case "9":
                examUrl = "http://learnhub.example/cs/free-resources";
                break;
            case "10":
            case "11":
            case "12":
            case "13":
            case "14":
            case "15":
                examUrl = "http://learnhub.example/gate/free-resources";
                break;
            case "16":
            case "28":
                examUrl = "http://learnhub.example/upsc/free-resources";
                break;
            case "22":
                examUrl = "http://learnhub.example/banking/free-resources";
                break;
            case "32":
                examUrl = "http://learnhub.example/ssc/free-resources";
                break;
            default:
                examUrl = "http://learnhub.example";
        }
        return examUrl;
    }

    /**
     * Logs the click, then requests the same category list that the all-resources tab loads. The
     * picker opens only if the reply is non-empty, the menu flag is set, and the fragment is still
     * attached.
     */
    private void getAllCategory() {
        SegmentIOUtils.sendClickEvent(getActivity(), "article-main", "click-options-categories", properties);
        String requestUrl = MessageFormat.format(UrlConstants.GET_ALL_ARTICLES, examId);
        SimpleHttpAgent<ArticleCategory[]> simpleHttpAgent = new SimpleHttpAgent<ArticleCategory[]>(getActivity(),
                requestUrl, new ResponseListener<ArticleCategory[]>() {
            @Override
            public void response(ArticleCategory[] responseObject) {
                if (responseObject.length > 0 && isOptionsMenuClicked && isAdded() && getActivity() != null) {
                    ArticleCategoryWrapper articleCategoryWrapper = new ArticleCategoryWrapper(Arrays.asList
                            (responseObject), 0L);
                    // checkAndShow turns away repeat requests while a picker is already open, so
                    // several replies arriving close together still produce only one dialog.
                    CategorySelectorDialog.checkAndShow(getActivity().getSupportFragmentManager(),
                            articleCategoryWrapper);
                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int status, String responseBody) {
                // Every error status gets the same generic toast, and no picker is shown.
                Toast.makeText(getActivity(), "Error Occurred", Toast.LENGTH_LONG).show();
            }
        }, ArticleCategory[].class);
        simpleHttpAgent.get();
    }


}
