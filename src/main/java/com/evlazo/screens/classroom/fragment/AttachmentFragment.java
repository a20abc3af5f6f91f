/*
 * Shows a classroom's attachments in a two-group expandable list, with the current lecture's files
 * first and all others second, and lets the user download, delete or open each one. onResume calls
 * updateView, which fetches the attachment listing over HTTP. AttachmentDownloadTask then splits
 * that listing, reads download progress from DbHandler, and either rebuilds the adapter or only
 * caches the results. Progress events arrive on the Otto bus while the fragment is resumed and are
 * passed on to every registered DownloadUpdateListener. Saving, deleting and opening each run
 * through a small AsyncTask that does the database work on the thread pool and finishes on the
 * main thread.
 */
package com.evlazo.screens.classroom.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.events.AttachementDownloadStatusUpdateEvent;
import com.evlazo.events.AttachmentCancelEvent;
import com.evlazo.events.LectureDownloadStatusUpdateEvent;
import com.evlazo.models.classroom.Attachment;
import com.evlazo.models.classroom.Attachments;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.adapter.AttachementItemViewHolder;
import com.evlazo.screens.classroom.adapter.AttachmentExpandableAdapter;
import com.evlazo.screens.classroom.contract.DownloadEventUpdateObserver;
import com.evlazo.screens.classroom.contract.DownloadUpdateListener;
import com.evlazo.screens.classroom.contract.DownloadableViewHolder;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;
import com.evlazo.screens.classroom.contract.UpdateOnVisibleListener;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.classroom.service.DownloadService;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the adapter's click target for rows and their download and cancel buttons, as the
 * registry and dispatcher for download progress, and as the hook the host calls when this page
 * becomes visible. The host is cast to ClassroomActivity in many places, so it must be one.
 */
public class AttachmentFragment extends Fragment implements OnDownloadClickListener, DownloadEventUpdateObserver, UpdateOnVisibleListener {
    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    protected static final String LECTURE_ID = "lectureId";
    protected static final String IS_OFFLINE = "offline";
    protected ListView mLectureAttachmentListView;
    /**
     * Set only in updateView from the hosting ClassroomActivity. The URL built there calls
     * toString on it, so it must hold a value by then.
     */
    protected Long mClassroomId;
    /**
     * Starts from the fragment arguments, but updateView overwrites it with the activity's current
     * lecture id on every refresh.
     */
    protected long mLectureId;
    protected boolean isOffline = false;
    protected OnFragmentInteractionListener mListener;
    protected LinearLayout mDownloadLectureSnackBar;
    protected CoordinatorLayout mCoordinatorLayout;
    protected ExpandableListView mAttachmnetExpandableLIstView;
    /**
     * Created on first add and stays null until then. As a HashSet it ignores a listener added
     * twice.
     */
    HashSet<DownloadUpdateListener> downloadUpdateListeners;
    /**
     * Maps attachment id to percent complete. AttachmentDownloadTask replaces the whole map,
     * progress events update entries, and deletions remove them. The click handlers treat a
     * present key as meaning a local copy exists.
     */
    HashMap<Long, Integer> downloadedAttachments;
    /**
     * These three fields are cached by updateAttachments after a refresh with createView false,
     * and onViewVisible reuses them to avoid a second fetch.
     */
    Attachments attachments;
    private ArrayList<Attachment> lectureAttachment;
    private ArrayList<Attachment> otherAttachments;
    /**
     * Captured in onCreateView. handleItemClick reads its joined flag, while the expandable-list
     * path asks the activity again on each click.
     */
    private ClassroomDownloaded currentClassroom;
    LectureDownloadStatus currentLecture;
    protected TextView tvNothingToView;
    ResponseListener<Attachments> attachmentsResponseListener = new ResponseListener<Attachments>() {
        @Override
        public void response(Attachments responseObject) {

        }
    };

