/*
 * Tests the pricing screens against the server: plan lists and totals for an attempt, the benefits
 * tab, changing the attempt, the plan detail screen, coupons and payment. openPlans sets the host
 * field that pricing() reads, so every test calls it first. ShadowPostingWebView records the form
 * the payment screen posts. payInWebView replays that form over HTTP, follows the returned page's
 * finish form and then calls the app's WebViewClient. From that call the app shows the failed or
 * success fragment. Prices, attempts and coupons are the server's data.
 */
package com.evlazo.pricing;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.screens.pricingPlan.activity.PaymentActivity;
import com.evlazo.screens.pricingPlan.activity.PricingDetailActivity;
import com.evlazo.screens.pricingPlan.activity.PricingPlansActivity;
import com.evlazo.screens.pricingPlan.fragment.ExamAttemptSelectionPricingDialog;
import com.evlazo.screens.pricingPlan.fragment.MoreInfoFragment;
import com.evlazo.screens.pricingPlan.fragment.PaymentFailedFragment;
import com.evlazo.screens.pricingPlan.fragment.PaymentSuccessFragment;
import com.evlazo.screens.pricingPlan.fragment.PlansFragment;
import com.evlazo.screens.pricingPlan.fragment.PricingPlansFragment;
import com.evlazo.screens.pricingPlan.models.postModels.CreateOrderResponse;
import com.evlazo.screens.sidebar.activity.GlobalActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Installs the recording shadow for every WebView created in these tests.
 */
@Config(shadows = PricingTest.ShadowPostingWebView.class)
public class PricingTest extends AppTest {

    /** Keeps what the page posts (the Robolectric WebView loads nothing). */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Both fields stay null until the app posts; a second post replaces the first.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /** The screen that shows the plans: the main screen, or the plans screen of VIEW PLANS. */
    private FragmentActivity host;

