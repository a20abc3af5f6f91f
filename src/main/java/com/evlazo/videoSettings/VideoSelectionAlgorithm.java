/*
 * Picks which encodings of a video suit the device and the network. getDeviceVideoForHeight trims
 * a longer list to at most three options no taller than a given height, and getVideosForTheDevice
 * applies it with the device's video height. The two selectVideo overloads scan the list once,
 * tracking the best encoding within the measured bandwidth and the smallest and largest that fit
 * the screen and profile. They then choose among these by data-saving preference, bandwidth and
 * network type, reading the device limits from Device on every check.
 */
package com.evlazo.videoSettings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evlazo.models.Video;
import com.evlazo.utils.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Abstract with a private constructor, so it serves only as a holder of static methods.
 */
public abstract class VideoSelectionAlgorithm
{
  private static final String TAG = VideoSelectionAlgorithm.class.getSimpleName();
  private static final Logger LOGGER = LoggerFactory.getLogger(TAG);
  private static final Marker MARKER = MarkerFactory.getMarker(TAG);

  private VideoSelectionAlgorithm()
  {
  }

  public static ArrayList<Video> getVideosForTheDevice(List<Video> videos)
  {
    int deviceVideoHeight = Device.getVideoHeight();

    return getDeviceVideoForHeight(videos, deviceVideoHeight);
  }

  public static ArrayList<Video> getDeviceVideoForHeight(List<Video> videos, int deviceVideoHeight)
  {
    // The set uses Video's natural ordering, so iteration follows compareTo and entries comparing
    // equal collapse to one.
    TreeSet<Video> videoTreeSet = new TreeSet<>();
    videoTreeSet.addAll(videos);

    ArrayList<Video> finalVideos = new ArrayList<>(3);

    // Trimming applies only when the input list, counted with duplicates, has more than three
    // entries.
    if (videos != null && videos.size() > 3)
    {
      // Example, if the set iterates as heights 240, 360, 480, 720 with a device height of 720:
      // the loop keeps 240, 360 and 480, then the last entry, 720, also fits and replaces 480,
      // giving 240, 360, 720.
      int finalIndex = 0;

      for (Video video : videoTreeSet)
      {
        if (video.getVideoHeight() <= deviceVideoHeight)
        {
          // Insertion at finalIndex always appends, since finalIndex equals the current size.
          finalVideos.add(finalIndex++, video);

          if (finalIndex == 3)
            break;
        }
      }
      // when three fit, the third entry becomes the last element of the sorted set if it also fits
      if (finalVideos.size() == 3 && videoTreeSet.last().getVideoHeight() <= deviceVideoHeight)
        finalVideos.set(2, videoTreeSet.last());
    }
    else
    {
      // Three or fewer entries are returned as given: unsorted, not filtered by height, and with
      // duplicates kept.
      finalVideos.addAll(videos);
    }

    return finalVideos;
  }