    /**
     * Packs the lecture id and offline flag into the arguments bundle so that they survive
     * fragment re-creation. For example, newInstance(12, true) stores 12 under "lectureId" and
     * true under "offline".
     */
    public static AttachmentFragment newInstance(long lectureId, boolean isOffline) {
        AttachmentFragment fragment = new AttachmentFragment();
        Bundle args = new Bundle();
        args.putLong(LECTURE_ID, lectureId);
        args.putBoolean(IS_OFFLINE, isOffline);
        fragment.setArguments(args);
        return fragment;
    }

    public AttachmentFragment() {
        // Required empty public constructor
    }

    /**
     * With no arguments, mLectureId stays 0 and isOffline stays false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLectureId = getArguments().getLong(LECTURE_ID);
            isOffline = getArguments().getBoolean(IS_OFFLINE);
        }
    }

    /**
     * Hides the flat list and shows the expandable list. Both are wired, but only the expandable
     * list ever gets an adapter in this class.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_attachment, container, false);
        mLectureAttachmentListView = (ListView) view.findViewById(R.id.lv_lecture_attachment);
        mLectureAttachmentListView.setVisibility(View.GONE);

        mAttachmnetExpandableLIstView = (ExpandableListView) view.findViewById(R.id.elv_lecture_attachment);
        tvNothingToView = (TextView) view.findViewById(R.id.tv_nothing_to_view);
        tvNothingToView.setVisibility(View.GONE);
        mAttachmnetExpandableLIstView.setVisibility(View.VISIBLE);
        mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.cl_attachment_coordinator);
        mAttachmnetExpandableLIstView.setGroupIndicator(getResources().getDrawable(R.drawable.group_state_list));
        mLectureAttachmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(view, position, id);
            }
        });

        // Returning true marks the child click as consumed, so the list does no default handling.
        mAttachmnetExpandableLIstView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                handleExpandableChildClicked(v, groupPosition, childPosition);
                return true;
            }
        });

        // Registers this fragment with the host so the activity can reach it. onDetach clears the
        // registration.
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        classroomActivity.setAttachmentFragment(this);
        currentClassroom = classroomActivity.getmClassroom();
        return view;
    }

    /**
     * Acts only when the current adapter is an AttachmentExpandableAdapter. An analytics event is
     * sent for any non-null child, before the join check. The file is opened only when the
     * attachment has a download row in the map and the classroom has been joined; every other case
     * shows the join snackbar.
     */
    private void handleExpandableChildClicked(View v, int groupPosition, int childPosition) {
        if (mAttachmnetExpandableLIstView.getExpandableListAdapter() != null && mAttachmnetExpandableLIstView.getExpandableListAdapter() instanceof AttachmentExpandableAdapter) {
            AttachmentExpandableAdapter adapter = (AttachmentExpandableAdapter) mAttachmnetExpandableLIstView.getExpandableListAdapter();
            Attachment attachement = (Attachment) adapter.getChild(groupPosition, childPosition);
            AttachementItemViewHolder tag = (AttachementItemViewHolder) v.getTag();
            if (attachement != null) {
                SegmentIOUtils.sendClickEvent(getActivity(), "Clicked on attachment", new Properties().putValue("ATTACHMENT_ID", attachement.id).
                        putValue("CLASSROOM_ID", ((ClassroomActivity) getActivity()).getmClassroom().getId()));
            }
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
            // For example, id 7 present in the map and joined true opens the file. If id 7 is
            // absent, or joined is false, the snackbar is shown instead.
            if (attachement != null && downloadedAttachments.containsKey(attachement.id) && classroomDownloaded.isHasJoined()) {
                startAttachmentDownload(attachement);
            } else {
                Snackbar snackbar = Snackbar.make(mCoordinatorLayout, "Please join this class to download/view the attachment.", Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    /**
     * Flat-list counterpart of the child-click handler. If the classroom has not been joined, it
     * does nothing at all.
     */
    protected void handleItemClick(View view, int position, long id) {
        if (currentClassroom.isHasJoined()) {
            Attachment attachement = (Attachment) mLectureAttachmentListView.getAdapter().getItem(position);
            AttachementItemViewHolder tag = (AttachementItemViewHolder) view.getTag();
            if (attachement != null && downloadedAttachments.containsKey(attachement.id)) {
                startAttachmentDownload(attachement);
            } else {
                Snackbar snackbar = Snackbar.make(mCoordinatorLayout, "Please join this class to download/view the attachment", Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    /**
     * Despite the name, no network transfer starts here. It looks up the stored download row for
     * the id on the thread pool and opens the local file if a row exists.
     */
    public void startAttachmentDownload(Attachment attachement) {
        AttachmentDownloaderContentOpen downloaderContentOpen = new AttachmentDownloaderContentOpen();
        downloaderContentOpen.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachement.id);
    }

    public void showtheLectureLinearLayout() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Clears the activity's reference to this fragment. The check guards against a host that is
     * already gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (getActivity() != null) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            classroomActivity.setAttachmentFragment(null);
        }
    }

    /**
     * Refreshes with createView false, so results are only cached, and then subscribes to the bus.
     * Progress events posted while the fragment is paused are not received.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateView(false);
        MainApplication.BUS.register(this);
    }

    /**
     * Pulls the current classroom and lecture ids from the activity, then requests the listing.
     * Every "?" in the URL constant is replaced by the classroom id; for example, id 42 puts "42"
     * wherever "?" appears.
     */
    protected void updateView(boolean createView) {

        if (getActivity() instanceof ClassroomActivity) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            mClassroomId = classroomActivity.getClassroomId();
            mLectureId = classroomActivity.getLectureId();
        }
        String url = UrlConstants.CLASSROOM_ATTACHMENT.replace("?", mClassroomId.toString());
        SimpleHttpAgent<Attachments> attachmentsSimpleHttpAgent = new SimpleHttpAgent<Attachments>(getActivity(), url, new ResponseListener<Attachments>() {
            @Override
            public void response(Attachments responseObject) {
                if (responseObject != null) {

                    // Splitting the listing and reading the database happen off the main thread.
                    // Lecture id is passed first and classroom id second, matching params[0] and
                    // params[1] in doInBackground.
                    AttachmentDownloadTask attachmentDownloadTask = new AttachmentDownloadTask(responseObject, createView);
                    attachmentDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mLectureId, mClassroomId);
                } else {
                    // A null response is only logged, and the list on screen is left unchanged.
                    AppUtils.log("ATTACHMENT_CLASSROOM", "returning null from server");
                }
            }
        }, Attachments.class);

        attachmentsSimpleHttpAgent.get();

    }


    /**
     * Pairs with the register in onResume so that register and unregister calls on the bus stay
     * balanced.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainApplication.BUS.unregister(this);
    }

    /**
     * Shows the "nothing to view" text only when both lists are empty. Otherwise it builds the
     * groups in a fixed order, 0 for lecture and 1 for other, and expands both. If the activity is
     * gone, visibility changes but the old adapter is kept.
     */
    protected void updateAttachmentList(ArrayList<Attachment> lectureAttachments, HashMap<Long, Integer> downloadedAttachments, ArrayList<Attachment> otherAttachments) {
        if (lectureAttachments.size() <= 0 && otherAttachments.size() <= 0) {
            mAttachmnetExpandableLIstView.setVisibility(View.GONE);
            tvNothingToView.setVisibility(View.VISIBLE);
        } else {
            tvNothingToView.setVisibility(View.GONE);
            mAttachmnetExpandableLIstView.setVisibility(View.VISIBLE);
            ArrayList<ArrayList<Attachment>> attachmentList = new ArrayList<>();
            attachmentList.add(lectureAttachments);
            attachmentList.add(otherAttachments);
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            if (classroomActivity != null) {
                // This fragment is passed twice, once as the download click listener and once as
                // the observer that adapter rows register with for progress.
                AttachmentExpandableAdapter attachmentExpandableAdapter = new AttachmentExpandableAdapter(classroomActivity, attachmentList, this, this, downloadedAttachments, classroomActivity.getLecture(), classroomActivity.getmClassroom());
                mAttachmnetExpandableLIstView.setAdapter(attachmentExpandableAdapter);
                mAttachmnetExpandableLIstView.expandGroup(0);
                mAttachmnetExpandableLIstView.expandGroup(1);
            }
        }

    }

    /**
     * Creates the set lazily and ignores null listeners.
     */
    @Override
    public void addDownloadUpdateListener(DownloadUpdateListener downloadUpdateListener) {
        if (downloadUpdateListeners == null) {
            downloadUpdateListeners = new HashSet<>();
        }
        if (downloadUpdateListener != null) {
            downloadUpdateListeners.add(downloadUpdateListener);
        }
    }

    @Override
    public void removeDownUpdateListener(DownloadUpdateListener downloadUpdateListener) {
        if (downloadUpdateListeners != null && downloadUpdateListener != null) {
            downloadUpdateListeners.remove(downloadUpdateListener);
        }
    }

    @Override
    public void handleLectureDownloadStatusUpdateEvent(LectureDownloadStatusUpdateEvent lectureDownloadStatusUpdateEvent) {

    }

    /**
     * Records the latest percent for the attachment, then notifies every listener. For example, an
     * event of (7, 55) sets 7→55 in the map and calls downloadEventReceived(7, 55) on each
     * listener. AttachmentStoreHandler also calls this directly with 0% after saving a row.
     */
    @Override
    @Subscribe
    public void handleAttachmentDownloadStatusUpdateEvent(AttachementDownloadStatusUpdateEvent attachementDownloadStatusUpdateEvent) {
        if (downloadedAttachments != null) {
            downloadedAttachments.put(attachementDownloadStatusUpdateEvent.getAttachmentId(), attachementDownloadStatusUpdateEvent.getPercentageDownloaded());
        }
        if (downloadUpdateListeners != null) {
            for (DownloadUpdateListener downloadUpdateListener : downloadUpdateListeners) {
                downloadUpdateListener.downloadEventReceived(attachementDownloadStatusUpdateEvent.getAttachmentId(), attachementDownloadStatusUpdateEvent.getPercentageDownloaded());
            }
        }
    }

    /*Download click on the each attachment item*/
    @Override
    public void onDownloadClicked(DownloadableViewHolder downloadableViewHolder) {

        // Without write-storage permission, the request goes through the activity with the
        // PERM_ATTACHMENT_DOWNLOAD code and the view holder, so the holder travels with the
        // request. With permission, the download is queued at once.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            classroomActivity.getPermissionRequest(ClassroomActivity.PERM_ATTACHMENT_DOWNLOAD, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, downloadableViewHolder);
        } else {
            downloadAttachmentAfterPermissionGranted(downloadableViewHolder);
        }

    }

    /**
     * The holder must be an AttachementItemViewHolder. The 0L argument is never read by
     * AttachmentStoreHandler.
     */
    public void downloadAttachmentAfterPermissionGranted(DownloadableViewHolder downloadableViewHolder) {
        AttachementItemViewHolder attachementItemViewHolder = (AttachementItemViewHolder) downloadableViewHolder;
        AttachmentStoreHandler attachmentStoreHandler = new AttachmentStoreHandler(attachementItemViewHolder);
        attachmentStoreHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0L);
        SegmentIOUtils.sendClickEvent(getActivity(), "Download clicked on attachment", new Properties().putValue("ATTACHMENT_ID", attachementItemViewHolder.getAttachmentId()).
                putValue("LINK_ID", attachementItemViewHolder.getLinkId()).putValue("LINK_TYPE", attachementItemViewHolder.getLinkIdType()).
                putValue("CLASSROOM_ID", ((ClassroomActivity) getActivity()).getmClassroom().getId()));
    }

    /**
     * Starts the download service.
     */
    protected void startDownloadService() {
        Intent intent = new Intent(getActivity(), DownloadService.class);
        getActivity().startService(intent);
    }

    /**
     * Saves a download-status row for the clicked attachment. On success it starts DownloadService
     * and pushes a 0% update so the row can show progress.
     */
    class AttachmentStoreHandler extends AsyncTask<Long, Integer, Boolean> {
        AttachementItemViewHolder attachementItemViewHolder;
        long attachmentId = 0;
        ClassroomDownloaded storedClassroom;
        Context appContext;

        /**
         * The application context and classroom are captured on the main thread, so doInBackground
         * still has them if the fragment is detached by the time it runs.
         */
        public AttachmentStoreHandler(AttachementItemViewHolder lectureAttachement) {
            this.attachementItemViewHolder = lectureAttachement;
            this.attachmentId = lectureAttachement.lectureAttachement.id;
            this.appContext = getActivity().getApplicationContext();
            if (getActivity() instanceof ClassroomActivity) {
                this.storedClassroom = ((ClassroomActivity) getActivity()).getmClassroom();
            }
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            if (!DbHandler.isStarted()) {
                DbHandler.start(appContext);
            }
            DbHandler dbhandler = DbHandler.getDbHandler();
            // Prefers the activity's current classroom when the fragment is still attached, and
            // falls back to the one captured at construction.
            ClassroomDownloaded classroom = storedClassroom;
            if (getActivity() instanceof ClassroomActivity) {
                ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
                classroom = classroomActivity.getmClassroom();
            }

            // The row starts at 0 percent, and its local path is derived by AppUtils from the
            // attachment name.
            AttachementDownloadStatus attachementDownloadStatus = new AttachementDownloadStatus(attachementItemViewHolder.lectureAttachement.id, attachementItemViewHolder.lectureAttachement.name, attachementItemViewHolder.getLinkId(), attachementItemViewHolder.getLinkIdType(), attachementItemViewHolder.getIdName(), classroom.id.longValue(), 0, AppUtils.getAttachmentFileFromUrl(appContext, attachementItemViewHolder.lectureAttachement.name), attachementItemViewHolder.lectureAttachement.url, -1, attachementItemViewHolder.lectureAttachement.size);
            boolean attachementSaveStatus = dbhandler.saveAttachmentDownloadStatus(attachementDownloadStatus);
            Log.d("Attachment", "attachment download for title :" + attachementDownloadStatus.getName());
            return attachementSaveStatus;
        }

        @Override
        protected void onPostExecute(Boolean stored) {
            super.onPostExecute(stored);
            // The unboxing is safe because doInBackground always returns a value boxed from a
            // primitive boolean.
            if (stored == true) {
                // start the service that performs the download
                appContext.startService(new Intent(appContext, DownloadService.class));
                // also update the UI to show that the progress can be seen in the UI
                handleAttachmentDownloadStatusUpdateEvent(new AttachementDownloadStatusUpdateEvent(attachmentId, 0));
            }

        }
    }

    /**
     * Only shows a confirmation dialog with the DELETE_ATTACHMENT code and the holder. Nothing is
     * deleted here.
     */
    @Override
    public void onDownloadCancel(final DownloadableViewHolder downloadableViewHolder) {
        ViewPlanDialog.checkAndShow(getActivity().getSupportFragmentManager(), getString(R.string.delete_attachments_text), getString(R.string.delete_attachments_title), ClassroomActivity.DELETE_ATTACHMENT, downloadableViewHolder, null, null, false);
    }

    /**
     * Updates the holder's view right away, then deletes on the thread pool. onPostExecute updates
     * the holder again after the row and files are gone.
     */
    public void cancelDownload(DownloadableViewHolder downloadableViewHolder) {
        final AttachementItemViewHolder attachementItemViewHolder = (AttachementItemViewHolder) downloadableViewHolder;
        attachementItemViewHolder.updateDeleteAttachmentComplete();
        AttachmentDeleteTask attachmentDeleteTask = new AttachmentDeleteTask();
        attachmentDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AttachementItemViewHolder[]{attachementItemViewHolder});
    }

