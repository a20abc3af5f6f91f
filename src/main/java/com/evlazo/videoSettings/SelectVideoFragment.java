/*
 * Shows a single-choice dialog of video qualities for a lecture and hands the confirmed choice, or
 * a cancel, to an OnVideoSelectionCompleteListener. getInstance fills the fields that
 * onCreateDialog reads, so lecture and videoArrayList have to be set before the dialog is built.
 * Item clicks update selectedVideo and auto and toggle the OK button, which is fetched in the show
 * listener. OK and CANCEL read that state, send analytics events and call the listener. The PLAYER
 * caller gets an extra auto-selection row and an OK button that starts disabled.
 */
package com.evlazo.videoSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.widget.Button;
import android.widget.Toast;

import com.segment.analytics.Properties;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.Video;
import com.evlazo.screens.classroom.adapter.LectureItemViewHolder;
import com.evlazo.utils.MainApplication;

import java.util.ArrayList;

public class SelectVideoFragment extends DialogFragment
{
  private static final String TAG = SelectVideoFragment.class.getSimpleName();

  private ArrayList<Video> videoArrayList;
  private Video selectedVideo = null;
  /**
   * Stays true unless OK is pressed; the cancel button and a dismissal both leave it true.
   */
  private boolean cancelled = true;
  /**
   * True until a row other than the preselected one is clicked, and set back to true by the auto
   * row or a failed click; it goes to the listener as its auto flag.
   */
  private boolean auto = true;
  /**
   * Index of the preselected row, where -1 leaves no row checked; it is set once while building
   * the dialog and no click changes it.
   */
  private int checked = -1;
  private Video defaultVideo;
  /**
   * Positive button, null until the dialog is shown.
   */
  private Button button;
  private CallerEnum caller;
  /**
   * Nullable; only TRUE preselects the auto row for PLAYER and lets OK confirm an unchanged
   * selection there.
   */
  private Boolean isAuto = null;
  private OnVideoSelectionCompleteListener videoSelectionCompleteListener;
  private LectureItemViewHolder lectureItemViewHolder;
  private LectureDownloadStatus lecture;
  /**
   * Passed to Video.getInfo for the row labels and handed back unchanged to the listener.
   */
  private int statusCode = 0;

  public boolean isCancelled()
  {
    return cancelled;
  }

  public Video getSelectedVideo()
  {
    return selectedVideo;
  }

  /**
   * Fields are assigned directly rather than through fragment arguments; video is the current
   * quality, used to preselect a row and compared with the selection on OK.
   */
  public static SelectVideoFragment getInstance(ArrayList<Video> videoArrayList, Video video, CallerEnum caller, Boolean isAuto, OnVideoSelectionCompleteListener videoSelectionCompleteListener, LectureItemViewHolder lectureItemViewHolder, LectureDownloadStatus lecture, int statusCode)
  {
    SelectVideoFragment selectVideoFragment = new SelectVideoFragment();
    selectVideoFragment.videoArrayList = videoArrayList;
    selectVideoFragment.defaultVideo = video;
    selectVideoFragment.caller = caller;
    selectVideoFragment.isAuto = isAuto;
    selectVideoFragment.videoSelectionCompleteListener = videoSelectionCompleteListener;
    selectVideoFragment.lectureItemViewHolder = lectureItemViewHolder;
    selectVideoFragment.lecture = lecture;
    selectVideoFragment.statusCode = statusCode;
    return selectVideoFragment;
  }