  /**
   * Reads two default preferences: save_data forces the smallest fitting encoding, and
   * play_base_line replaces profile with baseline; without a context neither applies and the given
   * profile is used.
   */
  public static Video selectVideo(Context context, List<Video> videos, long availableBandwidthInKbps, String profile)
  {
    Video finalVideo = null;

    boolean isSaveData = false;
    if (context != null)
    {
      isSaveData = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("save_data", false);

      boolean isProfileBaseLine = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("play_base_line", false);

      if (isProfileBaseLine)
        profile = "baseline";
    }

    // All three candidates must be no larger than the device's video height and width and match
    // profile; the moderate one must also fit within a positive bandwidth.
    Video bestModeratePointVideo = null;
    Video worstPossibleVideo = null;
    Video bestPossibleVideo = null;

    try
    {
      // A null list, or any exception during the scan, is logged below and yields null.
      for (Video video : videos)
      {
        // search for the best video within the available bitrate
        if (availableBandwidthInKbps > 0 && video.getTotalBitrateInKbps() <= availableBandwidthInKbps && video.getVideoHeight() <= Device.getVideoHeight() && video.getVideoWidth() <= Device.getVideoWidth() && video.getProfile().equals(profile))
        {
          // A candidate is replaced only by one strictly larger in both height and width, so one
          // larger in just one dimension is skipped and the result can depend on list order; at
          // equal size the higher bitrate wins, and on equal bitrate the earlier entry stays.
          if (bestModeratePointVideo == null)
          {
            bestModeratePointVideo = video;
          }
          else if (video.getVideoHeight() > bestModeratePointVideo.getVideoHeight() && video.getVideoWidth() > bestModeratePointVideo.getVideoWidth())
          {
            bestModeratePointVideo = video;
          }
          else if (video.getVideoWidth() == bestModeratePointVideo.getVideoWidth() && video.getVideoHeight() == bestModeratePointVideo.getVideoHeight())
          {
            if (video.getTotalBitrateInKbps() > bestModeratePointVideo.getTotalBitrateInKbps())
            {
              bestModeratePointVideo = video;
            }
          }
        }

        if (video.getVideoHeight() <= Device.getVideoHeight() && video.getVideoWidth() <= Device.getVideoWidth() && video.getProfile().equals(profile))
        {
          // Mirror rule for the smallest: strictly smaller in both dimensions, and at equal size a
          // lower or equal bitrate wins, so the later of equal entries is kept.
          if (worstPossibleVideo == null)
          {
            worstPossibleVideo = video;
          }
          else if (video.getVideoHeight() < worstPossibleVideo.getVideoHeight() && video.getVideoWidth() < worstPossibleVideo.getVideoWidth())
          {
            worstPossibleVideo = video;
          }
          else if (video.getVideoHeight() == worstPossibleVideo.getVideoHeight() && video.getVideoWidth() == worstPossibleVideo.getVideoWidth())
          {
            if (video.getTotalBitrateInKbps() <= worstPossibleVideo.getTotalBitrateInKbps())
            {
              worstPossibleVideo = video;
            }
          }
        }

        if (video.getVideoHeight() <= Device.getVideoHeight() && video.getVideoWidth() <= Device.getVideoWidth() && video.getProfile().equals(profile))
        {
          // Same rule as the moderate search without the bandwidth limit, except that an equal
          // bitrate lets the later entry win.
          if (bestPossibleVideo == null)
          {
            bestPossibleVideo = video;
          }
          else if (video.getVideoHeight() > bestPossibleVideo.getVideoHeight() && video.getVideoWidth() > bestPossibleVideo.getVideoWidth())
          {
            bestPossibleVideo = video;
          }
          else if (video.getVideoHeight() == bestPossibleVideo.getVideoHeight() && video.getVideoWidth() == bestPossibleVideo.getVideoWidth())
          {
            if (video.getTotalBitrateInKbps() >= bestPossibleVideo.getTotalBitrateInKbps())
            {
              bestPossibleVideo = video;
            }
          }
        }
      }
      // Example with 1000 kbps and a device fitting 360p at 600, 480p at 900 and 720p at 1500
      // kbps: moderate is 480p, smallest 360p and largest 720p, so the result is 480p, or 360p
      // with save_data on.
      if (isSaveData)
      {
        finalVideo = worstPossibleVideo;
      }
      else if (bestModeratePointVideo != null)
      {
        finalVideo = bestModeratePointVideo;
      }
      else if (availableBandwidthInKbps > 0)
      {
        // Bandwidth is known but no encoding fits within it, so the smallest fitting one is used.
        finalVideo = worstPossibleVideo;
      }
      else
      {
        // Bandwidth is zero or negative: the largest encoding is used only on a known non-mobile
        // network, and a mobile or unknown network type falls back to the smallest.
        if (Device.getNetworkType() != null && Device.getNetworkType() != Device.NetworkTypeEnum.MOBILE)
        {
          finalVideo = bestPossibleVideo;
        }
        else
        {
          finalVideo = worstPossibleVideo;
        }
      }
    }
    catch (Exception ex)
    {
      // Every assignment to finalVideo comes after the last call that could throw, so a logged
      // failure always returns null.
      LOGGER.error(MARKER, "video selection algorithm caught exception", ex);
    }
    // Also null when no encoding fits the device and profile, for instance with a null profile.
    return finalVideo;
  }

