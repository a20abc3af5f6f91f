/*
 * Shows the price breakdown for the plans picked on the previous screen and starts checkout for
 * them. onCreate reads the plan selection, price totals, coupon and exam details from the Intent
 * extras, binds the views in loadViews, fills them in updateValues, then wires the pay button. A
 * tap with a non-zero total logs an analytics event and posts a create-order request. On success,
 * one step stores the attempt as selected on a background thread (preferences, database, event
 * bus) while another opens PaymentActivity with the response and the exact request JSON. loadViews
 * must run before anything touches payButton or the other view fields, since it is what assigns
 * them.
 */
package com.evlazo.screens.pricingPlan.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.segment.analytics.Properties;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.pricingPlan.models.BigDecimalValues;
import com.evlazo.screens.pricingPlan.models.Plan;
import com.evlazo.screens.pricingPlan.models.coupon.CouponResponse;
import com.evlazo.screens.pricingPlan.models.formatters.CustomPlanSelectedData;
import com.evlazo.screens.pricingPlan.models.formatters.PlanFormat;
import com.evlazo.screens.pricingPlan.models.postModels.CreateOrderRequest;
import com.evlazo.screens.pricingPlan.models.postModels.CreateOrderResponse;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TextViewUtils;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Random;

public class PricingDetailActivity extends AppCompatActivity {