    public void updateListAfterDeletion() {

    }

    /**
     * Reuses the cache when the first cached lecture attachment belongs to the activity's current
     * lecture; otherwise it fetches again with createView true. For example, with current lecture
     * 12, a cached first linkId of 12 rebuilds from the cache, while 15 or an empty list
     * refetches. If no fetch has completed yet, nothing happens.
     */
    @Override
    public void onViewVisible() {
        ClassroomActivity classroomActivity = ((ClassroomActivity) getActivity());
        if (attachments != null && lectureAttachment != null && classroomActivity.getLecture() != null) {
            if (lectureAttachment.size() > 0 && classroomActivity.getLecture().getLectureId().equals(((Attachment) lectureAttachment.get(0)).getLinkId())) {
                updateAttachmentList(lectureAttachment, downloadedAttachments, otherAttachments);
            } else {
                updateView(true);
            }
        } else if (attachments != null) {
            updateView(true);
        }
    }

    /**
     * Posts a cancel event so any running download stops, removes the status row, and deletes the
     * file at the row's path.
     */
    class AttachmentDeleteTask extends AsyncTask<AttachementItemViewHolder, Integer, AttachementItemViewHolder> {
        Long attachmentId;

        @Override
        protected AttachementItemViewHolder doInBackground(AttachementItemViewHolder... params) {
            if (!DbHandler.isStarted()) {
                DbHandler.start(getActivity());
            }
            AttachementItemViewHolder attachementItemViewHolder = params[0];
            attachmentId = attachementItemViewHolder.getAttachmentId();
            MainApplication.BUS.post(new AttachmentCancelEvent(attachmentId));
            DbHandler dbHandler = DbHandler.getDbHandler();
            // The row is read before it is deleted, because its stored path is needed afterwards.
            AttachementDownloadStatus attachementDownloadStatus = dbHandler.getAttachmentbyId(attachmentId);
            dbHandler.deleteAttachmentDownloadStatus(attachmentId, true);
            // The downloaded file goes with its row.
            if (attachementDownloadStatus != null) {
                AppUtils.deleteFolder(attachementDownloadStatus.getCompletePath(), getContext());
            }
            return attachementItemViewHolder;
        }

