/*
 * Shows the pricing for one exam attempt and lets the user buy either the whole exam plan or a
 * chosen set of subject plans, with an optional coupon. onCreateView reads the attempt, exam and
 * PlanFormat from the arguments, fills the views and builds a RenderListView that owns the subject
 * list, the selection set and the click listeners. It then clicks the exam checkbox, so that
 * listener sets the opening totals. The checkbox listeners rewrite the BigDecimal totals held on
 * the fragment and call updatePrice to refresh the pay button and savings text, and the coupon
 * callbacks adjust totalPriceToPay on top of that. Paying posts a create-order request and opens
 * PaymentActivity, while picking another attempt refetches its plans and rebuilds RenderListView.
 */
package com.evlazo.screens.pricingPlan.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.evlazo.network.BaseHttpAgent;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.JsonParserHook;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.pricingPlan.activity.PaymentActivity;
import com.evlazo.screens.pricingPlan.activity.PricingDetailActivity;
import com.evlazo.screens.pricingPlan.adapter.PricingListAdapter;
import com.evlazo.screens.pricingPlan.dialog.CouponDialog;
import com.evlazo.screens.pricingPlan.models.AttemptPlans;
import com.evlazo.screens.pricingPlan.models.BigDecimalValues;
import com.evlazo.screens.pricingPlan.models.Plan;
import com.evlazo.screens.pricingPlan.models.coupon.CouponResponse;
import com.evlazo.screens.pricingPlan.models.formatters.CustomPlanSelectedData;
import com.evlazo.screens.pricingPlan.models.formatters.ExamPlan;
import com.evlazo.screens.pricingPlan.models.formatters.PlanFormat;
import com.evlazo.screens.pricingPlan.models.formatters.SubjectPlan;
import com.evlazo.screens.pricingPlan.models.postModels.CreateOrderRequest;
import com.evlazo.screens.pricingPlan.models.postModels.CreateOrderResponse;
import com.evlazo.screens.pricingPlan.viewHolder.SubjectLevelPricingPlanViewHolder;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TextViewUtils;
import com.evlazo.utils.UrlConstants;
import com.evlazo.views.SpTextViewRegular;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

/**
 * The BigDecimal totals are the fragment's shared price state: RenderListView's listeners rewrite
 * them, and the coupon callbacks and display methods read them.
 */
public class PlansFragment extends Fragment {
    private static final String TAG = PlansFragment.class.getSimpleName();

