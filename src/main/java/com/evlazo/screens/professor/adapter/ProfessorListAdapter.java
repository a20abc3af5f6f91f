/*
 * Drives an expandable list in which each Unit is a header row and its Classroom objects are child
 * cards. The constructor maps each classroom back to its unit, and both click handlers use that
 * map. Headers are hidden when there is at most one unit. Child binding fills the professor name,
 * a city/language/duration line, a joined/new/count badge, completion, expiry, chat and
 * discontinuation notices, and the professor photo via Picasso. Because holders are recycled,
 * every optional view is set to either VISIBLE or GONE on each bind, and both listeners are
 * reattached each time.
 */
package com.evlazo.screens.professor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.squareup.picasso.Picasso;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.models.Unit;
import com.evlazo.models.professor.Classroom;
import com.evlazo.models.user.UserImage;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.adapter.piadapter.ImageUtil;
import com.evlazo.screens.professor.activity.ProfessorDetailActivity;
import com.evlazo.screens.professor.viewHolder.ProfessorViewHolder;
import com.evlazo.screens.subject.viewHolder.UnitViewHolder;
import com.evlazo.services.AccessLogService;
import com.evlazo.utils.DateTimeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Adapter for the expandable list of units and their classrooms.
 *
 *
 */
public class ProfessorListAdapter extends
        ExpandableRecyclerAdapter<UnitViewHolder, ProfessorViewHolder> {

    private LayoutInflater mInflater;
    private Activity activity;
    /**
     * Keyed by Classroom object and read in both click handlers to find the unit a classroom
     * belongs to.
     */
    private Map<Classroom, Unit> classroomUnitMap = new HashMap<>();
    private int unitId;
    private String examId;
    /**
     * True when the list holds zero or one unit, in which case header rows collapse.
     */
    private boolean isUnitOne = false;
    private List<Integer> userJoinedClassrooms;

    /**
     * View creation and binding use activity and mInflater, so callers need to pass a non-null
     * activity for the list to render.
     */
    public ProfessorListAdapter(Activity activity, List<Unit> list,
                                boolean lazyShowFragment, String examId, List<Integer> roomList) {

        super(list);
        this.activity = activity;
        this.examId = examId;
        userJoinedClassrooms = roomList;
        if (activity != null) {
            mInflater = LayoutInflater.from(activity.getBaseContext());
        }

        classroomUnitMap = new HashMap<>();
        // If one classroom appears under two units, the later unit overwrites the earlier mapping.
        for (Unit unit : list) {
            for (Classroom classroom : unit.getClassrooms()) {
                classroomUnitMap.put(classroom, unit);
            }
        }

        // For example, a list of one unit gives true and a list of two gives false.
        isUnitOne = list.size() > 1 ? false : true;
    }

    @Override
    public UnitViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {

        View view = mInflater.inflate(R.layout.unit_item, viewGroup, false);
        return new UnitViewHolder(view);
    }

    @Override
    public ProfessorViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {

        View view = mInflater.inflate(R.layout.subject_list_classroom_card,
                viewGroup, false);

        return new ProfessorViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(UnitViewHolder unitViewHolder,
                                       int position, ParentListItem parentListItem) {

        Unit unit = (Unit) parentListItem;

        // With several units, the header is shown with 16dp margins converted to pixels for this
        // device.
        if (!isUnitOne) {
            unitViewHolder.getView().setVisibility(View.VISIBLE);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) unitViewHolder.getView().getLayoutParams();
            int margin = ImageUtil.dpToPx(activity, 16);
            params.setMargins(margin, margin, margin, margin);
            unitViewHolder.getView().setLayoutParams(params);
            unitViewHolder.getUnitNameView().setText(unit.getDisplayName());

            // This field holds the id of the last header bound. It stays 0 when headers are
            // hidden. Both click handlers resolve the unit through classroomUnitMap.
            unitId = unit.getId();
        } else {
            // With a single unit, the header is hidden and its margins are zeroed, so it leaves no
            // gap above the cards.
            unitViewHolder.getView().setVisibility(View.GONE);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) unitViewHolder.getView().getLayoutParams();
            int margin = ImageUtil.dpToPx(activity, 0);
            params.setMargins(margin, margin, margin, margin);
            unitViewHolder.getView().setLayoutParams(params);
        }
        mInflater = LayoutInflater.from(activity.getBaseContext());
    }

    @Override
    public void onBindChildViewHolder(ProfessorViewHolder childViewHolder,
                                      int position, Object childListItem) {

        final Classroom classroom = (Classroom) childListItem;

        //Setting the professor name
        childViewHolder.getProfessorName().setText(
                classroom.getProfessor().getName());

        //set city, language, duration
        if (classroom.getProfessor().getCity()!= null && !classroom.getProfessor().getCity().isEmpty()){
            // City is included only when it is non-null and non-empty, otherwise the else branch
            // drops it along with its separator. Duration is converted from the content-duration
            // seconds.
            String professorListData = String.format("%s  .  %s  .  %s", classroom.getProfessor().getCity(),
                    classroom.getLanguage(),
                    DateTimeUtil.getDurationHoursFromSeconds(Long.valueOf(classroom.getClassroomStat().getContentDuration())));
            childViewHolder.getProfCity().setText(professorListData);
        }
        else{
            //set language, duration
            String professorListData = String.format("%s  .  %s", classroom.getLanguage(),
                    DateTimeUtil.getDurationHoursFromSeconds(Long.valueOf(classroom.getClassroomStat().getContentDuration())));
            childViewHolder.getProfCity().setText(professorListData);
        }

        //set joined count or New
        // set joined textview visible if user already joined any classroom
        if (userJoinedClassrooms.contains(Integer.valueOf(classroom.getId().toString()))) {
            // Badge precedence is joined, then New, then the student count. The id is turned into
            // its string and parsed as an Integer so it can match the Integer list: for example,
            // id 42 becomes "42" and then 42. An id beyond int range would throw
            // NumberFormatException.
            childViewHolder.getStudentJoinedCount().setVisibility(View.GONE);
            childViewHolder.getJoined().setVisibility(View.VISIBLE);
            childViewHolder.getJoined().setText("Joined");
            childViewHolder.getJoined().setBackground(ContextCompat.getDrawable(activity, R.drawable.button_green_rounded));
            // else if classroom isNew
        } else if (classroom.getIsNew()) {
            childViewHolder.getStudentJoinedCount().setVisibility(View.GONE);
            childViewHolder.getJoined().setVisibility(View.VISIBLE);
            childViewHolder.getJoined().setText("New");
            childViewHolder.getJoined().setBackground(ContextCompat.getDrawable(activity, R.drawable.button_orange_rounded));
            // else show number of joinees
        } else {

            // For example, a joined count of 12 shows "12 Joined", and the Joined/New badge is
            // hidden.
            childViewHolder.getStudentJoinedCount().setVisibility(View.VISIBLE);
            childViewHolder.getStudentJoinedCount().setText(classroom.getClassroomStat().getJoinedStudentCount() + " Joined");
            childViewHolder.getJoined().setVisibility(View.GONE);
        }

        // check to see if the classroom content is complete
        if (classroom.getComplete()) {
            // The incomplete-syllabus marker shows only when the classroom is not marked complete.
            childViewHolder.getSyllabusIncomplete().setVisibility(View.GONE);
        } else {
            childViewHolder.getSyllabusIncomplete().setVisibility(View.VISIBLE);
        }

        //set class expire on
        if (classroom.getExpiringAt() > 0) {
            // A positive value is treated as epoch seconds and formatted into the notice, while
            // zero or a negative value hides it.
            long longtime = classroom.getExpiringAt();
            childViewHolder.getClassExpiresSoon().setVisibility(View.VISIBLE);
            childViewHolder.getClassExpiresSoon().setText(String.format("Class expires on %s",
                    DateTimeUtil.getPublicationDateFromEpochSeconds(longtime, true)));
        } else {
            childViewHolder.getClassExpiresSoon().setVisibility(View.GONE);
        }

        // show chat card
        if (classroom.isChatEnabled())
            childViewHolder.getEnabled().setVisibility(View.VISIBLE);
        else
            childViewHolder.getEnabled().setVisibility(View.GONE);

        //load image
        if (classroom.getImages().size() > 0) {
            // The classroom's own images take priority, and the professor's images are used only
            // when the classroom has none.
            setProfessorImage(childViewHolder.getProfImage(), classroom.getImages());
        } else {
            setProfessorImage(childViewHolder.getProfImage(), classroom.getProfessor().getImages());
        }
        // Recreated on every bind so the closure captures this row's classroom, not one from an
        // earlier use of the holder.
        childViewHolder.getProfImage().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        SegmentIOUtils.sendClickEvent(activity, "unit",
                                "click-professor_icon", null);

                        Intent intent = new Intent(activity,
                                ProfessorDetailActivity.class);
                        intent.putExtra("professorName", classroom.getProfessor()
                                .getName());
                        intent.putExtra("professorCity", classroom
                                .getProfessor().getCity());
                        // Sent only when the professor has at least one image.
                        if (!classroom.getProfessor().getImages().isEmpty()) {
                            intent.putExtra("imageUrl", classroom
                                    .getProfessor().getImages().get(0).getUrl());
                        }
                        // Sent as a String here, whereas the card click below sends unitId as an
                        // int under the same key.
                        intent.putExtra("unitId",
                                classroomUnitMap.get(classroom).getId() + "");
                        intent.putExtra("professorId", String.valueOf(classroom.getProfessor().getId()));
                        activity.startActivity(intent);
                    }
                });

        childViewHolder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The unit comes from the constructor's map, so it is this classroom's own unit
                // and not the last header bound.
                Unit unit = classroomUnitMap.get(classroom);

                SegmentIOUtils.sendClickEvent(activity, "unit",
                        "click-classroom-card", null);

                // The access-log service is started before the course screen opens, on every card
                // click.
                Intent serviceIntent = new Intent(activity, AccessLogService.class);
                activity.startService(serviceIntent);

                Intent intent = new Intent(activity,
                        CourseConsumptionActivity.class);
                intent.putExtra("classroomList",
                        unit.getClassrooms());
                intent.putExtra("unitId", (int) unit.getId());
                intent.putExtra("examId", examId);
                // The receiving screen must read this extra using exactly this key spelling, and
                // the id is sent as a Long.
                intent.putExtra("clasroomId", Long.valueOf(classroom.getId()));

                activity.startActivity(intent);
            }
        });

        // A non-null suspension date shows a discontinuation notice with the formatted date, and
        // otherwise the notice is hidden.
        if (classroom.getStatus().getSuspendedFrom() != null){
            childViewHolder.getDiscontinuedTextView().setVisibility(View.VISIBLE);
            childViewHolder.getDiscontinuedTextView().setText("This classroom will be discontinued from " + DateTimeUtil.formatendDate(classroom.getStatus().getSuspendedFrom()) + ", please join some other classroom to continue your preparation ");
        }
        else{
            childViewHolder.getDiscontinuedTextView().setVisibility(View.GONE);
        }
    }

    private void setProfessorImage(ImageView imageView, List<UserImage> imageList) {
        try {
            // An empty list makes get(0) throw, and the catch below then shows the professor
            // placeholder.
            String imageUrl = imageList.get(0).getUrl();
            // Resetting to the placeholder first keeps a recycled view from briefly showing the
            // previous row's photo.
            imageView.setImageResource(R.mipmap.prof_placeholder);
            String oldimageUrl = (String) imageView.getTag();
            imageView.setTag(imageUrl);
            // Picasso shows a light-gray placeholder while loading and the professor placeholder
            // if loading fails.
            Picasso.with(activity).
                    load(imageUrl).
                    placeholder(R.color.very_light_gray).
                    error(R.mipmap.prof_placeholder).
                    into(imageView);

        } catch (Exception e) {
            e.printStackTrace();
            imageView.setImageResource(R.mipmap.prof_placeholder);
        }
    }
}