        @Override
        protected void onPostExecute(AttachementItemViewHolder attachementItemViewHolder) {
            super.onPostExecute(attachementItemViewHolder);
            // Removing the key makes the click handlers treat the attachment as not downloaded
            // again.
            downloadedAttachments.remove(attachmentId);
            updateListAfterDeletion();
            attachementItemViewHolder.updateDeleteAttachmentComplete();
        }
    }

    class AttachmentDownloaderContentOpen extends AsyncTask<Long, Integer, AttachementDownloadStatus> {

        @Override
        protected AttachementDownloadStatus doInBackground(Long... params) {

            if (!DbHandler.isStarted()) {
                DbHandler.start(getContext());
            }
            return DbHandler.getDbHandler().getAttachmentbyId(params[0]);
        }

        @Override
        protected void onPostExecute(AttachementDownloadStatus attachementDownloadStatus) {
            super.onPostExecute(attachementDownloadStatus);
            // When no row exists for the id, nothing is shown.
            if (attachementDownloadStatus != null) {
                openAttachment(attachementDownloadStatus);
            }
        }
    }

    /**
     * These fields shadow the fragment's fields and are filled on the worker thread. They are
     * copied to the fragment only in onPostExecute, on the main thread.
     */
    class AttachmentDownloadTask extends AsyncTask<Long, Integer, Attachments> {
        Attachments attachments;
        boolean createView;
        ArrayList<Attachment> lectureAttachments;
        ArrayList<Attachment> otherAttachments;
        HashMap<Long, Integer> downloadedAttachments;

