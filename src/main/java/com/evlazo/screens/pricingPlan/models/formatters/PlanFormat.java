/*
 * Builds a display model from an AttemptPlans. It first maps each of the exam's units to its
 * subject. It then reads the plans of the first attempt-validity setting and sorts each plan into
 * the exam plan, a per-subject list of unit plans, or a per-subject subject plan. Finally it pairs
 * each subject plan with its subject's unit plans into a sorted SubjectPlan list. All the work
 * happens once, in the constructor reached through format, and the getters only return the
 * results.
 */
package com.evlazo.screens.pricingPlan.models.formatters;

import com.evlazo.screens.pricingPlan.models.AttemptPlans;
import com.evlazo.screens.pricingPlan.models.Plan;
import com.evlazo.screens.pricingPlan.models.PlanAccessLevelEnum;
import com.evlazo.screens.pricingPlan.models.PlanSetting;
import com.evlazo.screens.pricingPlan.models.Subject;
import com.evlazo.screens.pricingPlan.models.Unit;
import com.evlazo.screens.pricingPlan.models.ValidityTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PlanFormat implements Serializable {

    public static final String TAG = PlanFormat.class.getSimpleName();

    private Long attemptValidity;

    private ExamPlan examPlan;
    private ArrayList<SubjectPlan> subjectPlans;

    private AttemptPlans attemptPlans;

    public AttemptPlans getAttemptPlans() {
        return attemptPlans;
    }

    public Long getAttemptValidity() {
        return attemptValidity;
    }

    public ExamPlan getExamPlan() {
        return examPlan;
    }

    public ArrayList<SubjectPlan> getSubjectPlans() {
        return subjectPlans;
    }

    private HashMap<Integer, Integer> unitIdSubjectIdMap;
    private HashMap<Integer, Plan> subjectIdSubjectPlanMap;

    private HashMap<Integer, ArrayList<Plan>> subjectIdUnitPlansMap;

    private PlanFormat(AttemptPlans attemptPlans) {

        this.attemptPlans = attemptPlans;

        subjectPlans = new ArrayList<>();

        unitIdSubjectIdMap = new HashMap<>();
        subjectIdSubjectPlanMap = new HashMap<>();
        subjectIdUnitPlansMap = new HashMap<>();

        // Each exam subject gets an empty unit-plan list up front, so unit plans can be appended
        // below without null checks.
        for (Subject subject : attemptPlans.getExam().getSubjects()) {
            subjectIdUnitPlansMap.put(subject.getId(), new ArrayList<Plan>());
            for (Unit unit : subject.getUnits()) {
                unitIdSubjectIdMap.put(unit.getId(), subject.getId());
            }
        }

        for (PlanSetting planSetting : attemptPlans.getPlanSettings()) {
            // Only the first setting whose validity type is Attempt is read, because of the break
            // below. If no such setting exists, attemptValidity and examPlan stay null and
            // subjectPlans ends up empty.
            if (planSetting.getValidityType() == ValidityTypeEnum.Attempt) {
                attemptValidity = planSetting.getValidTill();
                for (Plan plan : planSetting.getPlans()) {
                    if (plan.getAccessLevel().equals(PlanAccessLevelEnum.Exam)) {
                        // If several exam-level plans appear, the last one replaces the earlier
                        // ones.
                        examPlan = new ExamPlan(plan, attemptPlans.getExam().getExamStat().getContentDuration());
                    } else if (plan.getAccessLevel().equals(PlanAccessLevelEnum.Unit)) {
                        // Unit plans whose unit does not belong to any of the exam's subjects are
                        // dropped.
                        if (unitIdSubjectIdMap.containsKey(plan.getUnitId())) {
                            subjectIdUnitPlansMap.get(unitIdSubjectIdMap.get(plan.getUnitId()))
                                    .add(plan);
                        }
                    } else if (plan.getAccessLevel().equals(PlanAccessLevelEnum.Subject)) {
                        // A later subject plan with the same subject id overwrites the earlier
                        // one.
                        subjectIdSubjectPlanMap.put(plan.getSubjectId(), plan);
                    }
                }
                break;
            }
        }

        for (Integer subjectId : subjectIdSubjectPlanMap.keySet()) {
            // A subject plan whose subject id is not among the exam's subjects gets a null
            // unit-plan list here.
            subjectPlans.add(new SubjectPlan(subjectIdSubjectPlanMap.get(subjectId),
                    subjectIdUnitPlansMap.get(subjectId)));
        }
        Collections.sort(subjectPlans);

    }

    public static PlanFormat format(AttemptPlans attemptPlans) {
        return new PlanFormat(attemptPlans);
    }
}
