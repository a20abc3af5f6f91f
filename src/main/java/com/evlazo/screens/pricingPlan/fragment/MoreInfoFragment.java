/*
 * Shows an HTML description of pricing benefits for one exam, fetched from the server when the
 * view is created. onCreateView reads examId from the arguments and calls getBenefitData. That
 * method formats the benefits URL with the id and issues a GET through SimpleHttpAgent. A non-null
 * response shows the success story layout and loads the HTML into the WebView. A null response or
 * any error hides that layout.
 */
package com.evlazo.screens.pricingPlan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evlazo.R;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.pricingPlan.models.PricingBenefits;
import com.evlazo.utils.UrlConstants;

import java.text.MessageFormat;

public class MoreInfoFragment extends Fragment {

    private WebView webView;
    private LinearLayout successStoryLayout;
    private String examId;
    private String htmlString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moreinfo, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        successStoryLayout = (LinearLayout) view.findViewById(R.id.success_story_layout);

        // Must be set before getBenefitData, which builds the request URL from it.
        examId = getArguments().getString("examId");

        getBenefitData();

        return view;
    }

    private void getBenefitData() {

        // MessageFormat puts the id into the URL template's placeholder. String.valueOf turns a
        // missing id into the text "null".
        SimpleHttpAgent<PricingBenefits> httpAgent = new SimpleHttpAgent<PricingBenefits>(getActivity(), MessageFormat.format(UrlConstants.GET_PRICING_BENEFITS, String.valueOf(examId)), new ResponseListener<PricingBenefits>() {
            @Override
            public void response(PricingBenefits response) {

                if (response != null) {
                    successStoryLayout.setVisibility(View.VISIBLE);
                    htmlString = response.getPricingBenefits();
                    // The HTML is also kept in htmlString. It is loaded as inline data rather than
                    // from a URL.
                    webView.loadData(htmlString, "text/html", "UTF-8");
                } else {
                    successStoryLayout.setVisibility(View.GONE);
                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int statusCode, String message) {
                // Any status code hides the section. The failure is not reported to the user.
                successStoryLayout.setVisibility(View.GONE);
            }

        }, PricingBenefits.class);

        httpAgent.get();
    }


}