    /**
     * Kept so that a plans response can rebuild RenderListView against the same root view.
     */
    private View view;
    private PlanFormat planFormat;
    /**
     * Replaced on each plans response, and examCheckBox's listener is rebound to the new instance.
     */
    private RenderListView renderListView;
    private CheckBox examCheckBox;
    private ListView listView;
    private TextView attemptText;
    private ImageView attemptArrow;
    private LinearLayout attemptLayout;
    private TextView percentageOffView;
    private TextView originalExamPriceView;
    private TextView examSalePriceView;
    protected TextView payButton;
    private ExamAttempt examAttempt;
    private boolean subjectPriceConsidered;
    /**
     * The amount shown on the pay button and sent with the order. It is totalDiscountedPrice
     * rounded up to whole units, less couponDiscount while a coupon is applied.
     */
    protected BigDecimal totalPriceToPay = BigDecimal.ZERO;
    /**
     * Sum of the list prices of the current selection. When the exam box is checked and an exam
     * plan exists, this is the exam plan's list price alone.
     */
    protected BigDecimal totalDiscountedPrice = BigDecimal.ZERO;
    /**
     * Sum of the maximum retail prices for the same selection as totalDiscountedPrice.
     */
    protected BigDecimal totalRealPrice = BigDecimal.ZERO;
    /**
     * totalRealPrice minus totalPriceToPay, so an applied coupon raises it by the coupon discount.
     */
    protected BigDecimal totalAmountSaved = BigDecimal.ZERO;
    /**
     * Discount of the applied coupon, zero when there is none. It is passed on to
     * PricingDetailActivity.
     */
    protected BigDecimal couponDiscount = BigDecimal.ZERO;
    private TextView redeemCouponTextView;
    private ImageButton cancelCouponImageButton;
    /**
     * Set when the exam box is checked and cleared when it is unchecked. A subject uncheck reads
     * it to split the exam price back into subject prices.
     */
    private boolean examSelected;
    private LinearLayout pricingDetailLayout;
    private String selectedAttemptId;
    private String selectedAttemptName;
    private String couponCode;
    protected SpTextViewRegular totalAmountSpTextViewRegular;
    private String selectedExamCategoryName;
    private String examName;
    private String examId;
    private SpTextViewRegular numSubjectsSpTextViewRegular;
    /**
     * The selected subject count, both as plain text and as "n/total Subjects". updatePrice writes
     * both and they are forwarded to PricingDetailActivity.
     */
    protected String subjectCount;
    protected String subjectCountFormatted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry the attempt list, a PlanFormat and an ExamAttempt. loadViews
        // dereferences examAttempt, so the ExamAttempt argument is required.
        final ArrayList<ExamAttempt> attemptList = (ArrayList<ExamAttempt>) getArguments().getSerializable("attemptList");
        planFormat = (PlanFormat) getArguments().getSerializable(PlanFormat.TAG);
        examAttempt = (ExamAttempt) getArguments().getSerializable(ExamAttempt.TAG);
        examId = getArguments().getString("examId");
        examName = getArguments().getString("examName");
        selectedExamCategoryName = getArguments().getString("selectedExamCategory");
        view = inflater.inflate(R.layout.fragment_plans, container, false);
        // Views must be bound before setExamPrice and RenderListView run, since both write to
        // them.
        loadViews(view);
        setExamPrice();
        // The subject-plan count becomes RenderListView's totalSubjects, which decides when a
        // subject selection turns into the whole exam.
        renderListView = new RenderListView(view, planFormat.getSubjectPlans().size());
        setTotalPriceToPayInButton();
        attemptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (examAttempt != null) {
                    // Opens the attempt picker with the attempt list from the arguments; a choice
                    // comes back through onExamAttemptSelected.
                    ExamAttemptSelectionPricingDialog.checkAndShow(getFragmentManager(), attemptList);
                }
            }
        });

        examCheckBox.setOnClickListener(renderListView.examClickedListener);
        // performClick toggles the checkbox and then runs examClickedListener. The opening
        // selection and totals therefore come from the same code as a user tap on the exam box.
        examCheckBox.performClick();
        subjectPriceConsidered = true;
        return view;
    }


    /**
     * Only finds views and shows the attempt name. The cancel-coupon button starts hidden until a
     * coupon is applied.
     */
    private void loadViews(View view) {
        attemptText = (TextView) view.findViewById(R.id.attempt_text);
        attemptText.setText(examAttempt.getName().toString());
        attemptArrow = (ImageView) view.findViewById(R.id.attempt_arrow);
        attemptLayout = (LinearLayout) view.findViewById(R.id.attempt_layout);
        percentageOffView = (TextView) view.findViewById(R.id.percentage_off);
        originalExamPriceView = (TextView) view.findViewById(R.id.original_price);
        examSalePriceView = (TextView) view.findViewById(R.id.discounted_price);
        examCheckBox = (CheckBox) view.findViewById(R.id.exam_checkbox);
        listView = (ListView) view.findViewById(R.id.expandable_list_view);
        payButton = (TextView) view.findViewById(R.id.pay_text);
        redeemCouponTextView = (TextView) view.findViewById(R.id.redeem_coupon_textview);
        cancelCouponImageButton = (ImageButton) view.findViewById(R.id.cancel_coupon);
        pricingDetailLayout = (LinearLayout) view.findViewById(R.id.pricing_detail_layout);
        totalAmountSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.save_amount_text);
        numSubjectsSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.num_subjects_selected);

        cancelCouponImageButton.setVisibility(View.INVISIBLE);
    }


    public void setTotalPriceToPayInButton() {
        // BigDecimal.equals compares scale as well as value, so only a zero held at scale 2 (0.00)
        // hides the button. A zero at scale 0, as updatePrice produces, takes the else branch.
        if (totalPriceToPay.equals(new BigDecimal("0.00"))) {
            payButton.setVisibility(View.GONE);
        } else {
            payButton.setVisibility(View.VISIBLE);
            // ROUND_UP to scale 0 shows whole units, so 1299.10 is shown as 1300.
            payButton.setText("PAY "+TextViewUtils.addRsAndCommas(totalPriceToPay.setScale(0, BigDecimal.ROUND_UP), getActivity()));
            // The saved amount for the detail screen is measured against the amount to pay, so it
            // includes any coupon. The label below shows only real minus discounted.
            totalAmountSaved = totalRealPrice.subtract(totalPriceToPay);
            totalAmountSpTextViewRegular.setText("You've saved " + TextViewUtils.addRsAndCommas(totalRealPrice.subtract(totalDiscountedPrice).setScale(0, BigDecimal.ROUND_UP), getActivity()));
        }
    }


    /**
     * Strikes through the retail price view and fills the exam prices and percentage off. When
     * there is no exam plan, the price views keep their current text.
     */
    public void setExamPrice() {
        TextViewUtils.strike(originalExamPriceView);
        //Set original price and other details of Exam
        if (planFormat.getExamPlan() != null) {
            ExamPlan examPlan = planFormat.getExamPlan();
            originalExamPriceView.setText(TextViewUtils.addRsAndCommas(examPlan.getPlan().getMaxRetailPrice().setScale(0, BigDecimal.ROUND_UP), getActivity()));
            examSalePriceView.setText(TextViewUtils.addRsAndCommas(examPlan.getPlan().getListPrice().setScale(0, BigDecimal.ROUND_UP), getActivity()));
            // Percentage off is (retail - list) * 100 / retail, rounded up to a whole number.
            // Retail 1000 and list 750 give 25% Off; retail 1000 and list 667 give 33.3, which is
            // shown as 34.
            BigDecimal discountPercent = ((examPlan.getPlan().getMaxRetailPrice().subtract(examPlan.getPlan().getListPrice())).multiply(new BigDecimal(100)))
                    .divide(examPlan.getPlan().getMaxRetailPrice(), 0, BigDecimal.ROUND_UP);
            percentageOffView.setText(discountPercent.toString() + "% Off");
        }
    }

    /**
     * Reverses onCouponApplied by adding the discount back, so 1300 + 200 returns the total to
     * 1500. The label is rewritten after setTotalPriceToPayInButton so it shows totalAmountSaved,
     * which that call has just recomputed from the restored total.
     */
    public void onCancelCoupon(BigDecimal couponDiscount) {
        couponCode = null;
        totalPriceToPay = totalPriceToPay.add(couponDiscount);
        this.couponDiscount = BigDecimal.ZERO;
        setTotalPriceToPayInButton();
        totalAmountSpTextViewRegular.setText("You've saved "
                + TextViewUtils.addRsAndCommas(totalAmountSaved.setScale(0, BigDecimal.ROUND_UP), getActivity()));
    }

    /**
     * Subtracts the coupon discount from the current pay total, so 1500 - 200 gives 1300. With
     * totalRealPrice at 2000, setTotalPriceToPayInButton then sets totalAmountSaved to 700, and
     * the label below shows that figure in place of the text that call wrote.
     */
    public void onCouponApplied(CouponResponse couponResponse, String code) {
        couponCode = code;
        totalPriceToPay = totalPriceToPay.subtract(couponResponse.getCouponDiscount());
        couponDiscount = couponResponse.getCouponDiscount();
        setTotalPriceToPayInButton();
        totalAmountSpTextViewRegular.setText("You've saved "
                + TextViewUtils.addRsAndCommas(totalAmountSaved.setScale(0, BigDecimal.ROUND_UP), getActivity()));
    }


    /**
     * Owns the subject list adapter, the set of selected plans and the selection counters, and
     * installs the listeners for subjects, exam, coupon, detail and pay. A new instance replaces
     * the old one whenever the plans change, and each new instance reattaches every listener it
     * uses.
     */
    public final class RenderListView {

        /**
         * Number of subject plans. When selectedSubjects reaches it, the selection is turned into
         * the whole exam.
         */
        private int totalSubjects = 0;
        private int selectedSubjects = 0;
        private boolean allSelected = false;
        /**
         * The plans sent with the order. With the exam box checked it holds the exam plan, or
         * every subject plan if PlanFormat has no exam plan; otherwise it holds the checked
         * subject plans.
         */
        private HashSet<Plan> selectedPlans;
        /**
         * Set by onCouponApplied and cleared by cancelCoupon, which does nothing while this is
         * false.
         */
        private boolean isCouponApplied = false;
        private CouponResponse couponResponse;
        private PricingListAdapter adapter;
        /**
         * The coupon code as this instance's listeners see it. The pay and detail handlers inside
         * this class read this field, not the fragment's.
         */
        private String couponCode;

        private final View.OnClickListener couponClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CouponDialog couponDialog = new CouponDialog();
                // Hands the dialog this RenderListView, so the dialog can reach onCouponApplied
                // and the current selection.
                couponDialog.setRenderListView(RenderListView.this);
                couponDialog.show(getFragmentManager(), TAG);
            }
        };

        private final View.OnClickListener couponCancelListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelCoupon();
            }
        };

        /**
         * Handles a tap on a row or on its checkbox. A direct checkbox tap has already toggled the
         * box; a row tap toggles the checkbox found inside it, so both paths go on with the new
         * state.
         */
        private View.OnClickListener subjectOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CheckBox checkBox;
                    if (v instanceof CheckBox) {
                        checkBox = (CheckBox) v;
                    } else {
                        checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                        } else {
                            checkBox.setChecked(true);
                        }
                    }

                    // Every selection change first drops an applied coupon. Its discount is added
                    // back and the coupon UI is reset before the totals change.
                    cancelCoupon();
                    // The row's view holder is stored as the checkbox tag and gives the plan that
                    // was tapped.
                    SubjectLevelPricingPlanViewHolder subjectLevelPricingPlanViewHolder = (SubjectLevelPricingPlanViewHolder) checkBox.getTag();
                    if (checkBox.isChecked()) {
                        subjectPriceConsidered = true;
                        // Finds the adapter item with the same plan, marks it checked and adds its
                        // list and retail prices. The break stops at the first match, so a plan is
                        // counted only once.
                        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                            if ((((SubjectPlan) listView.getAdapter().getItem(i)).getSubjectPlan())
                                    .equals(subjectLevelPricingPlanViewHolder.getPlan())) {
                                ((SubjectPlan) listView.getAdapter().getItem(i)).getSubjectPlan().setCheckedState(true);
                                totalDiscountedPrice = totalDiscountedPrice.add(subjectLevelPricingPlanViewHolder.getPlan().getListPrice());
                                totalRealPrice = totalRealPrice.add(subjectLevelPricingPlanViewHolder.getPlan().getMaxRetailPrice());
                                selectedSubjects++;
                                selectedPlans.add(subjectLevelPricingPlanViewHolder.getPlan());
                                break;
                            }
                        }
                    } else {
                        // Unchecking a subject while the whole exam is selected unchecks the exam
                        // box and rebuilds the totals and selectedPlans from every subject plan.
                        // setChecked does not fire the OnClickListener, so examClickedListener
                        // does not run. selectedSubjects is still totalSubjects, so three subjects
                        // at 500 give 1500, and the loop below leaves 1000 with 2/3 selected.
                        if (examSelected) {
                            examSelected = false;
                            examCheckBox.setChecked(false);
                            totalDiscountedPrice = BigDecimal.ZERO;
                            totalRealPrice = BigDecimal.ZERO;
                            selectedPlans = new HashSet<>();
                            for (SubjectPlan subjectPlan : planFormat.getSubjectPlans()) {
                                totalDiscountedPrice = totalDiscountedPrice.add(subjectPlan.getSubjectPlan().getListPrice());
                                totalRealPrice = totalRealPrice.add(subjectPlan.getSubjectPlan().getMaxRetailPrice());
                                selectedPlans.add(subjectPlan.getSubjectPlan());
                            }
                        }


                        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                            if ((((SubjectPlan) listView.getAdapter().getItem(i)).getSubjectPlan())
                                    .equals(subjectLevelPricingPlanViewHolder.getPlan())) {
                                ((SubjectPlan) listView.getAdapter().getItem(i)).getSubjectPlan().setCheckedState(false);
                                totalDiscountedPrice = totalDiscountedPrice.subtract(subjectLevelPricingPlanViewHolder.getPlan().getListPrice());
                                totalRealPrice = totalRealPrice.subtract(subjectLevelPricingPlanViewHolder.getPlan().getMaxRetailPrice());
                                selectedSubjects--;
                                selectedPlans.remove(subjectLevelPricingPlanViewHolder.getPlan());
                                break;
                            }
                        }
                    }

                    // Once every subject is checked, performClick toggles the exam box and runs
                    // examClickedListener. With the box turned on, that listener swaps the subject
                    // sum for the exam plan's price and does its own refresh, so the else branch
                    // is skipped.
                    if (selectedSubjects == totalSubjects) {
                        examCheckBox.performClick();
                    } else {
                        updatePrice();
                        if(adapter!=null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    AppUtils.log(PlansFragment.class.getSimpleName(), e);
                }
            }
        };


        /**
         * Runs after the exam checkbox has toggled. When checked, it marks every subject row
         * checked and prices the selection as the exam plan; when unchecked, it clears every row
         * and zeroes the totals and the count.
         */
        private View.OnClickListener examClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    cancelCoupon();
                    CheckBox checkBox = (CheckBox) v;
                    if (checkBox.isChecked() && listView.getAdapter() != null) {
                        examSelected = true;
                        // Starts a fresh set so that subject plans picked earlier are not sent
                        // alongside the exam plan.
                        selectedPlans = new HashSet<>();
                        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                            ((SubjectPlan) listView.getAdapter().getItem(i)).getSubjectPlan().setCheckedState(true);
                        }

                        // Like setExamPrice, this tolerates a missing exam plan; every subject
                        // plan is then selected and summed instead.
                        if (planFormat.getExamPlan() != null) {
                            totalDiscountedPrice = planFormat.getExamPlan().getPlan().getListPrice();
                            totalRealPrice = planFormat.getExamPlan().getPlan().getMaxRetailPrice();
                            selectedPlans.add(planFormat.getExamPlan().getPlan());
                        } else {
                            totalDiscountedPrice = BigDecimal.ZERO;
                            totalRealPrice = BigDecimal.ZERO;
                            for (SubjectPlan subjectPlan : planFormat.getSubjectPlans()) {
                                totalDiscountedPrice = totalDiscountedPrice.add(subjectPlan.getSubjectPlan().getListPrice());
                                totalRealPrice = totalRealPrice.add(subjectPlan.getSubjectPlan().getMaxRetailPrice());
                                selectedPlans.add(subjectPlan.getSubjectPlan());
                            }
                        }

                        // All subjects count as selected, so the next subject uncheck takes the
                        // examSelected path and counts down from the full number.
                        selectedSubjects = totalSubjects;
                    } else {
                        examSelected = false;
                        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                            ((SubjectPlan) listView.getAdapter().getItem(i)).getSubjectPlan().setCheckedState(false);
                        }


                        totalDiscountedPrice = BigDecimal.ZERO;
                        totalRealPrice = BigDecimal.ZERO;
                        selectedSubjects = 0;
                        // Without an exam plan the set holds only subject plans and is emptied.
                        // Otherwise only the exam plan is removed from it.
                        if (planFormat.getExamPlan() == null) {
                            selectedPlans.clear();
                        } else if (selectedPlans.contains(planFormat.getExamPlan().getPlan())) {
                            selectedPlans.remove(planFormat.getExamPlan().getPlan());
                        }

                    }

                    // Refreshes the price texts, then redraws the rows so their checkboxes show
                    // the new checked states.
                    updatePrice();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    AppUtils.log(PlansFragment.class.getSimpleName(), e);
                }
            }
        };


        /**
         * adapter is still null in a new instance, so each construction attaches a fresh
         * PricingListAdapter over the current subject plans. It then sizes the list and installs
         * the detail, coupon and pay listeners, which replace any set by an earlier instance.
         */
        public RenderListView(View view, int size) {
            this.totalSubjects = size;
            selectedPlans = new HashSet<>();
            if (adapter == null) {
                adapter = new PricingListAdapter(getActivity(), R.layout.list_item_plan, planFormat.getSubjectPlans(),subjectOnClickListener);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            // Grows the ListView to fit every row, so the rows show without scrolling inside the
            // list.
            setListViewHeightBasedOnChildren(listView);
            pricingDetailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gathers the current totals, selection, plan data and coupon into extras for
                    // PricingDetailActivity. couponCode here is this RenderListView's field.
                    BigDecimalValues bigDecimalValues = new BigDecimalValues();
                    bigDecimalValues.setTotalPriceToPay(totalPriceToPay);
                    bigDecimalValues.setTotalSaveDecimal(totalAmountSaved);
                    bigDecimalValues.setCouponDiscountDecimal(couponDiscount);
                    Intent intent = new Intent(getActivity(), PricingDetailActivity.class);
                    intent.putExtra(CustomPlanSelectedData.TAG, new CustomPlanSelectedData(new HashSet<>(), selectedPlans, totalDiscountedPrice, totalRealPrice));
                    intent.putExtra(PlanFormat.TAG, planFormat);
                    intent.putExtra(ExamAttempt.TAG, examAttempt);
                    intent.putExtra("selectedExamCategory", selectedExamCategoryName);
                    intent.putExtra("examName", examName);
                    intent.putExtra("examId", examId);
                    intent.putExtra("couponCode", couponCode);
                    intent.putExtra("bigDecimalValues", bigDecimalValues);
                    intent.putExtra("subjectSelectedFormatted", subjectCountFormatted);
                    intent.putExtra("subjectSelected", subjectCount);
                    getActivity().startActivity(intent);
                }
            });

            redeemCouponTextView.setOnClickListener(couponClickListener);

            cancelCouponImageButton.setOnClickListener(couponCancelListener);

            handlePaymentClick();
        }


        /**
         * Returns the live set, not a copy, so callers see later selection changes.
         */
        public HashSet<Plan> getSelectedPlanHashSet() {
            return selectedPlans;
        }

        /**
         * With a nonzero total, the pay handler logs a click event with the plan ids and posts a
         * create-order request. On success it saves the chosen attempt in the background and opens
         * PaymentActivity.
         */
        private void handlePaymentClick() {
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BigDecimal.equals compares scale too, so this matches the scale-0 zero that
                    // updatePrice produces.
                    if (totalPriceToPay.equals(BigDecimal.ZERO)) {
                        Toast.makeText(getActivity(), "Select plan for the subject you want to purchase", Toast.LENGTH_LONG).show();
                    } else {
                        Properties props = new Properties();
                        props.put("Property Plan Ids", getPlanIds());
                        SegmentIOUtils.sendClickEvent(getActivity(), "Clicked on Pay", props);


                        // The order lines come from selectedPlans, so when the exam box is checked
                        // and an exam plan exists, that plan alone is sent.
                        ArrayList<Plan> planList = new ArrayList<Plan>(selectedPlans);
                        final CreateOrderRequest createOrderRequest = new CreateOrderRequest(couponCode, examAttempt.getId(), totalPriceToPay, planList);
                        // Plans are serialized with Plan.PlanImageMixin applied. The same string
                        // is posted here and passed to PaymentActivity.
                        final String createOrderRequestString = JsonHandler.stringifyMixIn(createOrderRequest, new AbstractMap.SimpleEntry<Class<?>, Class<?>>(Plan.class, Plan.PlanImageMixin.class));
                        SimpleHttpAgent<CreateOrderResponse> createOrderAgent = new SimpleHttpAgent<>(getActivity(),
                                UrlConstants.CREATE_ORDER,
                                new ResponseListener<CreateOrderResponse>() {
                                    @Override
                                    public void response(CreateOrderResponse responseObject) {
                                        //Save the selected exam and attempt once the order is created.
                                        new AsyncTask<Void, Void, SelectedAttempt>() {

                                            @Override
                                            protected SelectedAttempt doInBackground(Void... params) {
                                                SelectedAttempt selectedAttempt;


                                                // The fragment may have left its activity by the
                                                // time this runs. Then nothing is saved, and
                                                // onPostExecute skips the bus post.
                                                if (getActivity() != null) {
                                                    // The record id is drawn from Random.nextLong, so it
                                                    // is not derived from the attempt id.
                                                    Random rand = new Random();
                                                    selectedAttempt = new SelectedAttempt(rand.nextLong(), examId, examAttempt.getId().toString(), examAttempt.getName(),
                                                            examName, true);
                                                    selectedAttempt.setExamAttemptId(examAttempt.getId().toString());
                                                    selectedAttempt.setExamAttemptName(examAttempt.getName());
                                                    // Mirrors the selection into the selectedExamData
                                                    // preferences (mode 0 is Context.MODE_PRIVATE).
                                                    // apply writes them asynchronously.
                                                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("selectedExamData", 0).edit();
                                                    editor.putString("selectedAttempt", selectedAttempt.getExamAttemptName());
                                                    editor.putString("selectedExam", selectedAttempt.getExamName());
                                                    editor.putString("selectedExamId", selectedAttempt.getExamId());
                                                    editor.putString("selectedAttemptId", selectedAttempt.getId().toString());
                                                    editor.apply();
                                                    // Starts DbHandler if it has not been started yet,
                                                    // so getDbHandler has an instance to save through.
                                                    if (!DbHandler.isStarted()) {
                                                        DbHandler.start(getActivity());
                                                    }
                                                    DbHandler.getDbHandler().saveSelectedAttempt(selectedAttempt);
                                                } else {
                                                    selectedAttempt = null;
                                                }

                                                return selectedAttempt;
                                            }

                                            @Override
                                            protected void onPostExecute(SelectedAttempt selectedAttempt) {
                                                // onPostExecute runs on the main thread, so the
                                                // saved attempt is posted on the application bus
                                                // from there.
                                                if (selectedAttempt != null) {
                                                    MainApplication.BUS.register(this);
                                                    MainApplication.BUS.post(selectedAttempt);
                                                    MainApplication.BUS.register(this);
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        // Checked because the response can arrive after the
                                        // fragment has left its activity.
                                        if (getActivity() != null) {
                                            Intent intent = new Intent(getActivity(), PaymentActivity.class);
                                            intent.putExtra(CreateOrderResponse.TAG, responseObject);
                                            intent.putExtra("create_order_string", createOrderRequestString);
                                            intent.putExtra("Plan Ids", getPlanIds());
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                },
                                new ContextErrorListener() {
                                    @Override
                                    public void handleError(int statusCode, String message) {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        // 408 falls through to 0, so a timeout and a missing
                                        // connection both show the no-network dialog. 500 shows
                                        // the API failure dialog, and any other code shows a short
                                        // toast.
                                        switch (statusCode) {
                                            case 408:
                                                /**
                                                 * 408 -> Request Timed Out.
                                                 * 0 -> No data Connection
                                                 */
                                            case 0:
                                                NoNetDialogFragment.checkAndShow(getActivity().getSupportFragmentManager());
                                                break;
                                            case 500:
                                                ApiFatiFragment.checkAndShow(getActivity().getFragmentManager());
                                                break;
                                            default:
                                                Toast.makeText(getActivity(), "some error occurred while loading data", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }, CreateOrderResponse.class);
                        createOrderAgent.post(createOrderRequestString);
                    }
                }
            });
        }

        /**
         * Measures each row through the adapter, passing the previous view back as convertView. It
         * sets the ListView height to the row heights plus one divider per row plus 150dp; at
         * density 2, dp150 is 301 px, and four 120 px rows with 2 px dividers give 480 + 8 + 301 =
         * 789 px.
         */
        public void setListViewHeightBasedOnChildren(ListView listView) {
            ListAdapter listAdapter = listView.getAdapter();
            // Without an adapter there is nothing to measure, and the height is left as it is.
            if (listAdapter == null)
                return;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

            View listItem = null;
            int height = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                listItem = listAdapter.getView(i, listItem, listView);
                if (i == 0) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                height += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();


            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            int dp150 = (int) (150 * metrics.density + 1);

            layoutParams.height = height + ((listView.getDividerHeight() * (listAdapter.getCount()))) + dp150;

            listView.setLayoutParams(layoutParams);
            listView.requestLayout();
        }

        /**
         * Rounds totalDiscountedPrice up to whole units as the pay total, so 1499.50 becomes 1500,
         * and disables pay and coupon while the total is zero. With totalRealPrice at 2000, the
         * label shows 500.50 rounded up to 501, while totalAmountSaved is 500. Any coupon
         * reduction is overwritten, so the listeners cancel the coupon first.
         */
        private synchronized void updatePrice() {

            totalPriceToPay = totalDiscountedPrice.setScale(0, BigDecimal.ROUND_UP);

            // setScale(0) above makes a zero total compare equal to BigDecimal.ZERO here.
            if (totalPriceToPay.equals(BigDecimal.ZERO)) {
                payButton.setEnabled(false);
                redeemCouponTextView.setEnabled(false);
                payButton.setAlpha(.6f);
            } else {
                redeemCouponTextView.setEnabled(true);
                payButton.setEnabled(true);
                payButton.setAlpha(1f);
            }

            payButton.setText("PAY " + TextViewUtils.addRsAndCommas(totalPriceToPay.setScale(0, BigDecimal.ROUND_UP), getActivity()));

            totalAmountSaved = totalRealPrice.subtract(totalPriceToPay);
            totalAmountSpTextViewRegular.setText("You've saved " + TextViewUtils.addRsAndCommas(totalRealPrice.subtract(totalDiscountedPrice).setScale(0, BigDecimal.ROUND_UP), getActivity()));

            // For example, 2 of 5 subjects gives subjectCount "2" and subjectCountFormatted "2/5
            // Subjects".
            subjectCount = selectedSubjects+"";
            subjectCountFormatted = selectedSubjects + "/" + totalSubjects + " Subjects";
            numSubjectsSpTextViewRegular.setText(subjectCountFormatted);
        }

        /**
         * Records the coupon and removes the redeem link's listener, so the coupon dialog cannot
         * be opened again. It then lets the fragment subtract the discount and switches the link
         * text and icon to the applied state, with the cancel button shown.
         */
        public void onCouponApplied(CouponResponse couponResponse, String couponCode) {
            isCouponApplied = true;
            redeemCouponTextView.setOnClickListener(null);
            this.couponResponse = couponResponse;
            this.couponCode = couponCode;
            redeemCouponTextView.setText(couponResponse.getCouponDiscount().toString());
            PlansFragment.this.onCouponApplied(couponResponse, couponCode);
            redeemCouponTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            redeemCouponTextView.setText(couponCode + " COUPON APPLIED");
            cancelCouponImageButton.setVisibility(View.VISIBLE);
        }

        /**
         * Does nothing unless a coupon is applied, so every selection listener can call it without
         * checking. The discount is read before couponResponse is nulled, then handed to the
         * fragment to add back to the pay total, and the redeem link gets its icon and listener
         * back.
         */
        public void cancelCoupon() {
            if (isCouponApplied) {
                isCouponApplied = false;
                BigDecimal discount = couponResponse.getCouponDiscount();
                couponResponse = null;
                couponCode = null;
                redeemCouponTextView.setText("Apply Coupon Code");
                redeemCouponTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_coupon_blue_24dp), null, null, null);
                cancelCouponImageButton.setVisibility(View.INVISIBLE);
                redeemCouponTextView.setOnClickListener(couponClickListener);
                PlansFragment.this.onCancelCoupon(discount);
            }
        }

        /**
         * One id per selected plan, in the HashSet's iteration order, which is not defined. The
         * list is used for the analytics event and the PaymentActivity extra.
         */
        private ArrayList<Integer> getPlanIds() {
            ArrayList<Integer> planIds = new ArrayList<>();
            for (Plan plan : selectedPlans) {
                planIds.add(plan.getId());
            }
            return planIds;
        }
    }


    /**
     * Switches to another attempt. The label updates at once, then that attempt's plans are
     * fetched; the response resets all totals, rebuilds RenderListView and the exam price, and
     * reselects the exam through the checkbox.
     */
    public void onExamAttemptSelected(ExamAttempt selectedAttempt) {
        examAttempt = selectedAttempt;
        selectedAttemptId = String.valueOf(selectedAttempt.getId());
        selectedAttemptName = selectedAttempt.getName();
        attemptText.setText(selectedAttemptName);

        BaseHttpAgent<PlanFormat> plansAgent = new BaseHttpAgent<PlanFormat>(getActivity(), new HashMap<String, String>(),
                MessageFormat.format(UrlConstants.GET_PLANS, selectedAttempt.getId()), new ResponseListener<PlanFormat>() {
            @Override
            public void response(PlanFormat responseObject) {
                // The response may arrive after the fragment is detached, and the view updates are
                // then skipped.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                planFormat = responseObject;

                // All totals are zeroed so that nothing carries over from the previous attempt's
                // plans.
                totalPriceToPay = BigDecimal.ZERO;
                totalDiscountedPrice = BigDecimal.ZERO;
                totalRealPrice = BigDecimal.ZERO;
                totalAmountSaved = BigDecimal.ZERO;
                couponDiscount = BigDecimal.ZERO;

                // The new instance starts with no selected subjects, an empty selection set and no
                // coupon. It reattaches the adapter and listeners for the new planFormat.
                renderListView = new RenderListView(view, planFormat.getSubjectPlans().size());
                setExamPrice();

                examCheckBox.setOnClickListener(renderListView.examClickedListener);
                // The exam listener has to run so the box ends up checked. An unchecked box needs
                // one click, while a checked box is clicked twice: the first click clears the
                // selection and the second reselects against the new plans.
                if (!examCheckBox.isChecked()) {
                    examCheckBox.performClick();
                } else {
                    examCheckBox.performClick();
                    examCheckBox.performClick();
                }
                setTotalPriceToPayInButton();
                // The new RenderListView has no coupon recorded, so its cancelCoupon does nothing.
                // The fragment's coupon code and the coupon UI are therefore reset here.
                cancelCouponOnAttemptChange();
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int statusCode, String message) {
                if (getActivity() == null) {
                    return;
                }
                // Handles 408, 0 and 500 like the order error handler, but ignores other codes
                // without a toast.
                switch (statusCode) {
                    case 408:
                    /**
                     * 408 -> Request Timed Out.
                     * 0 -> No data Connection
                     */
                    case 0:
                        NoNetDialogFragment.checkAndShow(getActivity().getSupportFragmentManager());
                        break;
                    case 500:
                        ApiFatiFragment.checkAndShow(getActivity().getFragmentManager());
                        break;
                }
            }
        }, PlanFormat.class, new JsonParserHook<PlanFormat>() {
            @Override
            public PlanFormat overRideJsonParsing(String jsonStr) {
                AttemptPlans attemptPlans = JsonHandler.parseNormal(jsonStr, AttemptPlans.class);
                return PlanFormat.format(attemptPlans);
            }
        });
        plansAgent.get();
    }

    /**
     * Clears the fragment's coupon code and restores the redeem link's text and icon, hiding the
     * cancel button again. couponDiscount was already zeroed in the response handler.
     */
    private void cancelCouponOnAttemptChange() {
        couponCode = null;
        redeemCouponTextView.setText("Apply Coupon Code");
        redeemCouponTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_coupon_blue_24dp), null, null, null);
        cancelCouponImageButton.setVisibility(View.INVISIBLE);
    }
}