    private TextView noSelectedSubjectText;
    private TextView savings;
    private TextView couponDiscount;
    private TextView totalFee;
    private TextView validTillText;
    private TextView courseFee;
    private TextView payButton;
    private TextView numSubjectsSpTextViewRegular;
    private TextView totalSavedText;
    private ExamAttempt examAttempt;
    private String examId;
    private String selectedExamCategoryName;
    private String examName;
    private Toolbar toolbar;
    private String couponCode;
    /**
     * Copied once from bigDecimalValues in onCreate; the pay checks and the order request read
     * this copy, while updateValues reads the totals from bigDecimalValues directly.
     */
    private BigDecimal totalPriceToPay;
    private BigDecimalValues bigDecimalValues;
    /**
     * Arrives as a string and is parsed with Integer.valueOf in updateValues to pick singular or
     * plural wording, so a non-numeric extra throws NumberFormatException there.
     */
    private String subjectCount;
    private PlanFormat planFormat;
    private String subjectCountFormatted;
    private CouponResponse couponResponse;
    /**
     * May be null if the Intent lacks the extra; getPlanIds and the order builder treat null as an
     * empty plan list.
     */
    private CustomPlanSelectedData subjectPlanSelectedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_details);
        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);
        subjectPlanSelectedData = (CustomPlanSelectedData) getIntent().getSerializableExtra(CustomPlanSelectedData.TAG);
        examAttempt = (ExamAttempt) getIntent().getSerializableExtra(ExamAttempt.TAG);
        examId = getIntent().getStringExtra("examId");
        selectedExamCategoryName = getIntent().getStringExtra("selectedExamCategory");
        examName = getIntent().getStringExtra("examName");
        couponCode = getIntent().getStringExtra("couponCode");
        bigDecimalValues = (BigDecimalValues) getIntent().getSerializableExtra("bigDecimalValues");
        subjectCount = getIntent().getStringExtra("subjectSelected");
        planFormat = (PlanFormat) getIntent().getSerializableExtra(PlanFormat.TAG);
        subjectCountFormatted = getIntent().getStringExtra("subjectSelectedFormatted");
        // The bigDecimalValues extra is required, since this line dereferences it before any view
        // is set up.
        totalPriceToPay = bigDecimalValues.getTotalPriceToPay();
        loadViews();
        // BigDecimal.equals also compares scale, so only a zero of scale 0 disables the button; a
        // total such as 0.00 leaves it enabled, which is why the click handler repeats the check.
        if (totalPriceToPay.equals(BigDecimal.ZERO)) {
            payButton.setEnabled(false);
            payButton.setAlpha(0.6F);
        } else {
            payButton.setEnabled(true);
            payButton.setAlpha(1);
        }
        updateValues();
        ArrayList<Plan> plans = new ArrayList<>();

        if (subjectPlanSelectedData != null) {
            plans.addAll(subjectPlanSelectedData.getSubjectPlanHashSet());
        }

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the total is zero, no request is sent and the user is prompted to select a
                // plan instead.
                if (totalPriceToPay.equals(BigDecimal.ZERO)) {
                    Toast.makeText(PricingDetailActivity.this, "Select plan for the subject you want to purchase", Toast.LENGTH_LONG).show();
                } else {
                    Properties properties = new Properties();
                    properties.put("Property Plan Ids", getPlanIds());
                    SegmentIOUtils.sendClickEvent(PricingDetailActivity.this, "Clicked on Pay", properties);
                    // The list is rebuilt at tap time from the selection's hash set, so plan order
                    // follows the set's iteration order, the same order getPlanIds reports.
                    ArrayList<Plan> plans = new ArrayList<>();
                    if (subjectPlanSelectedData != null) {
                        plans.addAll(subjectPlanSelectedData.getSubjectPlanHashSet());
                    }
                    CreateOrderRequest createOrderRequest = new CreateOrderRequest(couponCode,
                            examAttempt.getId(),
                            totalPriceToPay, plans);
                    // Serialized with Plan.PlanImageMixin mixed into Plan; this one string is both
                    // posted and forwarded to PaymentActivity, so the next screen receives exactly
                    // what the server got.
                    final String createOrderRequestString = JsonHandler.stringifyMixIn(createOrderRequest, new AbstractMap.SimpleEntry<Class<?>, Class<?>>(Plan.class, Plan.PlanImageMixin.class));

                    final SimpleHttpAgent<CreateOrderResponse> objectSimpleHttpAgent =
                            new SimpleHttpAgent<CreateOrderResponse>(PricingDetailActivity.this, UrlConstants.CREATE_ORDER,
                                    new ResponseListener<CreateOrderResponse>() {
                                        @Override
                                        public void response(CreateOrderResponse responseObject) {
                                            // Runs on the thread pool executor so the preference
                                            // commit and database write stay off the main thread;
                                            // the navigation below does not wait for it.
                                            new AsyncTask<Void, Void, SelectedAttempt>() {
                                                @Override
                                                protected void onPostExecute(SelectedAttempt selectedAttempt) {
                                                    if (selectedAttempt != null) {
                                                        // onPostExecute runs on the main thread, so the
                                                        // saved attempt is broadcast on the application bus
                                                        // from there; it is skipped when doInBackground
                                                        // returned null.
                                                        MainApplication.BUS.register(this);
                                                        MainApplication.BUS.post(selectedAttempt);
                                                        MainApplication.BUS.unregister(this);
                                                    }
                                                }

                                                @Override
                                                protected SelectedAttempt doInBackground(Void... params) {
                                                    // The first constructor argument is a fresh random
                                                    // long on every order; no check against existing
                                                    // rows is made.
                                                    Random random = new Random();
                                                    SelectedAttempt selectedAttempt = null;
                                                    if (getApplicationContext() != null) {
                                                        selectedAttempt = new SelectedAttempt(random.nextLong(), examId,
                                                                examAttempt.getId().toString(), examAttempt.getName(),
                                                                examName, true);
                                                        selectedAttempt.setExamAttemptId(examAttempt.getId().toString());
                                                        selectedAttempt.setExamAttemptName(examAttempt.getName());
                                                        // Writes to the same "selectedExamData" file whose
                                                        // "selectedExam" key PricingPlansActivity reads for
                                                        // its toolbar title.
                                                        SharedPreferences sharedPreferences = getSharedPreferences("selectedExamData", MODE_PRIVATE);
                                                        SharedPreferences.Editor selectedExamDataEditor = sharedPreferences.edit();
                                                        selectedExamDataEditor.putString("selectedAttempt", selectedAttempt.getExamAttemptName());
                                                        selectedExamDataEditor.putString("selectedExam", selectedAttempt.getExamName());
                                                        selectedExamDataEditor.putString("selectedExamId", selectedAttempt.getExamId());
                                                        selectedExamDataEditor.putString("selectedAttemptId", selectedAttempt.getId().toString());
                                                        // commit writes synchronously, which is acceptable
                                                        // because this runs off the main thread.
                                                        selectedExamDataEditor.commit();
                                                        // The database is started lazily with the
                                                        // application context if no earlier screen has
                                                        // started it.
                                                        if (!DbHandler.isStarted()) {
                                                            DbHandler.start(getApplicationContext());
                                                        }
                                                        DbHandler.getDbHandler().saveSelectedAttempt(selectedAttempt);
                                                    }
                                                    return selectedAttempt;
                                                }
                                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            // Reached right after the task is launched, so
                                            // PaymentActivity can open before the attempt is
                                            // saved.
                                            if (getApplicationContext() != null) {
                                                Intent intent = new Intent(PricingDetailActivity.this, PaymentActivity.class);
                                                intent.putExtra(CreateOrderResponse.TAG, responseObject);
                                                intent.putExtra("create_order_string", createOrderRequestString);
                                                intent.putExtra("Plan Ids", getPlanIds());
                                                startActivity(intent);
                                            }
                                        }
                                    },
                                    new ContextErrorListener() {
                                        @Override
                                        public void handleError(int status, String statusText) {
                                            // A 408 or status 0 is treated as no network and shows
                                            // the retry dialog; a 500 shows the API failure
                                            // fragment through the framework fragment manager; any
                                            // other status shows a short toast.
                                            if (status == 408 || status == 0) {
                                                NoNetDialogFragment.checkAndShow(getSupportFragmentManager());
                                            } else if (status == 500) {
                                                ApiFatiFragment.checkAndShow(getFragmentManager());
                                            } else {
                                                Toast.makeText(PricingDetailActivity.this, "some error occurred while loading data", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    },
                                    CreateOrderResponse.class);
                    objectSimpleHttpAgent.post(createOrderRequestString);
                }
            }
        });
    }

    /**
     * Installs the toolbar as the action bar with the title "Pricing for " plus the exam name in
     * the regular font and a close icon as the up indicator, then binds every TextView field.
     */
    private void loadViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        SpannableString toolbarTitle = new SpannableString("Pricing for " + examName);
        toolbarTitle.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY
                        .getFont("fontRegular")),
                0, toolbarTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.getSupportActionBar().setTitle(toolbarTitle);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
        noSelectedSubjectText = ((TextView) findViewById(R.id.no_of_selected_subject));
        validTillText = ((TextView) findViewById(R.id.valid_till_text));
        courseFee = ((TextView) findViewById(R.id.course_fee));
        savings = (TextView) findViewById(R.id.savings);
        couponDiscount = ((TextView) findViewById(R.id.coupon_discount));
        totalFee = (TextView) findViewById(R.id.total_fee);
        numSubjectsSpTextViewRegular = (TextView) findViewById(R.id.num_subjects_selected);
        totalSavedText = (TextView) findViewById(R.id.save_amount_text);
        payButton = (TextView) findViewById(R.id.pay_text);
    }

    /**
     * Every amount is rounded up to a whole unit before formatting, e.g. a total of 1499.20 is
     * shown as 1500 on both the pay button and the total row.
     */
    private void updateValues() {
        numSubjectsSpTextViewRegular.setText(subjectCountFormatted);
        payButton.setText("PAY " + TextViewUtils.addRsAndCommas(bigDecimalValues.getTotalPriceToPay().setScale(0, RoundingMode.UP),
                this));
        totalSavedText.setText("You've saved " + TextViewUtils.addRsAndCommas(bigDecimalValues.getTotalSaveDecimal().setScale(0, RoundingMode.UP), this));
        // With subjectCount "1" this shows "1 Subject selected"; with "3" it shows "3 Subjects
        // selected".
        if (Integer.valueOf(subjectCount) == 1) {
            noSelectedSubjectText.setText(subjectCount + " Subject selected");
        } else {
            noSelectedSubjectText.setText(subjectCount + " Subjects selected");
        }
        validTillText.setText("Valid till " + TextViewUtils.timeStampInSecondsToDate(planFormat.getAttemptValidity()));
        courseFee.setText("" + TextViewUtils.addRsAndCommas(subjectPlanSelectedData.getTotalRealPrice().setScale(0, RoundingMode.UP), this));
        // Savings are the real price minus the discounted price, rounded up: 2000 minus 1500.40 is
        // 499.60, shown as 500.
        savings.setText("" + TextViewUtils.addRsAndCommas(subjectPlanSelectedData.getTotalRealPrice().subtract(subjectPlanSelectedData.getTotalDiscountedPrice()).setScale(0, RoundingMode.UP), this));
        couponDiscount.setText("" + TextViewUtils.addRsAndCommas(bigDecimalValues.getCouponDiscountDecimal().setScale(0, RoundingMode.UP), this));
        totalFee.setText(TextViewUtils.addRsAndCommas(bigDecimalValues.getTotalPriceToPay().setScale(0, RoundingMode.UP), this));
    }

    /**
     * Collects plan ids in the set's iteration order, or an empty list when there is no selection;
     * used for the analytics property and the "Plan Ids" extra to PaymentActivity.
     */
    private ArrayList<Integer> getPlanIds() {
        ArrayList<Integer> planIds = new ArrayList<>();
        if (subjectPlanSelectedData != null) {
            for (Plan plan : subjectPlanSelectedData.getSubjectPlanHashSet()) {
                planIds.add(plan.getId());
            }
        }
        return planIds;
    }
}
