/*
 * Lets the user pick downloaded classrooms and export their locally stored lectures and
 * attachments. On start, a background fetch loads from DbHandler the not-yet-exported lectures,
 * the not-yet-exported attachments and all downloaded classrooms, flags each classroom that has
 * any of those items, and hands the lists to a list adapter. Row taps and the select-all label add
 * or remove classrooms in a map keyed by classroom id, and the adapter reads that map to colour
 * rows. The export button passes the cached lists and the map to ExportTask, with this activity as
 * its BackgroundTaskListener, whose beforeStart and afterCompletion show progress and then the
 * outcome.
 */
package com.evlazo.screens.classroom.activity.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.screens.classroom.contract.BackgroundTaskListener;
import com.evlazo.screens.classroom.service.ExportTask;
import com.evlazo.utils.MainApplication;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class ExportActivity extends AppCompatActivity implements BackgroundTaskListener<Boolean, String> {

    private static final String TAG = ExportActivity.class.getSimpleName();
    private static final Logger LOGGER = LoggerFactory.getLogger(TAG);
    private static final Marker MARKER = MarkerFactory.getMarker(TAG);
    ListView listView;
    TextView selectAllTextView;
    TextView fileSizeTextView;
    TextView numVideosTextView;
    /**
     * Current selection keyed by classroom id, so a classroom is held at most once. getView reads
     * it to shade rows, and ExportTask receives it as the set to export.
     */
    private HashMap<Long, ClassroomDownloaded> classroomIdSelectedSet = new HashMap<>();
    /**
     * True after select-all has selected every classroom; flipped at the end of each
     * selectAllClickHandler call.
     */
    private boolean allSelected = false;
    Button exportButton;
    LinearLayout linearLayout;
    private static final String EXPORTED_FOLDER_NAME = "exported";
    /**
     * These three lists are null until updateListViewWithTheList runs when the background fetch
     * finishes.
     */
    private List<ClassroomDownloaded> classroomDownloadeds;
    private List<LectureDownloadStatus> lectureDownloadStatuses;
    private List<AttachementDownloadStatus> attachmentDownloadStatuses;
    private ProgressDialog progressDialog;
    /**
     * Set in onDestroy so that afterCompletion ignores a result arriving after the activity is
     * gone.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getApplicationContext().getExternalFilesDir(null);
        // Paired with the unregister call in onDestroy.
        MainApplication.BUS.register(this);
        setContentView(R.layout.activity_export);
        listView = (ListView) findViewById(R.id.list_view);

        exportButton = (Button) findViewById(R.id.export_button);
        linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
        selectAllTextView = (TextView) findViewById(R.id.select_all_textview);
        fileSizeTextView = (TextView) findViewById(R.id.file_size);
        numVideosTextView = (TextView) findViewById(R.id.num_videos);
        selectAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectAllClickHandler();

            }
        });
        // One non-cancelable dialog is shared by the loading fetch and the export, so each user
        // sets its message before showing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Exporting data ...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Runs on the thread pool executor, so it is not queued behind other AsyncTasks on the
        // default serial executor.
        new DownloadedClassroomFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "starting export", Toast.LENGTH_LONG).show();
                // Passes the lists cached by updateListViewWithTheList and the selection map as it
                // stands at the moment of the tap.
                new ExportTask(getApplicationContext(), lectureDownloadStatuses, attachmentDownloadStatuses, classroomIdSelectedSet, ExportActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleListViewItemClick(view, position, id);
            }
        });
    }

    /**
     * Toggles one row. The view's tag is the holder stored by getView, and the position picks the
     * classroom from the adapter. Deselecting paints the row white even when the classroom is
     * ready for export; getView restores green on the next redraw.
     */
    private void handleListViewItemClick(View view, int position, long id) {
        ExportedDownloadClassroomItemVIewHolder exportedDownloadClassroomItemVIewHolder = (ExportedDownloadClassroomItemVIewHolder) view.getTag();

        ExportClassRoomAdapter exportClassRoomAdapter = (ExportClassRoomAdapter) listView.getAdapter();
        ClassroomDownloaded classroomDownloaded = exportClassRoomAdapter.getItem(position);
        if (classroomIdSelectedSet.containsKey(classroomDownloaded.getId())) {
            exportedDownloadClassroomItemVIewHolder.changebackgroudColor(Color.WHITE);
            classroomIdSelectedSet.remove(classroomDownloaded.getId());

        } else {
            exportedDownloadClassroomItemVIewHolder.changebackgroudColor(Color.LTGRAY);
            classroomIdSelectedSet.put(classroomDownloaded.getId(), classroomDownloaded);
        }


    }

    /**
     * Does the database reads off the UI thread and delivers the results in onPostExecute on the
     * UI thread. It keeps the lecture and attachment lists in its own fields so they travel with
     * the returned classroom list.
     */
    class DownloadedClassroomFetcher extends AsyncTask<Void, Void, List<ClassroomDownloaded>> {

        List<LectureDownloadStatus> lectureDownloadStatuses;
        List<AttachementDownloadStatus> attachementDownloadStatuses;

        @Override
        protected List<ClassroomDownloaded> doInBackground(Void... params) {
            lectureDownloadStatuses = DbHandler.getDbHandler().getAllUnExportedLecturesInInternalStorage();

            attachementDownloadStatuses = DbHandler.getDbHandler().getAllUnExportedAttachmentInInternalStorage();

            List<ClassroomDownloaded> downloadedClassrooms = DbHandler.getDbHandler().getClassRoomDownloaded();

            // Flags a classroom when at least one unexported lecture belongs to it. For example,
            // lectures in classrooms 7, 7 and 9 with downloaded classrooms 7 and 8 flag only 7; no
            // classroom is ever unflagged here.
            for (LectureDownloadStatus lectureDownloadStatus : lectureDownloadStatuses) {
                for (ClassroomDownloaded classroomDownloaded : downloadedClassrooms) {

                    if (classroomDownloaded.id == lectureDownloadStatus.getClassroomId()) {
                        classroomDownloaded.isClassroomReadyForExport = true;
                        break;
                    }
                }

            }

            // Does the same for attachments, except that every classroom is scanned for each
            // attachment instead of stopping at the first match.
            for (AttachementDownloadStatus attachementDownloadStatus : attachementDownloadStatuses) {
                for (ClassroomDownloaded classroomDownloaded : downloadedClassrooms) {

                    if (classroomDownloaded.id == attachementDownloadStatus.getClassroomId()) {
                        classroomDownloaded.isClassroomReadyForExport = true;
                    }
                }
            }
            return downloadedClassrooms;
        }

        @Override
        protected void onPreExecute() {
            // Resets the message because the export path sets a different text on the same dialog.
            progressDialog.setMessage("Loading data ...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(List<ClassroomDownloaded> objectArrayList) {
            // Stores all three lists in the activity's fields before the dialog is hidden.
            updateListViewWithTheList(lectureDownloadStatuses, objectArrayList, attachementDownloadStatuses);
            progressDialog.hide();
        }
    }

    /**
     * Caches the lists for the export button and for select-all, then installs a new adapter that
     * replaces any earlier one.
     */
    private void updateListViewWithTheList(List<LectureDownloadStatus> lectureDownloadStatuses, List<ClassroomDownloaded> downloadedClassrooms, List<AttachementDownloadStatus> attachementDownloadStatuses) {
        this.lectureDownloadStatuses = lectureDownloadStatuses;
        this.attachmentDownloadStatuses = attachementDownloadStatuses;
        classroomDownloadeds = downloadedClassrooms;
        ExportClassRoomAdapter exportClassRoomAdapter = new ExportClassRoomAdapter(getApplicationContext(), R.layout.downloaded_classroom_item, downloadedClassrooms, lectureDownloadStatuses);
        listView.setAdapter(exportClassRoomAdapter);
    }

    /**
     * Colours rows by priority: selected rows are grey, otherwise rows ready for export are green,
     * and the rest are white.
     */
    class ExportClassRoomAdapter extends ArrayAdapter<ClassroomDownloaded> {

        List<LectureDownloadStatus> lectureDownloadStatusList;

        public ExportClassRoomAdapter(Context context, int resource, List<ClassroomDownloaded> objects, List<LectureDownloadStatus> lectureDownloadStatuses) {
            super(context, resource, objects);
            lectureDownloadStatusList = lectureDownloadStatuses;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExportedDownloadClassroomItemVIewHolder exportedDownloadClassroomItemVIewHolder;
            // A holder is created once per inflated row and kept as the row's tag.
            // handleListViewItemClick reads that tag back, so recycled rows must keep it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.downloaded_classroom_item, parent, false);
                exportedDownloadClassroomItemVIewHolder = new ExportedDownloadClassroomItemVIewHolder(convertView);
                convertView.setTag(exportedDownloadClassroomItemVIewHolder);
            } else {
                exportedDownloadClassroomItemVIewHolder = (ExportedDownloadClassroomItemVIewHolder) convertView.getTag();
            }
            ClassroomDownloaded classroomDownloaded = getItem(position);
            // Selection is checked first, so a classroom that is both selected and ready shows
            // grey rather than green.
            if (classroomIdSelectedSet != null && classroomIdSelectedSet.containsKey(classroomDownloaded.getId())) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else if (classroomDownloaded.isClassroomReadyForExport) {
                convertView.setBackgroundColor(Color.GREEN);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so that a callback arriving late returns early in
        // afterCompletion.
        destroyed = true;
        progressDialog.dismiss();
        super.onDestroy();
        MainApplication.BUS.unregister(this);
    }

    /**
     * Wraps only the row's root view so the click handler can recolour that row directly.
     */
    class ExportedDownloadClassroomItemVIewHolder {
        public View rootView;

        public ExportedDownloadClassroomItemVIewHolder(View rootView) {
            this.rootView = rootView;
        }

        public void changebackgroudColor(int colorCode) {
            rootView.setBackgroundColor(colorCode);
        }
    }

    /**
     * Alternates between clearing the selection and selecting every loaded classroom. The label
     * shows what the next tap will do: "NONE" after selecting all and "ALL" after clearing. It
     * relies on classroomDownloadeds, which is only set once the fetch has finished.
     */
    private void selectAllClickHandler() {
        if (allSelected) {
            selectAllTextView.setText("ALL");
            long totalSize = 0;
            // Clearing replaces the map with a new, empty one, so the count shown below is always
            // 0.
            classroomIdSelectedSet = new HashMap<>();
            fileSizeTextView.setText("~ " + totalSize + " MB");
            numVideosTextView.setText("(" + classroomIdSelectedSet.size() + " classrooms)");
            fileSizeTextView.setTag(totalSize);
        } else {
            selectAllTextView.setText("NONE");
            long totalSize = 0;
            classroomIdSelectedSet = new HashMap<>();
            // Every loaded classroom is selected, whether or not it is flagged as ready for
            // export.
            for (ClassroomDownloaded classroomDownloaded : classroomDownloadeds) {
                classroomIdSelectedSet.put(classroomDownloaded.getId(), classroomDownloaded);
            }
            // Converts bytes to megabytes by dividing by 1024 twice with integer division, so
            // fractions are dropped; for example, 5,000,000 bytes gives 4.
            totalSize = totalSize / 1024 / 1024;
            fileSizeTextView.setText("~ " + totalSize + " MB");
            numVideosTextView.setText("(" + classroomIdSelectedSet.size() + " videos)");
            // The numeric size is also stored as the view's tag next to the displayed text.
            fileSizeTextView.setTag(totalSize);
        }
        allSelected = !allSelected;
        // Redraws the visible rows so that getView recolours them from the new map.
        listView.invalidateViews();

    }


    @Override
    public void beforeStart() {
        getApplicationContext().getExternalFilesDir(null);
        progressDialog.setMessage("Exporting data ...");
        progressDialog.show();
        Toast.makeText(getApplicationContext(), "exporting data", Toast.LENGTH_LONG).show();
    }

    @Override
    public void afterCompletion(Boolean responseObject, String failMessage) {
        // Returns before touching the dismissed dialog or building an AlertDialog on a destroyed
        // activity.
        if (destroyed) {
            return;
        }
        progressDialog.hide();

        // responseObject is unboxed here, so the listener must receive a non-null Boolean. Both
        // outcomes show a dialog whose OK button closes this activity.
        if (responseObject) {
            new AlertDialog.Builder(ExportActivity.this)
                    .setTitle("Export Successful")
                    .setMessage("All lectures have been exported successfully")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK cancels the dialog and then finishes the activity.
                            // Cancelling the dialog by back or an outside touch closes only the
                            // dialog and leaves the activity open.
                            dialog.cancel();
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(true)
                    .show()
                    .setCanceledOnTouchOutside(true);
        } else {
            new AlertDialog.Builder(ExportActivity.this)
                    .setTitle("Export failed")
                    .setMessage(failMessage)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(true)
                    .show()
                    .setCanceledOnTouchOutside(true);
        }

        // This toast appears in both cases, alongside the dialog.
        Toast.makeText(getApplicationContext(), "Export status =>" + responseObject, Toast.LENGTH_LONG).show();
    }
}
