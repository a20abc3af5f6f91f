/*
 * Runs the checkout screen: the activity reads an order and plan ids from its intent and hosts a
 * fragment whose WebView posts the order's payment fields to the order's payment URL. When a
 * result page finishes loading, a background task fetches that page again, collects the hidden
 * inputs of its postback form and posts them as JSON to that form's action URL, then swaps in a
 * success, failure or timed-out fragment. Two static fields are shared by the activity and that
 * task: the running task, which the back-press dialog cancels, and a completion flag that turns
 * back from a cancel prompt into a plain back.
 */
package com.evlazo.screens.pricingPlan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.pricingPlan.fragment.PaymentFailedFragment;
import com.evlazo.screens.pricingPlan.fragment.PaymentSuccessFragment;
import com.evlazo.screens.pricingPlan.fragment.PaymentTimedOutFragment;
import com.evlazo.screens.pricingPlan.models.payment.PayUResponse;
import com.evlazo.screens.pricingPlan.models.payment.PaymentFailed;
import com.evlazo.screens.pricingPlan.models.payment.PaymentSuccess;
import com.evlazo.screens.pricingPlan.models.postModels.CreateOrderResponse;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;
import com.evlazo.views.SpTextViewRegular;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PaymentActivity extends AppCompatActivity {

    /**
     * The binder assigns this field directly, which is why it isn't private; it stays null until
     * ButterKnife.bind runs in onCreate.
     */
    @Bind(R.id.toolbar)
    Toolbar toolbar;

    private CreateOrderResponse createOrderResponse;
    /**
     * Plan ids from the intent, forwarded to the fragment and sent as the analytics property on
     * every screen event here.
     */
    private ArrayList<Integer> planIds;
    /**
     * Result the calling activity receives when the user confirms cancelling with YES, so it can
     * tell that case apart from a normal finish.
     */
    public static int RESULT_CODE_BACK = 2345;
    /**
     * Handle to the running result task, static so the activity's back dialog can cancel the task
     * that the fragment started; it is set in onPageFinished and reset to null in onPostExecute
     * and onCancelled.
     */
    private static AsyncTask asyncTask = null;
    /**
     * Becomes true once the result task finishes without being cancelled; while it is false, back
     * opens the cancel prompt. Being static, it outlives activity instances, which is why onCreate
     * resets it.
     */
    private static boolean paymentCompleted = false;
    private static final String TAG = PaymentActivity.class.getSimpleName();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset because the static flag may still be true from an earlier payment in the same
        // process.
        paymentCompleted = false;
        setContentView(R.layout.activity_payment);

        // Binding has to come before setSupportActionBar, which needs the bound toolbar.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        SpannableString s = new SpannableString("Make Payment");
        // The span covers the whole title, from 0 to its length, so all of it uses the regular
        // font from Constants.FONT_FACTORY.
        s.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, s.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);
        // Both values arrive as serializable intent extras; the "Plan Ids" key must match the one
        // used by whoever starts this activity.
        createOrderResponse = (CreateOrderResponse)getIntent().getSerializableExtra(CreateOrderResponse.TAG);
        planIds = (ArrayList) getIntent().getSerializableExtra("Plan Ids");

        // The same two values are passed on as fragment arguments, which PaymentFragment.onCreate
        // reads back by the same keys.
        PaymentFragment frag = new PaymentFragment();
        Bundle args = new Bundle();
        args.putSerializable(CreateOrderResponse.TAG, createOrderResponse);
        args.putSerializable("Plan Ids", planIds);
        frag.setArguments(args);
        // On recreation the fragment manager restores the earlier fragment by itself, so adding
        // only on first creation keeps a second payment fragment out of the container.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, frag).commit();
        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);

        // Screen event carrying the plan ids; the success, failure and error paths later send
        // their own screen events with the same property.
        Properties properties = new Properties();
        properties.put("Property Plan Ids", planIds);
        SegmentIOUtils.sendScreenEvent(this, "Viewed Payment Screen",properties);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Event bus call to show api fatal dialog
     * @param event ApiErrorEvent
     */
    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent event){
        // Uses the framework fragment manager rather than the support one; Otto delivers the event
        // only while this object is registered on the bus.
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Until the result task has completed, back asks for confirmation instead of leaving;
        // after that it is an ordinary back.
        if(!paymentCompleted){
            // NO is the positive button with no listener, so it only dismisses the dialog; YES is
            // the negative button and does the cancelling.
            new AlertDialog.Builder(this)
                .setTitle("Cancel Payment")
                .setMessage("Are you sure you want to cancel the payment?")
                .setPositiveButton("NO", null)
                .setNegativeButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){

                        // Cancelling with interruption makes the task run onCancelled (toast,
                        // handle cleared) instead of onPostExecute; an exception is only logged,
                        // so leaving still happens.
                        if(asyncTask != null ){
                            try{
                                asyncTask.cancel(true);
                            }
                            catch(Exception e){
                                Log.e(TAG,e.getMessage());
                            }
                        }
                        // The caller gets RESULT_CODE_BACK with an empty intent, marking a user
                        // cancel rather than a finished payment.
                        Intent returnIntent = new Intent();
                        setResult(RESULT_CODE_BACK, returnIntent);
                        finish();
                    }
                }).show();
        }
        else
            super.onBackPressed();
    }

    /**
     * Shows the payment page and handles its result; as a static nested class it can be re-created
     * by the framework, so all of its inputs travel in the arguments Bundle.
     */
    public static class PaymentFragment extends Fragment{

        private WebView webView;
        private SpTextViewRegular textView;
        private LinearLayout linearLayout;
        private ArrayList<Integer> planIds;
        private String transactionId = "";
        private CreateOrderResponse createOrderResponse;
        private ProgressBar progressBar;

        /**
         * The framework needs this public no-argument constructor to re-create the fragment; data
         * goes through setArguments, not through constructors.
         */
        public PaymentFragment(){

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires the arguments set by the activity; without them b is null and the next line
            // throws.
            Bundle b = getArguments();
            createOrderResponse = (CreateOrderResponse)b.getSerializable(CreateOrderResponse.TAG);
            planIds = (ArrayList) b.getSerializable("Plan Ids");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            PaymentActivity a = (PaymentActivity) getActivity();
            // Each time the view is built, the action bar is set to the plain title with no home
            // or up button.
            a.getSupportActionBar().setTitle("Make Payment");
            a.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            a.getSupportActionBar().setHomeButtonEnabled(false);
            View rootView = inflater.inflate(R.layout.fragment_payment, container, false);
            webView = (WebView)rootView.findViewById(R.id.payment_web_view);
            textView = (SpTextViewRegular) rootView.findViewById( R.id.message_text_view );
            linearLayout = (LinearLayout)rootView.findViewById(R.id.linear_layout);
            progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
            // JavaScript is on for the payment pages; built-in zoom is on but its on-screen
            // controls are hidden, which leaves pinch-zoom only.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true keeps the WebView from loading the URL itself: in production
                    // this applies to URLs containing both "newResponse" and "mihpayid", and in
                    // other environments to any URL containing "response.php".
                    boolean rc = UrlConstants.getEnv().equals(UrlConstants.ENV.PRODUCTION) ? url.contains("newResponse") && url.contains("mihpayid") : url.contains("response.php");
                    return rc;
                }

                public void onPageFinished(WebView view, final String url) {
                    super.onPageFinished(view, url);
                    // Evaluates as (production and "newResponse" and "mihpayid") or
                    // "response.php", so a "response.php" URL starts the task in every
                    // environment; pages that match neither are left alone.
                    boolean resCond = UrlConstants.getEnv().equals(UrlConstants.ENV.PRODUCTION) && url.contains("newResponse") && url.contains("mihpayid") || url.contains("response.php");
                    if(resCond){
                        // Stored in the static handle before it runs so back-press can cancel it,
                        // and run on the thread-pool executor rather than the serial default.
                        asyncTask = new AsyncTask<Void, Void, PayUResponse>(){

                            // Substrings searched for in the collected parameter names.
                            private static final String MODE = "mode";
                            private static final String BANKCODE = "bankcode";
                            private static final String ISSUING_BANK = "issuing_bank";
                            private static final String CARD_TYPE = "card_type";
                            private Document document;
                            private String mode = "";
                            private String bankCode = "";
                            private String issuingBank = "";
                            private String cardType = "";

                            private final Integer SUCCESS = 1;
                            private final Integer NET_ERROR = 2;
                            private final Integer FAILED = 3;
                            private final Integer PAYMENT_CANCELLED = 4;
                            private final Integer PARSE_FAILED = 5;
                            private String errorMessage = null;
                            // Set when a hidden input's value contains "cancel", or when the task
                            // itself is cancelled; the 406 handler reads it to choose between
                            // going back and showing a failure.
                            private boolean paymentCancelled = false;
                            // Action URL of the result page's postback form; the collected
                            // parameters are posted here in onPostExecute.
                            private String urlNew = "";

                            @Override
                            public PayUResponse doInBackground(Void... params) {
                                PayUResponse payUResponse = null;
                                document = null;
                                try {
                                    List<NameValuePair> allParams = new ArrayList<NameValuePair>();
                                    HashMap<String, String> responseParams = new HashMap<String, String>();
                                    // Fetches the page again on the background thread with a
                                    // 200000 ms (200 s) timeout; any network or parse error falls
                                    // through to the catch and leaves the result null.
                                    document = Jsoup.parse(new URL(url), 200000);
                                    // Everything is read from the element with id frmPostBack; if
                                    // there is none, get(0) throws and the task ends with a null
                                    // result.
                                    Elements postKittu = document.select("#frmPostBack");
                                    // getAllElements returns an element together with all of its
                                    // descendants, so the nested loops visit inner elements more
                                    // than once; keying by name below makes a repeat only
                                    // overwrite a pair with the same pair.
                                    for (Element ele : postKittu.get(0).getAllElements()) {
                                        Elements divs = ele.getAllElements();
                                        for (Element elem : divs) {
                                            String temp = elem.toString();
                                            // The tests run on the element's outer HTML, children
                                            // included, so they are loose; the attribute loop then
                                            // takes only a real "action" attribute, and the last
                                            // one seen wins.
                                            if (!StringUtil.isBlank(temp) &&
                                                    temp.contains("frmPostBack") &&
                                                    temp.contains("action")) {

                                                for (Attribute k : elem.attributes()) {
                                                    if (k.getKey().equals("action")) {
                                                        urlNew = k.getValue();
                                                    }
                                                }

                                            }

                                            // An element counts as a hidden field when its HTML
                                            // mentions hidden, name and value; the attributes
                                            // themselves decide what is kept.
                                            if (!StringUtil.isBlank(temp) &&
                                                    temp.contains("hidden") &&
                                                    temp.contains("name") &&
                                                    temp.contains("value")) {

                                                String name = null, value = null;
                                                for (Attribute j : elem.attributes()) {
                                                    if (j.getKey().equals("name")) {
                                                        name = j.getValue();
                                                    } else if (j.getKey().equals("value")) {
                                                        value = j.getValue();
                                                    }
                                                }

                                                // Blank names or values are dropped, and for a
                                                // duplicate name the later value replaces the
                                                // earlier one.
                                                if (!StringUtil.isBlank(name) && !StringUtil.isBlank(value))
                                                    responseParams.put(name, value);if (value != null && !StringUtil.isBlank(value)) {
                                                    // A value such as "Transaction cancelled" contains
                                                    // "cancel", so it marks the payment as cancelled for
                                                    // the 406 handler.
                                                    if ((value.toLowerCase().contains("cancelled") ||
                                                            value.toLowerCase().contains("cancel"))) {
                                                        paymentCancelled = true;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Keys are matched by substring in HashMap order, so a key
                                    // like "payment_mode" also fills mode, and when several keys
                                    // match, the one met last wins.
                                    for(Map.Entry<String, String> entry : responseParams.entrySet()){

                                        if(entry.getKey().contains(MODE)){

                                            mode = entry.getValue();
                                        }else if(entry.getKey().contains(BANKCODE)){
                                            bankCode = entry.getValue();
                                        }else if(entry.getKey().contains(ISSUING_BANK)){
                                            issuingBank = entry.getValue();
                                        }else if(entry.getKey().contains(CARD_TYPE)){
                                            cardType = entry.getValue();
                                        }
                                        allParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                                    }

                                    // The map, not allParams, is what becomes the PayUResponse.
                                    payUResponse =  makePayUResponse(responseParams);
                                }
                                catch(Exception e){
                                    Log.e(TAG, "caught exception in jsoup net connect PAYMENT",e);
                                    errorMessage = "Jsoup net connect exception";
                                }
                                // Null here means the page couldn't be fetched or parsed;
                                // onPostExecute treats that as a failed transaction.
                                return payUResponse;
                            }

                            @Override
                            public void onCancelled(){
                                // Runs on the main thread after cancel(true), in place of
                                // onPostExecute; the toast is guarded because the activity may
                                // already be finishing, which leaves getActivity() null.
                                paymentCancelled = true;
                                asyncTask = null;
                                try{
                                    Toast.makeText(getActivity(),"Payment cancelled",Toast.LENGTH_LONG).show();
                                }
                                catch(Exception e){
                                    Log.e(TAG,"caught exception",e);
                                }
                            }

                            @Override
                            public void onPreExecute() {

                                // Before the fetch starts, the result page is replaced by the
                                // message layout.
                                webView.setVisibility(WebView.GONE);
                                linearLayout.setVisibility(View.VISIBLE);
                                String preExecutePaymentMessage;
                                if(!url.endsWith("code=11"))
                                    preExecutePaymentMessage = "Processing ....<br><font color='red'>PLEASE DON'T PRESS ANY BUTTON</font>";
                                else
                                    preExecutePaymentMessage = "Processing....<br><font color='red'>PLEASE DON'T PRESS ANY BUTTON</font>";
                                // Html.fromHtml turns the br and font tags into a line break and
                                // red text, which are kept as a spannable buffer.
                                textView.setText( Html.fromHtml( preExecutePaymentMessage ), TextView.BufferType.SPANNABLE );
                            }

                            @Override
                            public void onPostExecute(final PayUResponse payUResponse) {
                                // Cleared first so that a later back press doesn't try to cancel a
                                // finished task.
                                asyncTask = null;
                                try {
                                    // A cancelled task shows nothing. The completion flag is set
                                    // before any branch, so back stops prompting from here on,
                                    // including the call made by the 406 cancel branch.
                                    if(!isCancelled()) {
                                        paymentCompleted = true;
                                        // A non-null response with the fragment still attached is
                                        // posted on; in any other case the generic failure screen
                                        // is shown.
                                        if (payUResponse != null && getActivity() != null) {
                                            // Posts to the form's action URL and parses the reply
                                            // into PaymentSuccess; the success callback and the
                                            // error callback each replace the fragment in the
                                            // container.
                                            SimpleHttpAgent<PaymentSuccess> httpAgent = new SimpleHttpAgent<PaymentSuccess>(getActivity(), urlNew, new ResponseListener<PaymentSuccess>() {
                                                /**
                                                 * Response for HTTP call.
                                                 *
                                                 * @param paymentSuccess
                                                 */
                                                @Override
                                                public void response(PaymentSuccess paymentSuccess) {
                                                    Properties properties = new Properties();
                                                    properties.put("Property Plan Ids", planIds);
                                                    SegmentIOUtils.sendScreenEvent(getActivity(), "Viewed Payment Success Screen", properties);
                                                    // The success fragment receives the server's
                                                    // PaymentSuccess under its TAG.
                                                    PaymentSuccessFragment frag = new PaymentSuccessFragment();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable(PaymentSuccess.TAG, paymentSuccess);
                                                    frag.setArguments(bundle);
                                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, frag).commit();
                                                }
                                            }, new ContextErrorListener() {
                                                /**
                                                 * Handle the provided error.
                                                 *
                                                 * @param errorCode
                                                 * @param message
                                                 */
                                                @Override
                                                public void handleError(int errorCode, String message) {
                                                    Log.e(TAG, "");
                                                    // With 406 and the cancel flag set, the activity
                                                    // goes back; because paymentCompleted is already
                                                    // true, onBackPressed skips the prompt and calls
                                                    // super.onBackPressed.
                                                    if(errorCode == 406 && paymentCancelled){
                                                        ((PaymentActivity)getActivity()).onBackPressed();
                                                    }else if(errorCode == 406){

                                                        Properties properties = new Properties();
                                                        properties.put("Property Plan Ids", planIds);
                                                        SegmentIOUtils.sendScreenEvent(getActivity(), "Viewed Payment Failed Screen", properties);
                                                        // For a 406 without a cancel, the error message is
                                                        // parsed as PaymentFailed and shown along with the
                                                        // transaction id from the response.
                                                        PaymentFailed failed = JsonHandler.parseNormal(message, PaymentFailed.class);
                                                        PaymentFailedFragment frag = new PaymentFailedFragment();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putSerializable(PaymentFailed.TAG, failed);
                                                        bundle.putString("orderId", payUResponse.getTxnid());
                                                        bundle.putSerializable(CreateOrderResponse.TAG, createOrderResponse);
                                                        bundle.putSerializable("Plan Ids", planIds);
                                                        frag.setArguments(bundle);
                                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, frag).commit();
                                                    }else if(errorCode == 408 || errorCode == 0){
                                                        PaymentTimedOutFragment timedOutFragment = new PaymentTimedOutFragment();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("orderId",payUResponse.getTxnid());
                                                        bundle.putSerializable(CreateOrderResponse.TAG, createOrderResponse);
                                                        bundle.putInt("error_code", errorCode);
                                                        bundle.putSerializable("Plan Ids", planIds);
                                                        timedOutFragment.setArguments(bundle);
                                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, timedOutFragment).commit();
                                                    }
                                                }
                                            }, PaymentSuccess.class);

                                            // The request body is the PayUResponse written back
                                            // out as JSON.
                                            String param = JsonHandler.stringifyNormal(payUResponse);
                                            httpAgent.post(param);
                                        } else {
                                            Properties properties = new Properties();
                                            properties.put("Property Plan Ids", planIds);
                                            SegmentIOUtils.sendScreenEvent(getActivity(), "Viewed Payment Error Screen", properties);
                                            PaymentFailedFragment frag = new PaymentFailedFragment();
                                            Bundle bundle = new Bundle();
                                            // With no parsed response, a PaymentFailed is built
                                            // locally with the current time in whole seconds
                                            // (12345678 ms gives 12345), and the transaction id
                                            // comes from the original order instead.
                                            bundle.putSerializable(PaymentFailed.TAG, new PaymentFailed(System.currentTimeMillis() / 1000, "Transaction failed"));
                                            bundle.putString("orderId", createOrderResponse.getPayUPayload().getTxnid());
                                            bundle.putSerializable(CreateOrderResponse.TAG, createOrderResponse);
                                            bundle.putSerializable("Plan Ids", planIds);
                                            frag.setArguments(bundle);
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, frag).commit();
                                        }
                                    }
                                }
                                catch(Exception e){
                                    // Any exception in result handling is only logged; one example
                                    // is a detached fragment, which makes getActivity() null in
                                    // the else branch.
                                    Log.e(TAG, "caught exception in payment result handling", e);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            DecimalFormat f = new DecimalFormat("#.00");
            transactionId = createOrderResponse.getPayUPayload().getTxnid();

            // Builds a form-encoded body in which each order field is URL-encoded by encodeValue
            // and joined with &, ending in a trailing &.
            String post_data =
                    "firstname="+encodeValue(createOrderResponse.getPayUPayload().getFirstname())+
                    "&lastname="+encodeValue(createOrderResponse.getPayUPayload().getLastname())+
                    "&surl="+encodeValue(createOrderResponse.getPayUPayload().getSurl())+
                    "&phone="+encodeValue(createOrderResponse.getPayUPayload().getPhone())+
                    "&key="+encodeValue(createOrderResponse.getPayUPayload().getKey())+
                    "&hash="+encodeValue(createOrderResponse.getPayUPayload().getHash())+
                    "&curl="+encodeValue(createOrderResponse.getPayUPayload().getCurl())+
                    "&furl="+encodeValue(createOrderResponse.getPayUPayload().getFurl())+
                    "&txnid="+encodeValue(createOrderResponse.getPayUPayload().getTxnid())+
                    "&productinfo="+encodeValue(createOrderResponse.getPayUPayload().getProductinfo())+
                    "&amount="+encodeValue(createOrderResponse.getPayUPayload().getAmount())+
                    "&email="+encodeValue(createOrderResponse.getPayUPayload().getEmail())+
                    "&";
            // Starts the payment by POSTing that body to the order's payment URL; the pages it
            // leads to are watched by the WebViewClient above.
            webView.postUrl(createOrderResponse.getPayUUrl(), EncodingUtils.getBytes(post_data, "BASE64"));
            return rootView;
        }
    }

    /**
     * Form-encodes a value as UTF-8; String.valueOf turns null into "null" instead of failing, and
     * "A B&C" becomes "A+B%26C". Every Java platform must support UTF-8, so the raw fallback isn't
     * expected to run.
     */
    private static String encodeValue(Object value){
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Turns the collected name-value map into a PayUResponse by writing it to JSON with
     * JsonHandler and parsing that JSON as PayUResponse.
     */
    private static PayUResponse makePayUResponse(HashMap<String, String> params){
        String json = JsonHandler.stringifyNormal(params);
        PayUResponse payUResponse = JsonHandler.parseNormal(json,PayUResponse.class);
        return payUResponse;
    }
}