        public AttachmentDownloadTask(Attachments responseObject, boolean createView) {
            this.attachments = responseObject;
            this.createView = createView;
        }


        @Override
        protected Attachments doInBackground(Long... params) {
            Long lectureId = params[0];
            Long classroomId = params[1];
            otherAttachments = new ArrayList<>();
            lectureAttachments = new ArrayList<>();
            if (this.attachments.lecture != null) {
                for (Attachment attachment : this.attachments.lecture) {
                    // For example, with lecture id 12, an attachment with linkId 12 goes into the
                    // lecture group and one with linkId 9 into the other group. Section and
                    // classroom attachments are appended after these, in their listed order.
                    if (attachment.linkId == lectureId.longValue()) {
                        lectureAttachments.add(attachment);
                    } else {
                        otherAttachments.add(attachment);
                    }
                }
            }
            if (this.attachments.section != null) {
                for (Attachment attachment : this.attachments.section) {
                    otherAttachments.add(attachment);
                }
            }

            if (this.attachments.classroom != null) {
                for (Attachment attachment : this.attachments.classroom) {
                    otherAttachments.add(attachment);
                }
            }

            List<AttachementDownloadStatus> attachementDownloadStatuses = DbHandler.getDbHandler().getDownloadedAttachments(classroomId,lectureId);

            // The map is rebuilt from the database on the worker thread and replaces the field
            // in onPostExecute. It is keyed by attachment id, and its value is the percent complete. A row
            // present at 0 still counts as downloaded for click handling.
            downloadedAttachments = new HashMap<Long, Integer>(attachementDownloadStatuses.size());

            for (AttachementDownloadStatus attachementDownloadStatus : attachementDownloadStatuses) {

                downloadedAttachments.put(attachementDownloadStatus.getId(),attachementDownloadStatus.getPercentComplete());
            }
            // Returns the same listing it was built with. The split lists travel through the
            // task's fields.
            return attachments;
        }

