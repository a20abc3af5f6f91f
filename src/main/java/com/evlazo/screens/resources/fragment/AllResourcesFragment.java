/*
 * Fetches the article categories for the user's exam and shows them in an expandable list, with a
 * progress bar while the request runs. onCreateView finds the views and starts the first request
 * at position 0. refreshCall repeats the request and scrolls to a given position once it arrives.
 * A 404 reply hides the list and shows the detail message from the server in the empty-state text.
 */
package com.evlazo.screens.resources.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.models.resources.ArticleCategory;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ErrorModel;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.resources.adapter.ArticlesExpandableAdapter;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.UrlConstants;

import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.Arrays;

public class AllResourcesFragment extends Fragment {

    private static final String TAG = AllResourcesFragment.class.getSimpleName();
    private RecyclerView articlesListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView noBookmarkView;
    private ProgressBar progressBar;
    private ArticlesExpandableAdapter articlesExpandableAdapter;

    public AllResourcesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resouces_all, container, false);
        articlesListView = (RecyclerView) view.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        articlesListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        articlesListView.setLayoutManager(mLayoutManager);
        noBookmarkView = (TextView) view.findViewById(R.id.no_bookmarks);
        // This runs after every view field is assigned, because the request touches the progress
        // bar and the callbacks use the list.
        getAllArticles(0);
        return view;
    }

    /**
     * Valid only after onCreateView, because that is where the views this request updates are
     * assigned.
     */
    public void refreshCall(final int position) {
        getAllArticles(position);
    }

    private void getAllArticles(final int position) {
        progressBar.setVisibility(View.VISIBLE);
        String examId = DbHandler.getDbHandler().getUserData().getExamId();
        // The exam id comes from the stored user data and is formatted into the GET_ALL_ARTICLES
        // pattern.
        String requestUrl = MessageFormat.format(UrlConstants.GET_ALL_ARTICLES, examId);
        SimpleHttpAgent<ArticleCategory[]> simpleHttpAgent = new SimpleHttpAgent<ArticleCategory[]>(getActivity(),
                requestUrl, new ResponseListener<ArticleCategory[]>() {
            @Override
            public void response(ArticleCategory[] responseObject) {
                progressBar.setVisibility(View.GONE);
                // A missing activity means the fragment has been detached by the time the reply
                // arrives, so the list is left alone. Each reply builds a new adapter that
                // replaces the previous one.
                if (getActivity() != null && responseObject != null) {
                    articlesExpandableAdapter = new ArticlesExpandableAdapter(getActivity(),
                            Arrays.asList(responseObject));
                    articlesListView.setAdapter(articlesExpandableAdapter);
                    articlesExpandableAdapter.notifyDataSetChanged();
                    articlesListView.setVisibility(View.VISIBLE);
                    // This keeps the user's place after a refresh. For example, refreshCall(5)
                    // scrolls to item 5 of the new list, and the first load scrolls to 0.
                    articlesListView.scrollToPosition(position);

                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int status, String responseBody) {
                progressBar.setVisibility(View.GONE);
                // Only a 404 changes the screen. Any other status just hides the progress bar and
                // leaves the list as it was.
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    articlesListView.setVisibility(View.INVISIBLE);
                    final ErrorModel errorModel = JsonHandler.parseNormal(responseBody, ErrorModel.class);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If parsing the body gives null, the empty-state view is still
                                // shown, but it keeps whatever text it already had.
                                if (errorModel != null) {
                                    noBookmarkView.setText(errorModel.getDetail());
                                }

                            }
                        });
                        noBookmarkView.setVisibility(View.VISIBLE);

                    }

                }
            }
        }, ArticleCategory[].class);
        simpleHttpAgent.get();
    }
}