    /**
     * A new user with an attempt, signed in, opens the drawer's "Pricing Plans" or (viewPlans) the
     * plans screen that VIEW PLANS of a locked classroom starts; returns the plans tab once loaded.
     */
    private PlansFragment openPlans(boolean viewPlans) throws Exception {
        // Created with true, the account has an attempt, so the plans have one to be listed for.
        String[] account = newAccount(true);
        final GlobalActivity global = Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get();
        // Waits for the main screen's first fragment, so the drawer selection below acts on a
        // ready screen.
        waitFor("the main screen's first screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return global.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null;
            }
        });
        if (viewPlans) {
            // This mirrors VIEW PLANS, which starts PricingPlansActivity with a plain intent and
            // no extras.
            host = Robolectric.buildActivity(PricingPlansActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PricingPlansActivity.class)).setup().get();
        } else {
            host = global;
            // The drawer item is chosen by its menu string, as a tap on it would choose it.
            global.onNavigationDrawerItemSelected(MenuOptionsMap.getMenuString(MenuOptions.PRICING_PLANS));
        }
        // plansFragment is filled in once the plans load, so the wait lasts until it exists and
        // has a view.
        waitFor("the plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pricing() != null && pricing().plansFragment != null && pricing().plansFragment.getView() != null;
            }
        });
        // host now points at whichever activity shows the plans, for later calls to pricing().
        return pricing().plansFragment;
    }

    /**
     * Looks the fragment up anew on each call and returns the first PricingPlansFragment found, or
     * null before one is added.
     */
    private PricingPlansFragment pricing() {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof PricingPlansFragment) {
                return (PricingPlansFragment) f;
            }
        }
        return null;
    }

    static String text(View parent, int id) {
        // Fails with a ClassCastException if the id is not a TextView, and with a
        // NullPointerException if it is absent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The subject row of the plans list that names the plan. */
    static View subjectRow(View plans, String name) {
        ListView list = (ListView) plans.findViewById(R.id.expandable_list_view);
        // A ListView creates child rows only when laid out; a fixed 1080 by 3000 size makes rows
        // exist for the search below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows that were laid out are searched, so a row outside the 3000-pixel height
            // counts as missing.
            if (text(list.getChildAt(i), R.id.subject).equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Reached when no laid-out row names the plan.
        throw new AssertionError("no plan row " + name);
    }

    /** The pay button's text and the saving and count under it. */
    static String totals(View plans) {
        // Joins the three texts with " | " so one assertion covers the price, the saving and the
        // count.
        return text(plans, R.id.pay_text) + " | " + text(plans, R.id.save_amount_text) + " | " + text(plans, R.id.num_subjects_selected);
    }

    @Test
    public void plansForTheAttemptWithTotalsBenefitsAndAttemptChange() throws Exception {
        View view = openPlans(false).getView();
        assertEquals("June 2026", text(view, R.id.attempt_text));
        // The exam bundle, checked at the start, against the subject plans (the unit plans sit under them).
        assertEquals("₹12,000", text(view, R.id.original_price));
        assertEquals("₹8,999", text(view, R.id.discounted_price));
        assertEquals("26% Off", text(view, R.id.percentage_off));
        assertEquals("₹5499", text(subjectRow(view, "Fundamentals of Accounting"), R.id.discounted_price));
        assertEquals("₹3999", text(subjectRow(view, "Mercantile Law"), R.id.discounted_price));
        assertEquals("PAY ₹8,999 | You've saved ₹3,001 | 2/2 Subjects", totals(view));

        // Unchecking a subject drops the bundle for the other subject's plan; checking it again gives the bundle back.
        subjectRow(view, "Mercantile Law").performClick();
        // Only Fundamentals of Accounting remains, at 5499; the saving is its course fee minus
        // that, 7000 − 5499 = 1501.
        assertEquals("PAY ₹5,499 | You've saved ₹1,501 | 1/2 Subjects", totals(view));
        subjectRow(view, "Mercantile Law").performClick();
        // Checking the subject again restores the bundle and its 3001 saving.
        assertEquals("PAY ₹8,999 | You've saved ₹3,001 | 2/2 Subjects", totals(view));

        // MORE INFO shows the exam's benefits.
        ((TabLayout) pricing().getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Held so the selected page can be checked once the benefits have loaded.
        final ViewPager pager = (ViewPager) pricing().getView().findViewById(R.id.pager);
        final MoreInfoFragment[] info = new MoreInfoFragment[1];
        // Waits until the MORE INFO fragment exists and its WebView has been given data by
        // loadData.
        waitFor("the benefits", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : pricing().getChildFragmentManager().getFragments()) {
                    if (f instanceof MoreInfoFragment && f.getView() != null) {
                        info[0] = (MoreInfoFragment) f;
                    }
                }
                return info[0] != null && Shadows.shadowOf((WebView) info[0].getView().findViewById(R.id.webview)).getLastLoadData() != null;
            }
        });
        assertEquals(1, pager.getCurrentItem());
        String token = host.getSharedPreferences("accessToken", 0).getString("accessToken", null);
        // The benefits shown must be the server's pricingBenefits for exam 1, fetched with the
        // user's stored token.
        assertEquals(api("GET", "api/v1/exams/1/pricing-benefits", token, null).path("pricingBenefits").asText(),
                Shadows.shadowOf((WebView) info[0].getView().findViewById(R.id.webview)).getLastLoadData().data);
        assertEquals(View.VISIBLE, info[0].getView().findViewById(R.id.success_story_layout).getVisibility());

        // Another attempt: the plans are loaded again for it, and the plan details are for it.
        view.findViewById(R.id.attempt_text).performClick();
        // The attempt list is a child dialog tagged "TAG", added after the attempt text is
        // clicked.
        waitFor("the attempts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pricing().getChildFragmentManager().findFragmentByTag("TAG") instanceof ExamAttemptSelectionPricingDialog;
            }
        });
        ExamAttemptSelectionPricingDialog dialog = (ExamAttemptSelectionPricingDialog) pricing().getChildFragmentManager().findFragmentByTag("TAG");
        RecyclerView attempts = (RecyclerView) dialog.getDialog().findViewById(R.id.recycler_view);
        // Laying out the RecyclerView makes its view holders exist, so position 1 can be read and
        // clicked.
        attempts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        attempts.layout(0, 0, 1080, 1000);
        assertEquals("December 2026", text(attempts.findViewHolderForAdapterPosition(1).itemView, R.id.exam_attempt));
        attempts.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Choosing position 1 changes the attempt label at once, before the plans for it are
        // reloaded.
        assertEquals("December 2026", text(view, R.id.attempt_text));
        subjectRow(view, "Mercantile Law").performClick();
        // The other attempt's plans arrive asynchronously, so the total is polled until it reads
        // the bundle price.
        waitFor("the plans of the other attempt", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(pricing().plansFragment.getView(), R.id.pay_text).equals("PAY ₹8,999");
            }
        });
        view.findViewById(R.id.pricing_detail_layout).performClick();
        Intent detail = nextStarted(host);
        assertEquals(PricingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the chosen attempt, whose id is 102, as a serializable extra.
        assertEquals(102L, ((ExamAttempt) detail.getSerializableExtra(ExamAttempt.TAG)).getId().longValue());
    }

    @Test
    public void planDetailsShowFeeSavingsAndValidity() throws Exception {
        // The VIEW PLANS path, where the plans live in PricingPlansActivity and not in the main
        // screen.
        View view = openPlans(true).getView();
        subjectRow(view, "Mercantile Law").performClick();
        view.findViewById(R.id.pricing_detail_layout).performClick();
        PricingDetailActivity detail = Robolectric.buildActivity(PricingDetailActivity.class, nextStarted(host)).setup().get();
        View screen = detail.getWindow().getDecorView();
        // With Mercantile Law unchecked the sums follow: course fee 7000 minus the saving of 1501
        // and a coupon of 0 leaves 5499.
        assertEquals("1 Subject selected", text(screen, R.id.no_of_selected_subject));
        assertEquals("₹7,000", text(screen, R.id.course_fee));
        assertEquals("₹1,501", text(screen, R.id.savings));
        assertEquals("₹0", text(screen, R.id.coupon_discount));
        assertEquals("₹5,499", text(screen, R.id.total_fee));
        assertEquals("PAY ₹5,499", text(screen, R.id.pay_text));
        // The June 2026 attempt's plans are valid for 200 days from today.
        Calendar validTill = Calendar.getInstance();
        // Adds 200 days to today and formats the date as "dd MMM yyyy" in English, matching the
        // screen's "Valid till" text.
        validTill.add(Calendar.DAY_OF_MONTH, 200);
        assertEquals("Valid till " + new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(validTill.getTime()),
                text(screen, R.id.valid_till_text));

        // PAY here orders the chosen subject plan.
        screen.findViewById(R.id.pay_text).performClick();
        final PricingDetailActivity from = detail;
        final Intent[] next = new Intent[1];
        // The order is created with a request, so the next screen is polled for until the response
        // starts it.
        waitFor("the order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted(from);
                return next[0] != null;
            }
        });
        assertEquals(PaymentActivity.class.getName(), next[0].getComponent().getClassName());
        CreateOrderResponse order = (CreateOrderResponse) next[0].getSerializableExtra(CreateOrderResponse.TAG);
        // The order is for the one subject still checked, with its price written with two
        // decimals.
        assertEquals("Fundamentals of Accounting", order.getPayUPayload().getProductinfo());
        assertEquals("5499.00", order.getPayUPayload().getAmount());
    }

    /** Types the code into the coupon dialog and taps APPLY. */
    private DialogFragment applyCoupon(View plans, String code) throws Exception {
        // A coupon dialog already open is reused, so a second call after a refused code types into
        // the same dialog.
        if (pricing().getChildFragmentManager().findFragmentByTag("PlansFragment") == null) {
            plans.findViewById(R.id.redeem_coupon_textview).performClick();
        }
        final DialogFragment[] dialog = new DialogFragment[1];
        waitFor("the coupon dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                dialog[0] = (DialogFragment) pricing().getChildFragmentManager().findFragmentByTag("PlansFragment");
                // Waits until the dialog's window is actually showing, since it is added
                // asynchronously.
                return dialog[0] != null && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing();
            }
        });
        // The dialog's show listener, which arms APPLY, runs from the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) dialog[0].getDialog().findViewById(R.id.input)).setText(code);
        ((AlertDialog) dialog[0].getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returned so the caller can read the dialog's error after the server answers.
        return dialog[0];
    }

    @Test
    public void couponLowersTheTotalUntilTheSelectionChanges() throws Exception {
        final View view = openPlans(false).getView();
        // An unknown code is sent; the dialog stays open and shows the server's refusal.
        final DialogFragment dialog = applyCoupon(view, "NOPE");
        waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextInputLayout) dialog.getDialog().findViewById(R.id.input_layout)).getError() != null;
            }
        });
        assertEquals("Invalid coupon code", ((TextInputLayout) dialog.getDialog().findViewById(R.id.input_layout)).getError().toString());
        // A refused coupon leaves the totals unchanged.
        assertEquals("PAY ₹8,999 | You've saved ₹3,001 | 2/2 Subjects", totals(view));

        // 10% of 8,999, rounded.
        applyCoupon(view, "SAVE10");
        waitFor("the coupon applied", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(view, R.id.redeem_coupon_textview).equals("SAVE10 COUPON APPLIED");
            }
        });
        // 10% of 8999 is 899.9, rounded to 900: 8999 − 900 = 8099 to pay, and the saving grows
        // from 3001 to 3901.
        assertEquals("PAY ₹8,099 | You've saved ₹3,901 | 2/2 Subjects", totals(view));
        assertEquals(View.VISIBLE, view.findViewById(R.id.cancel_coupon).getVisibility());

        // Changing the selection drops the coupon: the label resets and the cancel button is
        // hidden again.
        subjectRow(view, "Mercantile Law").performClick();
        assertEquals("PAY ₹5,499 | You've saved ₹1,501 | 1/2 Subjects", totals(view));
        assertEquals("Apply Coupon Code", text(view, R.id.redeem_coupon_textview));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.cancel_coupon).getVisibility());
    }

    /**
     * What the payment page's WebView does: posts the app's form to the payment URL, posts the page's
     * form on to the completion page and tells the app the page has finished; returns the order's txnid.
     */
    private static String payInWebView(PaymentActivity payment) throws Exception {
        // Needs the payment screen to have posted already, or postedUrl is null and opening the
        // URL fails.
        final WebView webView = (WebView) payment.findViewById(R.id.payment_web_view);
        ShadowPostingWebView shadow = Shadow.extract(webView);
        // Replays the app's form body to the same URL, as form-encoded data.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.postedUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        connection.getOutputStream().write(shadow.postedData);
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        // The "\\A" delimiter makes the Scanner return the whole body as one token, which is
        // parsed for the element whose id is finish.
        Element finish = Jsoup.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getElementById("finish");
        final String completion = finish.attr("action");
        assertEquals("post", finish.attr("method"));
        // The finish form's action is then posted to with no body, as the page's own submit would
        // post it.
        connection = (HttpURLConnection) new URL(completion).openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
        WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();
        // The app's WebViewClient reacts to the completion URL, and that decides which fragment
        // the payment screen shows.
        client.onPageFinished(webView, completion);
        // Everything after "txnid=" is taken, the +6 being that prefix's length, so
        // ".../done?txnid=abc" gives "abc"; txnid must be the last parameter.
        return completion.substring(completion.indexOf("txnid=") + 6);
    }

    private static <T extends Fragment> T shown(final PaymentActivity payment, final Class<T> type) throws Exception {
        // Waits until the container holds the requested fragment type and its view is created.
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = payment.getSupportFragmentManager().findFragmentById(R.id.container);
                return type.isInstance(f) && f.getView() != null;
            }
        });
        return type.cast(payment.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void payEndsUnpaidWithTheServersMessageAndRetryMakesANewOrder() throws Exception {
        final View view = openPlans(false).getView();
        // A flat coupon of 500 lowers the bundle from 8999 to 8499.
        applyCoupon(view, "FLAT500");
        waitFor("the coupon applied", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(view, R.id.pay_text).equals("PAY ₹8,499");
            }
        });
        view.findViewById(R.id.pay_text).performClick();
        final Intent[] next = new Intent[1];
        waitFor("the order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted(host);
                return next[0] != null;
            }
        });
        assertEquals(PaymentActivity.class.getName(), next[0].getComponent().getClassName());
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, next[0]).setup().get();
        ShadowPostingWebView posted = Shadow.extract(payment.findViewById(R.id.payment_web_view));
        // The payment form goes to the server's payment/_payment path.
        assertEquals(server.baseUrl() + "payment/_payment", posted.postedUrl);

        String order = payInWebView(payment);
        // The server leaves payments unconfirmed by default, so the first try ends in the failed
        // fragment.
        View failed = shown(payment, PaymentFailedFragment.class).getView();
        assertEquals("Payment failed: the bank did not confirm the payment", text(failed, R.id.error_message));
        // The order id shown is the txnid from the completion URL.
        assertEquals(order, text(failed, R.id.order_id));

        failed.findViewById(R.id.retry_button).performClick();
        final PaymentActivity screen = payment;
        // Retry puts the payment fragment back in the container for a new order, which must be in
        // place before paying again.
        waitFor("the new order's payment page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PaymentActivity.PaymentFragment;
            }
        });
        // The server now confirms payments; the finally block turns this off even when an
        // assertion fails, so later tests start unpaid.
        server.setPaid(true);
        try {
            String retried = payInWebView(payment);
            // A retry creates a new order, so its txnid differs from the failed one.
            assertFalse(order.equals(retried));
            View receipt = shown(payment, PaymentSuccessFragment.class).getView();
            assertEquals(retried, text(receipt, R.id.order_id));
            assertEquals("Asha Rao", text(receipt, R.id.bill_to));
            assertEquals("CPT complete", text(receipt, R.id.plan_name));
            // The receipt shows the flat coupon of 500 and the price of 8499 after it.
            assertEquals("500", text(receipt, R.id.coupon_discount));
            assertEquals("8499", text(receipt, R.id.price));
        } finally {
            server.setPaid(false);
        }
    }
}
