/*
 * Lists the classrooms that have downloaded lectures or attachments, opens one offline on tap, and
 * lets the user multi-select classrooms to export or delete. onResume runs
 * DownloadedClassroomFetcher on a thread pool; it counts download rows per classroom from
 * DbHandler and passes the list to updateListWith on the main thread. A long press enters
 * selection mode. selectedClassrooms, totalLectures, totalAttachments, the snackbar and the two
 * menu items all describe that mode, and changeActionBar(false) resets them together. Export and
 * delete first show a confirmation dialog; startExport and deleteSelectedClassrooms(Object) then
 * run background tasks whose completion leaves selection mode and reloads the list.
 */
package com.evlazo.screens.classroom.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.activity.OfflineClassroomActivity;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.classroom.adapter.DownloadedClassroomListAdapter;
import com.evlazo.screens.classroom.contract.BackgroundTaskListener;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.classroom.service.ExportTask;
import com.evlazo.screens.sidebar.activity.BaseActivity;
import com.evlazo.screens.sidebar.activity.DownloadActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.services.AccessLogService;
import com.evlazo.services.NewClassroomMappingService;
import com.evlazo.utils.Constants;
import com.evlazo.utils.Device;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.TypeFaceSpan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Implements BackgroundTaskListener with a Boolean result and a String message so that ExportTask
 * can report back through beforeStart and afterCompletion.
 */
public class DownloadedClassroomFragment extends Fragment implements BackgroundTaskListener<Boolean,String>{
    private ListView mDownloadedListView;
    private TextView mtvNothingToView;
    CoordinatorLayout coordinatorLayout;
    Snackbar snackbar;
    /**
     * Stays true until the first fetch finishes, then mirrors whether Device.getExportFolder
     * returned a folder; it decides whether the Export snackbar action and menu item are offered.
     */
    boolean sdCardPresent = true;
    /**
     * Template whose two "?" marks are replaced in order, first with totalLectures and then with
     * totalAttachments.
     */
    private static final String SNACK_MESSAGE ="? Lectures and ? Attachments Selected";
    /**
     * Keyed by classroom id so a classroom is counted at most once. It stays null until the first
     * long press, and the same instance is handed to the list adapter and to the export and delete
     * tasks.
     */
    HashMap<Long, ClassroomDownloaded> selectedClassrooms;
    /**
     * Selection mode is on from the first long press until changeActionBar(false) runs; while it
     * is on, a tap toggles a row instead of opening it.
     */
    boolean isSelectedOn = false;
    /**
     * Running sums of lecturesDownloaded and attachmentDownloaded over the selected classrooms,
     * kept in step with every put and remove on selectedClassrooms.
     */
    int totalLectures;
    int totalAttachments;
    Toolbar toolbar;
    /**
     * Assigned in onCreateOptionsMenu; changeActionBar shows and hides them, so the options menu
     * must exist before selection mode starts.
     */
    MenuItem miDelete,miExport;
    protected ProgressDialog progressDialog;

    public DownloadedClassroomFragment() {
        // Required empty public constructor
    }