        @Override
        protected void onPostExecute(Attachments attachments) {
            super.onPostExecute(attachments);
            // The map is published to the fragment before either branch below, so click and
            // progress handling sees it in both cases.
            AttachmentFragment.this.attachments = attachments;
            AttachmentFragment.this.downloadedAttachments = downloadedAttachments;
            // True when onViewVisible requested the refresh, and false on the onResume path, which
            // only caches the results.
            if (createView) {
                updateAttachmentList(lectureAttachments, AttachmentFragment.this.downloadedAttachments, otherAttachments);
            } else {
                updateAttachments(attachments, lectureAttachments, AttachmentFragment.this.downloadedAttachments, otherAttachments);
            }
        }
    }

    /**
     * Stores the four results that onViewVisible reads to decide whether the list can be rebuilt
     * without another fetch.
     */
    private void updateAttachments(Attachments attachments, ArrayList<Attachment> lectureAttachment, HashMap<Long, Integer> downloadedAttachments, ArrayList<Attachment> otherAttachments) {
        this.attachments = attachments;
        this.downloadedAttachments = downloadedAttachments;
        this.lectureAttachment = lectureAttachment;
        this.otherAttachments = otherAttachments;
    }

    /**
     * Open the downloaded file in the installed Application
     */
    protected void openAttachment(AttachementDownloadStatus attachementDownloadStatus) {
        // Opens the file only if it exists and is readable. It sends an ACTION_VIEW intent with a
        // file Uri and the MIME type "application/pdf". NO_HISTORY keeps the viewer off the back
        // stack. Any exception, such as no app handling the intent, ends in a toast.
        File file = new File(attachementDownloadStatus.getCompletePath());
        if (file.exists() && file.canRead()) {
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                Intent testIntent = new Intent(Intent.ACTION_VIEW);
                testIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
                testIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                getActivity().startActivity(testIntent);
            } catch (Exception e) {
                AppUtils.log("ATTACHMENT_OPEN", e);
                Toast.makeText(getActivity(), "Please install some document viewer in you mobile", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "Unable to find the downloaded attachment. Please contact Support", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callback type for mListener, which this class only clears in onDetach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