  /**
   * Same selection without preferences: there is no save-data branch and no baseline override, so
   * profile is used as given.
   */
  public static Video selectVideo(List<Video> videos, long availableBandwidthInKbps, String profile)
  {
    Video finalVideo = null;

    Video bestModeratePointVideo = null;
    Video worstPossibleVideo = null;
    Video bestPossibleVideo = null;

    try
    {
      for (Video video : videos)
      {

        // search for the best video within the available bitrate
        if (availableBandwidthInKbps > 0 && video.getTotalBitrateInKbps() <= availableBandwidthInKbps && video.getVideoHeight() <= Device.getVideoHeight() && video.getVideoWidth() <= Device.getVideoWidth() && video.getProfile().equals(profile))
        {
          if (bestModeratePointVideo == null)
          {
            bestModeratePointVideo = video;
          }
          else if (video.getVideoHeight() > bestModeratePointVideo.getVideoHeight() && video.getVideoWidth() > bestModeratePointVideo.getVideoWidth())
          {
            bestModeratePointVideo = video;
          }
          else if (video.getVideoWidth() == bestModeratePointVideo.getVideoWidth() && video.getVideoHeight() == bestModeratePointVideo.getVideoHeight())
          {
            if (video.getTotalBitrateInKbps() > bestModeratePointVideo.getTotalBitrateInKbps())
            {
              bestModeratePointVideo = video;
            }
          }
        }

        if (video.getVideoHeight() <= Device.getVideoHeight() && video.getVideoWidth() <= Device.getVideoWidth() && video.getProfile().equals(profile))
        {

          // Same tie rules as the context overload, with the equal-size checks folded into single
          // conditions.
          if (worstPossibleVideo == null)
          {
            worstPossibleVideo = video;
          }
          else if (video.getVideoHeight() < worstPossibleVideo.getVideoHeight() && video.getVideoWidth() < worstPossibleVideo.getVideoWidth())
          {
            worstPossibleVideo = video;
          }
          else if (video.getVideoHeight() == worstPossibleVideo.getVideoHeight() && video.getVideoWidth() == worstPossibleVideo.getVideoWidth() && video.getTotalBitrateInKbps() <= worstPossibleVideo.getTotalBitrateInKbps())
          {
            worstPossibleVideo = video;
          }
        }

        if (video.getVideoHeight() <= Device.getVideoHeight() && video.getVideoWidth() <= Device.getVideoWidth() && video.getProfile().equals(profile))
        {
          if (bestPossibleVideo == null)
          {
            bestPossibleVideo = video;
          }
          else if (video.getVideoHeight() > bestPossibleVideo.getVideoHeight() && video.getVideoWidth() > bestPossibleVideo.getVideoWidth())
          {
            bestPossibleVideo = video;
          }
          else if (video.getVideoHeight() == bestPossibleVideo.getVideoHeight() && video.getVideoWidth() == bestPossibleVideo.getVideoWidth() && video.getTotalBitrateInKbps() >= bestPossibleVideo.getTotalBitrateInKbps())
          {
            bestPossibleVideo = video;
          }
        }
      }

      // Same order of fallbacks as the context overload, minus the save-data choice.
      if (bestModeratePointVideo != null)
        finalVideo = bestModeratePointVideo;
      else if (availableBandwidthInKbps > 0)
        finalVideo = worstPossibleVideo;
      else
      {
        // With unknown bandwidth, only a known non-mobile network gets the largest fitting
        // encoding.
        if (Device.getNetworkType() != null && Device.getNetworkType() != Device.NetworkTypeEnum.MOBILE)
          finalVideo = bestPossibleVideo;
        else
          finalVideo = worstPossibleVideo;
      }
    }
    catch (Exception ex)
    {
      LOGGER.error(MARKER, "video selection algorithm caught exception", ex);
    }

    return finalVideo;
  }
}