    /**
     * Sets an empty argument bundle; onCreate reads no keys from it.
     */
    public static DownloadedClassroomFragment newInstance() {
        DownloadedClassroomFragment fragment = new DownloadedClassroomFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_downloaded_class, container, false);
        mDownloadedListView = (ListView) rootView.findViewById(R.id.lv_lecture_attachment);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.cl_attachment_coordinator);
        mtvNothingToView = (TextView) rootView.findViewById(R.id.tv_nothing_to_view);

        mtvNothingToView.setText(R.string.no_downloads_to_view);
        mDownloadedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(view, position);
            }
        });

        mDownloadedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemLongClick(view,position);
                return true;
            }
        });
        setHasOptionsMenu(true);
        setMenuVisibility(true);
        // The dialog cannot be cancelled by the user, so the list cannot be tapped and
        // selectedClassrooms cannot change while an export or delete task reads it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Runs on every view creation, and only when the network is available; offline the list
        // still loads from the local database.
        startClassroomMappingService();
        return rootView;
    }

    private void startClassroomMappingService() {
        if (DeviceUtils.isNetworkAvailable(getActivity())) {
            Intent classroomService = new Intent(getActivity(), NewClassroomMappingService.class);
            getActivity().startService(classroomService);
            Toast.makeText(getActivity(), "Classroom sync started", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new indefinite snackbar each time and replaces the field, so the Export action
     * always reflects the current sdCardPresent value.
     */
    Snackbar createSnackbar() {
        snackbar = Snackbar.make(coordinatorLayout, SNACK_MESSAGE, Snackbar.LENGTH_INDEFINITE);
        if(sdCardPresent) {
            snackbar.setAction("Export", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exportSelectedClassrooms();
                }
            }).setActionTextColor(Color.WHITE);
        }
        return snackbar;
    }

    /**
     * The first long press switches on selection mode with a fresh map. A long press on a
     * classroom that is already selected does nothing, because only taps deselect.
     */
    private void handleItemLongClick(View itemView, int position) {

        if(!isSelectedOn){
            isSelectedOn = true;
            selectedClassrooms = new HashMap<>();
            changeActionBar(true);
        }

        DownloadedClassroomListAdapter listAdapter = (DownloadedClassroomListAdapter) mDownloadedListView.getAdapter();
        final ClassroomDownloaded classroomDownloaded = (ClassroomDownloaded)listAdapter.getItem(position);
        // Gives the adapter the current map, since entering selection mode replaced the map
        // instance the adapter was built with.
        listAdapter.setSelectedClassrooms(selectedClassrooms);
        if (!selectedClassrooms.containsKey(classroomDownloaded.getId())) {
            selectedClassrooms.put(classroomDownloaded.getId(), classroomDownloaded);
            totalLectures += classroomDownloaded.getLecturesDownloaded();
            totalAttachments += classroomDownloaded.getAttachmentDownloaded();
            // A dismissed snackbar is rebuilt through createSnackbar before its text is set.
            if (snackbar.isShown()) {
                // Example: a classroom with 3 lectures and 2 attachments selected alone gives "3
                // Lectures and 2 Attachments Selected".
                String messgae = SNACK_MESSAGE.replaceFirst("\\?", String.valueOf(totalLectures))
                        .replaceFirst("\\?", String.valueOf(totalAttachments));
                snackbar.setText(messgae);
                snackbar.show();
            }else{
                createSnackbar();
                String messgae = SNACK_MESSAGE.replaceFirst("\\?", String.valueOf(totalLectures))
                        .replaceFirst("\\?", String.valueOf(totalAttachments));
                snackbar.setText(messgae);
                snackbar.show();
            }
            itemView.setBackgroundColor(Color.LTGRAY);
        }

    }

    /**
     * Only acts when the host is GlobalActivity or DownloadActivity; for any other host neither
     * the toolbar nor the selection state changes. true shows a back arrow that leaves selection
     * mode, plus Delete, and Export only with an export folder.
     */
    private void changeActionBar(boolean selection){
        if (getActivity() instanceof GlobalActivity || getActivity() instanceof DownloadActivity) {
            toolbar = getActivity() instanceof GlobalActivity ? ((GlobalActivity) getActivity()).getToolbar() : ((DownloadActivity) getActivity()).getToolbar();
            if(selection) {
                toolbar.setNavigationIcon(ContextCompat.getDrawable(getActivity(),R.mipmap.ic_arrow_back_white_24dp));
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateBack();
                    }
                });
                miDelete.setVisible(true);
                if(sdCardPresent) {
                    miExport.setVisible(true);
                }
            }else {
                if(getActivity() instanceof GlobalActivity) {
                    toolbar.setNavigationIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_menu_white_24dp));
                }
                if (getActivity() instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.attachMenuToggleOnNavigation();
                }
                miExport.setVisible(false);
                miDelete.setVisible(false);
                if(snackbar.isShownOrQueued()) {
                    snackbar.dismiss();
                }
                isSelectedOn = false;
                totalLectures = 0;
                totalAttachments = 0;
                // Clears the map in place instead of replacing it, because the adapter holds this
                // same instance.
                selectedClassrooms.clear();
                DownloadedClassroomListAdapter listAdapter = (DownloadedClassroomListAdapter) mDownloadedListView.getAdapter();
                // Redraws the rows so the light grey selection backgrounds disappear.
                listAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * In selection mode a tap toggles the row and adjusts the totals. Otherwise it starts
     * AccessLogService and opens CourseConsumptionActivity in offline mode with the classroom's id
     * and the classroom object as extras.
     */
    public void handleItemClick(View itemView, int position) {
        DownloadedClassroomListAdapter listAdapter = (DownloadedClassroomListAdapter) mDownloadedListView.getAdapter();
        final ClassroomDownloaded classroomDownloaded = (ClassroomDownloaded)listAdapter.getItem(position);
        if(isSelectedOn){
            if (!selectedClassrooms.containsKey(classroomDownloaded.getId())) {
                selectedClassrooms.put(classroomDownloaded.getId(), classroomDownloaded);
                totalLectures += classroomDownloaded.getLecturesDownloaded();
                totalAttachments += classroomDownloaded.getAttachmentDownloaded();
                itemView.setBackgroundColor(Color.LTGRAY);
            }else{
                itemView.setBackgroundColor(Color.WHITE);
                ClassroomDownloaded classroomRemoved = selectedClassrooms.remove(classroomDownloaded.getId());
                totalLectures -= classroomRemoved.getLecturesDownloaded();
                totalAttachments -= classroomRemoved.getAttachmentDownloaded();
                // Deselecting the last classroom leaves selection mode and returns early, so no "0
                // Lectures and 0 Attachments" snackbar is shown.
                if(selectedClassrooms.size()<=0) {
                    changeActionBar(false);
                    return;
                }
            }
            String messgae = SNACK_MESSAGE.replaceFirst("\\?", String.valueOf(totalLectures))
                    .replaceFirst("\\?", String.valueOf(totalAttachments));
            snackbar.setText(messgae);
            snackbar.show();
        }else{
            Intent accessServiceIntent = new Intent(getActivity(), AccessLogService.class);
            getActivity().startService(accessServiceIntent);
            Intent intentObj = new Intent(getContext(),CourseConsumptionActivity.class);
            intentObj.putExtra("isOffline",true);
            intentObj.putExtra("clasroomId", classroomDownloaded.getId());
            intentObj.putExtra("classroom",classroomDownloaded);

            getActivity().startActivity(intentObj);
        }
    }

    /**
     * Shows the empty-state text when the list is empty. The adapter is created on the first load
     * only; later loads replace its contents so the ListView keeps the same adapter.
     */
    private void updateListWith(List lectureAttachments){
        // A fresh snackbar is built here because onPostExecute has just updated sdCardPresent.
        createSnackbar();
        if (lectureAttachments.size() <= 0) {
            mtvNothingToView.setVisibility(View.VISIBLE);
        }else {
            mtvNothingToView.setVisibility(View.GONE);
        }
        // isAdded is required because getContext is used to build the adapter; if the fragment is
        // detached on the first load, nothing is bound.
        if (mDownloadedListView.getAdapter() == null && isAdded()) {

            DownloadedClassroomListAdapter listAdapter = new DownloadedClassroomListAdapter(getContext(), R.layout.downloaded_classroom_item, lectureAttachments,selectedClassrooms);
            mDownloadedListView.setAdapter(listAdapter);
        } else {
            DownloadedClassroomListAdapter listAdapter = (DownloadedClassroomListAdapter) mDownloadedListView.getAdapter();
            if (listAdapter != null) {
                listAdapter.clear();
                listAdapter.addAll(lectureAttachments);
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reloads the list every time the fragment resumes, routes hardware back presses through
     * onKeyPressedHandler, and sets the toolbar icon and a "Downloads" title in the regular app
     * font.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof GlobalActivity) {
            GlobalActivity activity = (GlobalActivity) getActivity();
            activity.showTimeAlert();
        }
        DownloadedClassroomFetcher downloadedClassroomFetcher = new DownloadedClassroomFetcher();
        downloadedClassroomFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The root view must be focusable and focused to receive key events at all.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return onKeyPressedHandler(v, keyCode, event);
            }
        });

        // BaseActivity is checked first: with it the toolbar shows the menu icon, and with
        // DownloadActivity a back arrow.
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity)getActivity();
            this.toolbar = baseActivity.getToolbar() ;
            toolbar.setNavigationIcon(ContextCompat.getDrawable(getActivity(),R.mipmap.ic_menu_white_24dp));
        } else if (getActivity() instanceof DownloadActivity) {
            DownloadActivity baseActivity = (DownloadActivity)getActivity();
            this.toolbar = baseActivity.getToolbar() ;
            toolbar.setNavigationIcon(ContextCompat.getDrawable(getActivity(),R.mipmap.ic_arrow_back_white_24dp));
        }


        SpannableString spanString = new SpannableString("Downloads");
        spanString.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toolbar.setTitle(spanString);
    }

    /**
     * Back on ACTION_DOWN calls navigateBack. The matching ACTION_UP is consumed without action,
     * so one press acts once, and all other keys return false so the host can handle them.
     */
    boolean onKeyPressedHandler(View v, int keyCode, KeyEvent event){
        boolean handled = false;
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            navigateBack();
            handled =true;
        }else if(keyCode == KeyEvent.KEYCODE_BACK){
            handled =true;
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps the host's own items from appearing next to this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_offline_classroom, menu);
        super.onCreateOptionsMenu(menu, inflater);
        miDelete = menu.findItem(R.id.action_delete);
        miExport = menu.findItem(R.id.action_export);
        // Delete and Export stay hidden until changeActionBar(true) shows them. go_online is
        // hidden under BaseActivity and shown under DownloadActivity.
        miDelete.setVisible(false);
        miExport.setVisible(false);
        if(getActivity() instanceof BaseActivity) {
            menu.findItem(R.id.go_online).setVisible(false);
        }else if(getActivity() instanceof DownloadActivity){
            menu.findItem(R.id.go_online).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home :
                navigateBack();
                break;

            case R.id.action_settings:
                navigateToSettings();
                break;

            case R.id.go_online:
                navigateToDashboard();
                break;
            case R.id.action_export:
                exportSelectedClassrooms();
                // The snackbar is dismissed at once; the confirmation dialog opened by the call
                // takes its place.
                snackbar.dismiss();
                break;

            case R.id.action_delete:
                deleteSelectedClassrooms();
                snackbar.dismiss();
                break;

            default:
                break;
        }
        return true;
    }

    private void navigateToDashboard() {
        Intent intentObj = new Intent(getActivity(),GlobalActivity.class);
        intentObj.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
        // CLEAR_TOP sends the user back to an existing GlobalActivity instance on the dashboard,
        // if one is in the back stack, instead of stacking a new one.
        intentObj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentObj);

    }

    /**
     * Dismisses only a snackbar that is currently visible.
     */
    void closeSnackBar(){
        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    private void navigateToSettings() {
        Intent settingsIntent = new Intent(getActivity().getApplicationContext(), SettingsActivityNew.class);
        // NEW_TASK is set because the activity is started from the application context, which has
        // no task of its own.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(settingsIntent);
    }

    /**
     * Only shows the confirmation dialog, tagged with OfflineClassroomActivity.EXPORT_CLASSROOM;
     * the export itself runs in startExport.
     */
    private void exportSelectedClassrooms() {
        ViewPlanDialog.checkAndShow(getActivity().getSupportFragmentManager(),getString(R.string.exprt_classroom_text),getString(R.string.export_classroom_title),OfflineClassroomActivity.EXPORT_CLASSROOM,null,null,null,false);

    }

    /**
     * Passes the shared selectedClassrooms map and this fragment as listener to ExportTask, so the
     * result arrives in afterCompletion, which also hides the dialog shown here.
     */
    public void startExport(){
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
        ExportTask exportTask = new ExportTask(getContext(),null,null,selectedClassrooms,this);
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only shows the confirmation dialog, tagged with OfflineClassroomActivity.DELETE_CLASSROOM;
     * the deletion runs in deleteSelectedClassrooms(Object).
     */
    private void deleteSelectedClassrooms() {
        ViewPlanDialog.checkAndShow(getActivity().getSupportFragmentManager(),getString(R.string.delete_classrooms_text),getString(R.string.delete_classrooms_title),OfflineClassroomActivity.DELETE_CLASSROOM,null,null,null,false);
    }

    /**
     * Shows the blocking progress dialog, then deletes the selected classrooms on the thread pool;
     * DeleteClassroomTask.onPostExecute dismisses the dialog.
     */
    public void deleteSelectedClassrooms(Object object){
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
        DeleteClassroomTask deleteClassroomTask = new DeleteClassroomTask(selectedClassrooms);
        deleteClassroomTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Builds the list of ClassroomDownloaded objects, each with its lecture and attachment counts
     * filled in. It also checks for an export folder off the main thread and stores the answer in
     * isSdcardPresent.
     */
    private class DownloadedClassroomFetcher extends AsyncTask<Void, Integer, List>{
        HashMap<Long, Integer> lectureCountMap ;
        HashMap<Long, Integer> attachmentCountMap;
        boolean isSdcardPresent = true;
        public DownloadedClassroomFetcher(){
            lectureCountMap = new HashMap<>();
            attachmentCountMap = new HashMap<>();

        }
        @Override
        protected List doInBackground(Void... params) {
            // Starts the shared database handler first if it has not been started.
            if (!DbHandler.isStarted()) {
                DbHandler.start(getContext());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();

            HashSet<Long> classrooms = new HashSet<>();
            List<LectureDownloadStatus> downloadedLectures = dbHandler.getDownloadedLectureAll();
            List<AttachementDownloadStatus> downloadedAttachment =  dbHandler.getDownloadedAttachmentsAll();
            // Every download row adds its classroom id to the set and increments that classroom's
            // counter. Example: two lecture rows for classroom 7 and one attachment row for
            // classroom 9 give lectureCountMap {7=2} and attachmentCountMap {9=1}.
            for(LectureDownloadStatus lecture : downloadedLectures){
                classrooms.add(lecture.getClassroomId());
                if(lectureCountMap.containsKey(lecture.getClassroomId())){
                    int count = lectureCountMap.get(lecture.getClassroomId());
                    lectureCountMap.put(lecture.getClassroomId(),count+1);
                }else{
                    lectureCountMap.put(lecture.getClassroomId(),1);
                }
            }
            for(AttachementDownloadStatus attachementDownloadStatus : downloadedAttachment){
                classrooms.add(attachementDownloadStatus.getClassroomId());
                if(attachmentCountMap.containsKey(attachementDownloadStatus.getClassroomId())){
                    int count = attachmentCountMap.get(attachementDownloadStatus.getClassroomId());
                    attachmentCountMap.put(attachementDownloadStatus.getClassroomId(),count+1);
                }else{
                    attachmentCountMap.put(attachementDownloadStatus.getClassroomId(),1);
                }
            }
            List<ClassroomDownloaded> classroomDownloadeds = new ArrayList<>();
            Integer lectureCount;
            Integer attachmenCount;
            // Classrooms with no ClassroomDownloaded record are left out. A missing count becomes
            // 0, so classroom 9 above shows 0 lectures and 1 attachment.
            for(Long classrromId : classrooms){
                ClassroomDownloaded classroomDownloaded = dbHandler.getClassroomDownloadedForId(classrromId);
                if(classroomDownloaded != null) {
                    lectureCount =  lectureCountMap.get(classrromId);
                    attachmenCount = attachmentCountMap.get(classrromId);
                     lectureCount = (lectureCount == null) ? 0 : lectureCount;
                     attachmenCount = (attachmenCount == null) ? 0 : attachmenCount;
                    classroomDownloaded.lecturesDownloaded = lectureCount;
                    classroomDownloaded.attachmentDownloaded = attachmenCount;
                    classroomDownloadeds.add(classroomDownloaded);
                }
            }
            // A null export folder marks the SD card as absent; onPostExecute copies that result
            // to the fragment.
            File exportPath = Device.getExportFolder(getActivity());
            if(exportPath == null){
                isSdcardPresent = false;
            }
            return classroomDownloadeds;
        }

        @Override
        protected void onPostExecute(List lectureAttachments) {
            super.onPostExecute(lectureAttachments);
            // sdCardPresent is set before updateListWith, so the snackbar that updateListWith
            // rebuilds already uses the new value.
            lectureAttachments = (lectureAttachments == null)? new ArrayList() : lectureAttachments;
            sdCardPresent = isSdcardPresent;
            updateListWith(lectureAttachments);
        }
    }

    @Override
    public void beforeStart() {

    }

    /**
     * This handles the export result. It leaves selection mode, reloads the list, and hides the
     * progress dialog. responseObject is unboxed, so it must not be null. Nothing is done once the
     * fragment is no longer added.
     */
    @Override
    public void afterCompletion(Boolean responseObject, String responseMessage) {
        if(!isAdded()){
            return;
        }
        if(isSelectedOn){
            navigateBack();
        }else{
            closeSnackBar();
        }
        DownloadedClassroomFetcher downloadedClassroomFetcher = new DownloadedClassroomFetcher();
        downloadedClassroomFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(responseObject){
            Toast.makeText(getContext(),"Export success",Toast.LENGTH_LONG).show();

        }else{
            Toast.makeText(getContext(),responseMessage,Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Deletes the status rows and the files on disk for every lecture and attachment of each
     * selected classroom. It reads the fragment's selectedClassrooms instance directly, not a
     * copy.
     */
    private class DeleteClassroomTask extends AsyncTask<Void,Integer,Boolean>{
        HashMap<Long,ClassroomDownloaded> selectedClassrooms;

        public DeleteClassroomTask(HashMap<Long, ClassroomDownloaded> selectedClassrooms) {
            this.selectedClassrooms = selectedClassrooms;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!DbHandler.isStarted()) {
                DbHandler.start(getContext());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            Set<Long> selectedClassroomIds = selectedClassrooms.keySet();
            try {
                for (Long classroomId : selectedClassroomIds) {
                    // An IOException from deleteDirectory ends the whole loop and returns false,
                    // so later lectures and classrooms are not touched. Attachment files use
                    // deleteQuietly, which does not throw.
                    List<LectureDownloadStatus> lectureDownloadStatuses = dbHandler.getDownloadedLecturesFor(classroomId, false);
                    for (LectureDownloadStatus lectureDownloadStatus : lectureDownloadStatuses) {
                        dbHandler.deleteLectureDownloadStatus(lectureDownloadStatus.getLectureId(), true);
                        FileUtils.deleteDirectory(new File(lectureDownloadStatus.getCompletePath()));
                    }
                    List<AttachementDownloadStatus> attachementDownloadStatusList = dbHandler.getDownloadedAttachments(classroomId, 0l);
                    for (AttachementDownloadStatus attachementDownloadStatus : attachementDownloadStatusList) {
                        dbHandler.deleteAttachmentDownloadStatus(attachementDownloadStatus.getId(), true);
                        FileUtils.deleteQuietly(new File(attachementDownloadStatus.getCompletePath()));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The view is updated on success and on failure alike, which leaves selection mode and
            // clears the shared map only after doInBackground has finished with it.
            updateTheViewAfterDelete();
            if(!aBoolean && isAdded()){
                Toast.makeText(getContext(),"Some downloads could not be deleted",Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * In selection mode, back only leaves that mode; otherwise it is passed on to the host
     * activity.
     */
    private void navigateBack(){
        if(isSelectedOn){
            changeActionBar(false);
        }else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Leaves selection mode or closes a stray snackbar, reloads the list from the database, and
     * hides the progress dialog that deleteSelectedClassrooms(Object) showed.
     */
    private void updateTheViewAfterDelete(){
        if(isSelectedOn){
            navigateBack();
        }else{
            closeSnackBar();
        }
        DownloadedClassroomFetcher downloadedClassroomFetcher = new DownloadedClassroomFetcher();
        downloadedClassroomFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