  @Override public void onDestroy()
  {
    // Wakes any thread blocked in wait() on this fragment so it can go on once the dialog is gone;
    // notifyAll needs the monitor, hence the synchronized block.
    synchronized (this)
    {
      notifyAll();
    }
    super.onDestroy();
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // A download click is reported as soon as the dialog is built, before any choice.
    Properties downProp = new Properties().putValue("LECTURE_NAME", lecture.getLectureName());
    SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-download", downProp);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    String[] strings ;

    // PLAYER gets one extra slot at the end for the auto-selection row.
    if (caller == CallerEnum.PLAYER)
    {
      strings = new String[videoArrayList.size() + 1];
    }
    else
    {
      strings = new String[videoArrayList.size()];
    }

    Video video;

    for (int k = 0; k < videoArrayList.size(); k++)
    {
      video = this.videoArrayList.get(k);
      strings[k] = video.getInfo(statusCode);

      // Preselects the row equal to the current video; if several rows match, the last one wins.
      if (video.equals(this.defaultVideo))
      {
        this.checked = k;
        selectedVideo = this.videoArrayList.get(checked);
      }
    }

    // With exactly three options the labels follow list order, so the first row is marked High and
    // the last Low.
    if (this.videoArrayList.size() == 3)
    {
      strings[0] = strings[0] + "(High)";
      strings[1] = strings[1] + "(Medium)";
      strings[2] = strings[2] + "(Low)";
    }

    if (caller == CallerEnum.PLAYER)
    {
      strings[videoArrayList.size()] = "AUTO SELECTION";

      // For PLAYER with auto on, the auto row at index size is checked instead, while
      // selectedVideo still holds the current video.
      if (isAuto != null && Boolean.TRUE.equals(isAuto))
        checked = strings.length - 1;
    }

    builder.setSingleChoiceItems(strings, checked, new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface dialog, int which)
      {
        try
        {
          // Only the PLAYER auto row has an index at or past the list size; choosing it clears the
          // selection so OK confirms auto mode.
          if (which >= videoArrayList.size())
          {
            button.setEnabled(true);
            auto = true;
            selectedVideo = null;
          }
          else
          {
            // Clicking the preselected row again: PLAYER disables OK since nothing would change,
            // and auto keeps its previous value.
            if (which == checked)
            {
              if (caller == CallerEnum.PLAYER)
              {
                button.setEnabled(false);
              }
            }
            else
            {
              auto = false;
              button.setEnabled(true);
            }

            selectedVideo = videoArrayList.get(which);

            Properties properties = new Properties()
                .putValue("LECTURE_NAME", lecture.getLectureName());

            // The event name carries the height, so a height of 720 gives
            // click-download-confirmation720.
            SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-download-confirmation" + selectedVideo.getVideoHeight(), properties);
          }
        }
        catch (Exception ex)
        {
          // button is still null if a click arrives before onShow, hence the check; any failure
          // falls back to auto mode.
          if (button != null)
            button.setEnabled(true);

          auto = true;
          selectedVideo = null;
        }
      }
    })
        .setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            cancelled = false;

            try
            {
              MainApplication.BUS.register(this);
              // Auto mode on PLAYER reaches no listener call; the dialog simply closes.
              if (auto && caller == CallerEnum.PLAYER)
              {
                //auto selection
              }
              else
              {
                if (caller == CallerEnum.PLAYER)
                {
                  //user selection
                }

                if (selectedVideo != null && !selectedVideo.equals(defaultVideo))
                {
                  if (caller == CallerEnum.PLAYER)
                  {
                  }
                  else if (caller == CallerEnum.VIDEO_VIEW_PLAYER)
                  {
                  }

                  Properties properties = new Properties()
                      .putValue("LECTURE_NAME", lecture.getLectureName());

                  SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-download-confirmation" + selectedVideo.getVideoHeight(), properties);
                  SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-download-confirmation", properties);

                  if (videoSelectionCompleteListener != null)
                    videoSelectionCompleteListener.onPositiveButtonClicked(lectureItemViewHolder, lecture, selectedVideo, statusCode, auto);
                }
                else if (selectedVideo != null && (caller != CallerEnum.PLAYER || Boolean.TRUE.equals(isAuto)))
                {
                  // Reached when the selection equals the current video: for DOWNLOADER, pressing
                  // OK straight away on the preselected row reports that video with auto still
                  // true; PLAYER gets here only when isAuto was TRUE.
                  Properties properties = new Properties()
                      .putValue("LECTURE_NAME", lecture.getLectureName());

                  SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-download-confirmation" + selectedVideo.getVideoHeight(), properties);
                  SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-download-confirmation", properties);

                  if (videoSelectionCompleteListener != null)
                    videoSelectionCompleteListener.onPositiveButtonClicked(lectureItemViewHolder, lecture, selectedVideo, statusCode, auto);
                }
                else
                {
                  // Reached with nothing selected, or when PLAYER reconfirms the current video
                  // while isAuto was not TRUE.
                  Toast.makeText(getActivity(), "Please select some video", Toast.LENGTH_SHORT).show();
                }
              }
            }
            catch (Exception e)
            {

            }
            finally
            {
              // Runs after every OK path, balancing the register call above.
              MainApplication.BUS.unregister(this);
            }
          }
        })
        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            // Cancel informs the listener but leaves cancelled true.
            Properties properties = new Properties()
                .putValue("LECTURE_NAME", lecture.getLectureName());
            SegmentIOUtils.sendClickEvent(getActivity(), "classroom", "click-download-cancel", properties);

            if (videoSelectionCompleteListener != null)
              videoSelectionCompleteListener.onCancelled(lectureItemViewHolder, lecture, statusCode);
          }
        })
    ;

    // Create the AlertDialog object and return it
    final AlertDialog alertDialog = builder.create();

    StringBuilder titleStringBuilder = new StringBuilder();
    titleStringBuilder.append("SELECT VIDEO QUALITY");
    // PLAYER and VIDEO_VIEW_PLAYER add a gray line naming the current quality, or N/A when there
    // is none; DOWNLOADER shows only the heading.
    if (caller == CallerEnum.PLAYER)
    {
      titleStringBuilder.append("<br>");
      titleStringBuilder.append("<font color='gray'>(current ").append(defaultVideo != null ? defaultVideo.getInfo(statusCode) : "N/A").append(")</font>");
    }
    if (caller == CallerEnum.VIDEO_VIEW_PLAYER)
    {
      titleStringBuilder.append("<br>");
      titleStringBuilder.append("<font color='gray'>(current ").append(defaultVideo != null ? defaultVideo.getInfo(statusCode) : "N/A").append(")</font>");
    }

    // Html.fromHtml turns the br and font tags into styled text for the title.
    alertDialog.setTitle(Html.fromHtml(titleStringBuilder.toString()));
    alertDialog.setOnShowListener(new Dialog.OnShowListener()
    {
      @Override public void onShow(DialogInterface dialog)
      {
        // An AlertDialog's buttons exist only once it is shown, so the reference is captured here;
        // PLAYER starts with OK disabled until a different row or the auto row is clicked.
        button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (caller == CallerEnum.PLAYER)
          button.setEnabled(false);
      }
    });


    return alertDialog;
  }

  /**
   * Identifies which screen opened the dialog; PLAYER and VIDEO_VIEW_PLAYER get special handling
   * and DOWNLOADER takes the default paths.
   */
  public enum CallerEnum
  {
    PLAYER, DOWNLOADER, VIDEO_VIEW_PLAYER
  }
}
