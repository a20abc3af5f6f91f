/*
 * Builds the app's settings screen from a preference resource and wires each entry to its
 * behaviour. On creation it prepares an import progress dialog and fills the download-location
 * list from the device's storage options, preselecting the stored directory or resetting it to
 * internal storage when no option matches. One shared change listener handles the location list
 * and the checkbox settings. Click listeners mail the log files, clear the guided-tour flags, open
 * the downloads screen and start the two lecture imports. An import that lacks write access to
 * external storage is not started; instead the host settings activity is asked for the permission
 * with a request code.
 */
package com.evlazo.screens.classroom.fragment.preferences;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.evlazo.R;
import com.evlazo.fragment.DialogSdCardNoWrite;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.services.ImportOldLecturService;
import com.evlazo.utils.Device;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * When an import entry is clicked without storage permission, the click handlers cast the host
 * activity to SettingsActivityNew, so the fragment must be hosted there.
 */
public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    private static final Marker MARKER = MarkerFactory.getMarker(TAG);
    private static final Logger LOGGER = LoggerFactory.getLogger(TAG);

    /**
     * Marks "no storage option matches the stored directory". It lies outside every valid list
     * index, so it cannot be mistaken for a real position.
     */
    private static final int DEFAULT_VALUE = -100;

    private static final int FILE_SELECT_CODE_IMPORT = 12322;
    private static final int FILE_SELECT_CODE_LOCATION = 12323;

    /**
     * Keys passed to findPreference; the change listener compares against them and writes checkbox
     * values back under the same keys.
     */
    public final static String download_on_wifi_only = "download_on_wifi_only";
    public final static String play_downloaded_videos = "play_downloaded_videos";
    public final static String disable_exo_player = "disable_exo_player";
    public final static String PLAY_BASE_LINE = "play_base_line";
    public final static String SAVE_DATA = "save_data";
    /**
     * Created in onCreate and reused by every call to importClassrooms, which shows it before the
     * import and dismisses it afterwards.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Read from the "isOffline" fragment argument; false when there are no arguments.
     */
    private boolean isOffline = false;

    /**
     * Index-aligned with the location list: entry value "i" stands for storageOptions.get(i), and
     * the change listener relies on that to turn a chosen value into a path.
     */
    private ArrayList<Device.StorageOption> storageOptions = new ArrayList<>();


    public SettingsFragment() {
        Log.i("","");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog must exist before setupSimplePreferencesScreen attaches the import listener
        // that shows it. Being non-cancelable, it stays up until importClassrooms dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Importing data ...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        setupSimplePreferencesScreen();
        if (getArguments() != null) {
            isOffline = getArguments().getBoolean("isOffline", false);
            if(isOffline)
                hideOffline();
        }
    }

    private void hideOffline() {

    }

    /**
     * Loads the preferences, fills the download location list from the
     * available storage options and attaches the click and change listeners.
     */
    private void setupSimplePreferencesScreen() {
        // The resource must be loaded first, because every findPreference call below looks up keys
        // defined in it.
        addPreferencesFromResource(R.xml.pref_general);
        // A fresh copy is taken so that the indexes used as entry values stay stable for the life
        // of the screen.
        storageOptions = new ArrayList<>(Device.getStorageOptions(getActivity()));
        String[] entryValues = new String[storageOptions.size()];
        String[] entries =  new String[storageOptions.size()];
        // Stays at the sentinel when the stored directory is null or equals none of the options.
        int selectedPos =DEFAULT_VALUE;


        // The stored directory is a storage location plus "/evlazo", e.g.
        // "/storage/emulated/0" gives "/storage/emulated/0/evlazo".
        String locationUri = Device.getSpDir(getActivity());


        // Labels come from each option's toString and values are the stringified indexes; for
        // example, with two options the values are "0" and "1".
        for(int i=0;i<storageOptions.size();i++) {
            entries[i] = storageOptions.get(i).toString();
            entryValues[i] = String.valueOf(i);
            if(locationUri != null) {
                if (locationUri.equals(storageOptions.get(i).getLocation()+ File.separator+"evlazo") ) {
                    selectedPos = i;
                }
            }
        }
        // Falls back to the option whose name is exactly "Internal Storage" and stores its
        // directory. If several match, the last one wins; if none matches, selectedPos keeps the
        // sentinel.
        if(selectedPos==DEFAULT_VALUE) {
            Toast.makeText(getActivity(),"It seems like selected location has been unmounted, using default internal storage",Toast.LENGTH_LONG).show();
            for(int i=0;i<storageOptions.size();i++) {
                if(storageOptions.get(i).getName().equals("Internal Storage")) {
                    Device.setSpDir(getActivity(), storageOptions.get(i).getLocation() + File.separator + "evlazo");
                    selectedPos = i;
                }

            }

        }

        ListPreference selectDriveListPreference = (ListPreference) findPreference("select_download_location");
        selectDriveListPreference.setTitle("Select Download Location");
        try {
            // With the sentinel still in selectedPos, indexing at -100 throws. The exception is
            // logged and the list is left without a value.
            selectDriveListPreference.setValue(String.valueOf(entryValues[selectedPos]));
        } catch(ArrayIndexOutOfBoundsException ex) {
            Log.e(TAG, ex.getMessage());
        }

        selectDriveListPreference.setEntries(entries); // labels
        selectDriveListPreference.setEntryValues(entryValues); // values
        selectDriveListPreference.setDialogTitle("Select Download Location");
        // The summary is only set when a real position was found.
        if(selectedPos!=DEFAULT_VALUE)
            selectDriveListPreference.setSummary(storageOptions.get(selectedPos).toString());
        // With both button texts null the dialog shows no buttons, and the choice is made by
        // tapping an entry.
        selectDriveListPreference.setNegativeButtonText(null);
        selectDriveListPreference.setPositiveButtonText(null);
        
        
        // Attach the shared change listener to the preferences that react to value changes.

        bindPreferenceSummaryToValue(selectDriveListPreference);
        // Each call is skipped when the key has no preference in the loaded resource.
        bindPreferenceSummaryToValue(findPreference(download_on_wifi_only));
        bindPreferenceSummaryToValue(findPreference(play_downloaded_videos));
        bindPreferenceSummaryToValue(findPreference(disable_exo_player));
        bindPreferenceSummaryToValue(findPreference(SettingsFragment.PLAY_BASE_LINE));
        bindPreferenceSummaryToValue(findPreference(SettingsFragment.SAVE_DATA));

        Preference preference_send_logs = (Preference) findPreference("send_logs");
        if (preference_send_logs != null) {
            preference_send_logs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {
                        // SEND_MULTIPLE is used so that several log files can be attached to one
                        // message.
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("text/plain");
                        // The recipients depend on whether the build targets production.
                        if(UrlConstants.isProduction())
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"android@app.example","support@app.example"});
                        else
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"developer@app.example"});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                "Device Logs");
                        String email= "";
                        // The body ends with the multi-line device report from getDeviceInfo.
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                "Email used for registration : " + email + getDeviceInfo());

                        // When the log folder is missing, is not a directory or cannot be listed,
                        // nothing is sent and no message is shown.
                        File logsdirectory = Device.getLogFolder();
                        if (logsdirectory.exists() && logsdirectory.isDirectory()) {
                            File[] files = logsdirectory.listFiles();

                            if (files != null) {
                                ArrayList<Uri> uriSet = new ArrayList<>();
                                for (File file : files) {
                                    if (file.exists() && file.canRead()) {
                                        // Only files that exist and are readable are attached, as
                                        // file URIs.
                                        uriSet.add(Uri.fromFile(file));
                                    }
                                }

                                if (uriSet.size() > 0) {
                                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriSet);
                                    try {
                                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                    } catch (Exception ex) {
                                        //the user does not have any client installed.
                                        Toast.makeText(getActivity(), "No mail app found", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "No logs found", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    }catch (Exception e)
                    {
                        Toast.makeText(getActivity(), "Unable to mail logs", Toast.LENGTH_SHORT).show();
                    }
                    // Returning true marks the click as handled, even after a failure.
                    return true;
                }

            });
        }

        Preference preference_retake_guided_tour = (Preference) findPreference("retake_guided_tour");
        if (preference_retake_guided_tour != null) {
            preference_retake_guided_tour.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {

                    // Clears the "tour_shown" flags that the classroom tours read; commit writes
                    // synchronously.
                    SharedPreferences settings = getActivity().
                            getSharedPreferences("tour_shown", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // clear removes every key in the "tour_shown" file, not only one tour's flag.
                    editor.clear();
                    editor.commit();
                    Toast.makeText(getActivity(),"you can retake guided tour now",Toast.LENGTH_SHORT).show();

                    return true;
                }
            });
        }
        Preference preference_export_lectures = findPreference("export_lectures");
         if(preference_export_lectures != null)
         {
             preference_export_lectures.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                 @Override
                 public boolean onPreferenceClick(Preference preference) {
                     Intent intent = new Intent(getActivity(), GlobalActivity.class );
                     intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DOWNLOADS));
                     // CLEAR_TOP brings an existing GlobalActivity forward and closes the
                     // activities above it, instead of stacking a new copy.
                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(intent);
                     return true;
                 }

             });
         }

        // The lookup result is used without a null check, so the resource must define
        // "import_lectures"; the same holds for "import_old_lectures" below.
        Preference preference_import_lectures = findPreference("import_lectures");
        preference_import_lectures.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With the permission granted the import starts at once. Otherwise the activity
                // requests it, tagged with IMPORT_CLASSROOM so the grant can be told apart from
                // the old-lecture import.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    importClassrooms();
                }
                else
                {
                    SettingsActivityNew activity = (SettingsActivityNew)getActivity();
                    activity.getPermissionRequest(SettingsActivityNew.IMPORT_CLASSROOM,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE});
                }
                return true;
            }
        });

        Preference preference_import_old_lectures = findPreference("import_old_lectures");
        preference_import_old_lectures.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    importOldClassrooms();
                }
                else
                {
                    SettingsActivityNew activity = (SettingsActivityNew)getActivity();
                    activity.getPermissionRequest(SettingsActivityNew.IMPORT_OLD_CLASSROOM,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE});
                }
                return true;
            }
        });
    }

    /**
     * Starts ImportOldLecturService through the host activity. The toast appears as soon as the
     * start request is sent, not when the import finishes.
     */
    public void  importOldClassrooms()
    {
        SettingsActivityNew activity = (SettingsActivityNew)getActivity();
        Intent intent = new Intent(getActivity(),ImportOldLecturService.class);
        activity.startService(intent);
        Toast.makeText(getActivity(),"Import of old lectures is started",Toast.LENGTH_LONG).show();
    }
    private static void deleteDirectory(File f) {

        if (f.isFile()) {

            f.delete();
        } else {
            File[] files = f.listFiles();

            if (files != null && files.length > 0) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
            try {
                FileUtils.deleteDirectory(f);
            }catch(Exception e){}
            FileUtils.deleteQuietly(f);
            f.delete();
        }

    }

    /**
     * Attaches the shared change listener to the preference, if it exists.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        if(preference!=null)
        {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        }
    }

    /**
     * A preference value change listener that updates the download location
     * and its summary, and stores the new values of the checkbox preferences.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Returns false when the storage change is refused, so the new value is not persisted.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // For the location list the value is the stringified index, for example "1"; for
            // checkboxes it is "true" or "false".
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {

                // Any other list preference falls through, and the final true lets the framework
                // persist its value unchanged.
                if(preference.getKey().equals("select_download_location")) {
                    File sdCardThis = getActivity().getApplicationContext().getExternalFilesDir(null);
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue maps "1" back to position 1. An unknown value gives -1,
                    // which leaves the summary null, skips the directory change and still returns
                    // true.
                    int index = listPreference.findIndexOfValue(stringValue);
                    String sdCard = null;
                    if (index >= 0)
                        sdCard = listPreference.getEntries()[index].toString();
                    // The summary is updated before the directory is tried, so the refusal branch
                    // below has to restore it from the list's current entry.
                    preference.setSummary(sdCard);

                    String pathSd = null;
                    if (index>=0)
                        pathSd= storageOptions.get(index).getLocation();
                    if(pathSd!=null) {
                        // A false result means the path cannot be used for downloads; the alert
                        // follows and the summary and value stay on the previous entry.
                        boolean changedUri = Device.setSpDir(preference.getContext(), pathSd+File.separator+"evlazo");
                        if(!changedUri)
                        {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("SD Card cannot be used for downloading lectures")
                                    .setMessage("Google-Android has disabled write access to SD Cards above android 4.4 KitKat, we will bring back this feature once Google-Android has granted write access")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setCancelable(true)
                                    .show().setCanceledOnTouchOutside(true);
                            preference.setSummary(listPreference.getEntry());
                            return false;
                        }
                        else
                            Toast.makeText(getActivity(), "preference changed successfully", Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (preference instanceof CheckBoxPreference) {

                // Each checkbox value is committed synchronously under its own key before the
                // framework stores the same value after true is returned.
                if (preference.getKey().equals(SettingsFragment.play_downloaded_videos)) {
                    preference.getEditor().putBoolean(SettingsFragment.play_downloaded_videos, Boolean.valueOf(stringValue)).commit();
                }
                else if (preference.getKey().equals(SettingsFragment.download_on_wifi_only)) {
                    preference.getEditor().putBoolean(SettingsFragment.download_on_wifi_only, Boolean.valueOf(stringValue)).commit();
                    if(Boolean.valueOf(stringValue).equals(Boolean.TRUE))
                    {
                        if(Device.getNetworkType() == Device.NetworkTypeEnum.MOBILE)
                        {
                        }
                    }
                }
                else if (preference.getKey().equals(SettingsFragment.disable_exo_player)) {
                    preference.getEditor().putBoolean(SettingsFragment.disable_exo_player, Boolean.valueOf(stringValue)).commit();
                    MainApplication.BUS.register(this);
                    MainApplication.BUS.unregister(this);
                }
            }

            // Returning true lets the framework persist the new value for every path except a
            // refused storage change.
            return true;
        }
    };


    /**
     * Runs Device.importClassroom off the main thread with the shared progress dialog around it.
     * The thread-pool executor keeps it from queueing behind other AsyncTasks on the default
     * serial executor.
     */
    public void importClassrooms()
    {
        new AsyncTask<Void,  Void, Boolean>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask makes the background
            // writes visible on the main thread.
            private boolean failed = false;

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean finished = false;
                try {
                    // Stays false if the import throws either checked exception; such a failure
                    // is shown to the user.
                    finished = Device.importClassroom(getActivity());
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    failed = true;
                }
                // A false result without an exception shows no message, because only the failed
                // flag triggers the toast in onPostExecute.
                return finished;
            }

            @Override
            protected void onPostExecute(Boolean finished) {
                // dismiss removes the window; the dialog object is still reused by the next import.
                progressDialog.dismiss();
                if (failed)
                    Toast.makeText(progressDialog.getContext(), "Unable to import lectures", Toast.LENGTH_SHORT).show();
                MainApplication.BUS.register(this);
                MainApplication.BUS.unregister(this);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Builds one "KEY : value" line per build property, then the video size. If any step throws,
     * the text built so far is returned.
     */
    private String getDeviceInfo() {
        StringBuilder deviceInfo = new StringBuilder();
        try {

            deviceInfo.append("\n");
            deviceInfo.append("APP_VERSION_NAME : ").append(getResources().getString(R.string.version_name)).append("\n");
            deviceInfo.append("APP_VERSION_CODE : ").append(getResources().getString(R.string.version_code)).append("\n");
            deviceInfo.append("OSVERSION : ").append(System.getProperty("os.version")).append("\n");
            deviceInfo.append("RELEASE : ").append(android.os.Build.VERSION.RELEASE).append("\n");
            deviceInfo.append("DEVICE : ").append(android.os.Build.DEVICE).append("\n");
            deviceInfo.append("MODEL : ").append(android.os.Build.MODEL).append("\n");
            deviceInfo.append("PRODUCT : ").append(android.os.Build.PRODUCT).append("\n");
            deviceInfo.append("BRAND : ").append(android.os.Build.BRAND).append("\n");
            deviceInfo.append("DISPLAY : ").append(android.os.Build.DISPLAY).append("\n");
            deviceInfo.append("CPU_ABI : ").append(android.os.Build.CPU_ABI).append("\n");
            deviceInfo.append("CPU_ABI2 : ").append(android.os.Build.CPU_ABI2).append("\n");
            deviceInfo.append("UNKNOWN : ").append(android.os.Build.UNKNOWN).append("\n");
            deviceInfo.append("HARDWARE : ").append(android.os.Build.HARDWARE).append("\n");
            deviceInfo.append("ID : ").append(android.os.Build.ID).append("\n");
            deviceInfo.append("MANUFACTURER : ").append(android.os.Build.MANUFACTURER).append("\n");
            deviceInfo.append("SERIAL : ").append(android.os.Build.SERIAL).append("\n");
            deviceInfo.append("USER : ").append(android.os.Build.USER).append("\n");
            deviceInfo.append("HOST : ").append(android.os.Build.HOST).append("\n");
            int width = Device.getVideoWidth();
            int height = Device.getVideoHeight();
            // The larger side always comes first; for example, width 720 and height 1280 give
            // "1280x720", and so do width 1280 and height 720.
            deviceInfo.append("VIDEO_WIDTH_HEIGHT : ").append(Math.max(width, height)).append("x").append(Math.min(width, height)).append("\n");
        } catch (Exception e) {

        }
        return deviceInfo.toString();
    }

}
