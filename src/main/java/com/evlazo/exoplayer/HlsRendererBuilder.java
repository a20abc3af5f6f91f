package com.evlazo.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evlazo.exoplayer.custom.CustomFileDataSource;
import com.google.android.exoplayer.C;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the renderers for an HLS stream. On a thread of its own it loads the playlist: an http(s)
 * one from the server (following the first variant of a master playlist), a file: one, which a
 * download left in the lecture's folder, through CustomFileDataSource. The #EXTINF durations give
 * the player its duration. For a file: playlist the renderer reads every chunk it lists back
 * through CustomFileDataSource while the player prepares, so a chunk that cannot be read fails
 * playback. Nothing is decoded.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private static final String TAG = HlsRendererBuilder.class.getSimpleName();

    private static final int TIMEOUT_MILLIS = 30 * 1000;
    private static final String TAG_PLAYLIST_HEADER = "#EXTM3U";
    private static final String TAG_MEDIA_DURATION = "#EXTINF";
    private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF";
    private static final String ATTRIBUTE_RESOLUTION = "RESOLUTION=";

    private final Context context;
    private final String userAgent;
    private final String url;
    private final AudioCapabilities audioCapabilities;

    private AsyncRendererBuilder currentAsyncBuilder;

    public HlsRendererBuilder(Context context, String userAgent, String url,
                              AudioCapabilities audioCapabilities) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.audioCapabilities = audioCapabilities;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        currentAsyncBuilder = new AsyncRendererBuilder(player);
        currentAsyncBuilder.start();
    }

    @Override
    public void cancel() {
        if (currentAsyncBuilder != null) {
            currentAsyncBuilder.cancel();
            currentAsyncBuilder = null;
        }
    }

    /**
     * What a media playlist lists: its chunk URIs as written (relative ones stay relative) and
     * the sum of their durations. A master playlist's first variant and its resolution, if
     * given, are kept too.
     */
    private static final class Playlist {
        final List<String> chunkUris = new ArrayList<String>();
        long durationUs;
        String firstVariantUri;
        int width;
        int height;
    }

    private final class AsyncRendererBuilder extends Thread {

        private final DemoPlayer player;
        private volatile boolean canceled;

        AsyncRendererBuilder(DemoPlayer player) {
            super("HlsRendererBuilder");
            this.player = player;
        }

        void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            DefaultBandwidthMeter bandwidthMeter =
                    new DefaultBandwidthMeter(player.getMainHandler(), player);
            final TrackRenderer[] renderers = new TrackRenderer[DemoPlayer.RENDERER_COUNT];
            final Playlist playlist;
            try {
                Uri uri = Uri.parse(url);
                if ("file".equals(uri.getScheme())) {
                    playlist = parse(readFile(uri), url);
                    renderers[DemoPlayer.TYPE_VIDEO] = new LocalChunksRenderer(url, playlist);
                } else {
                    Playlist master = parse(fetch(url, bandwidthMeter), url);
                    if (master.firstVariantUri != null) {
                        String variantUrl = new URL(new URL(url), master.firstVariantUri).toString();
                        playlist = parse(fetch(variantUrl, bandwidthMeter), variantUrl);
                        playlist.width = master.width;
                        playlist.height = master.height;
                    } else {
                        playlist = master;
                    }
                    renderers[DemoPlayer.TYPE_VIDEO] = new StreamRenderer(url, playlist.durationUs);
                }
            } catch (final IOException e) {
                Log.e(TAG, "caught exception in loading playlist " + url, e);
                player.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!canceled) {
                            player.onRenderersError(e);
                        }
                    }
                });
                return;
            }
            player.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        player.onRenderers(renderers);
                        if (playlist.width > 0 && playlist.height > 0) {
                            player.onVideoSizeChanged(playlist.width, playlist.height, 1f);
                        }
                    }
                }
            });
        }
    }

    /**
     * Gets a playlist over HTTP. A failure to connect or an error answer is an
     * HttpDataSourceException, as the player reports a lost connection.
     */
    private String fetch(String playlistUrl, DefaultBandwidthMeter bandwidthMeter)
            throws IOException {
        URL requestUrl = new URL(playlistUrl);
        DataSpec dataSpec = new DataSpec(Uri.parse(playlistUrl));
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.connect();
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + playlistUrl,
                    e, dataSpec);
        }
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new HttpDataSource.HttpDataSourceException("Response code: " + responseCode,
                        dataSpec);
            }
            bandwidthMeter.onTransferStart();
            try {
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    bandwidthMeter.onBytesTransferred(bytesRead);
                }
                inputStream.close();
                return outputStream.toString("UTF-8");
            } finally {
                bandwidthMeter.onTransferEnd();
            }
        } catch (HttpDataSource.HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to read " + playlistUrl, e,
                    dataSpec);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads a downloaded playlist through CustomFileDataSource, which also remembers its folder:
     * the chunk names it lists are relative to it. Local reads are not bandwidth samples.
     */
    private static String readFile(Uri uri) throws IOException {
        CustomFileDataSource dataSource = new CustomFileDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            return new String(readToEnd(dataSource), "UTF-8");
        } finally {
            dataSource.close();
        }
    }

    private static byte[] readToEnd(CustomFileDataSource dataSource) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int bytesRead;
        while ((bytesRead = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            outputStream.write(buffer, 0, bytesRead);
        }
        return outputStream.toByteArray();
    }

    /**
     * "#EXTINF:9.97," adds 9.97 s to the duration; every other line not starting with '#' is a
     * chunk, or, after #EXT-X-STREAM-INF, a variant.
     */
    private static Playlist parse(String text, String playlistUrl) throws IOException {
        if (!text.trim().startsWith(TAG_PLAYLIST_HEADER)) {
            throw new IOException("Not an HLS playlist: " + playlistUrl);
        }
        Playlist playlist = new Playlist();
        boolean variantNext = false;
        double durationSeconds = 0;
        for (String rawLine : text.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith(TAG_MEDIA_DURATION)) {
                int comma = line.indexOf(',');
                String value = line.substring(line.indexOf(':') + 1,
                        comma == -1 ? line.length() : comma);
                try {
                    durationSeconds += Double.parseDouble(value.trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Bad chunk duration in " + playlistUrl + ": " + line, e);
                }
            } else if (line.startsWith(TAG_STREAM_INF)) {
                variantNext = true;
                if (playlist.firstVariantUri == null) {
                    parseResolution(line, playlist);
                }
            } else if (!line.startsWith("#")) {
                if (variantNext) {
                    if (playlist.firstVariantUri == null) {
                        playlist.firstVariantUri = line;
                    }
                    variantNext = false;
                } else {
                    playlist.chunkUris.add(line);
                }
            }
        }
        playlist.durationUs = (long) (durationSeconds * 1000000);
        return playlist;
    }

    /**
     * "RESOLUTION=1280x720" gives 1280 by 720; a missing or malformed one leaves 0.
     */
    private static void parseResolution(String line, Playlist playlist) {
        int start = line.indexOf(ATTRIBUTE_RESOLUTION);
        if (start == -1) {
            return;
        }
        String value = line.substring(start + ATTRIBUTE_RESOLUTION.length()).split(",")[0];
        String[] parts = value.split("x");
        if (parts.length == 2) {
            try {
                playlist.width = Integer.parseInt(parts[0].trim());
                playlist.height = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                playlist.width = 0;
                playlist.height = 0;
            }
        }
    }

    /**
     * The renderer of a downloaded lecture. While the player prepares, it reads each chunk back
     * through CustomFileDataSource, which resolves the playlist's relative chunk names against the
     * folder of the playlist read last and un-inverts the stored bytes.
     */
    private static final class LocalChunksRenderer extends StreamRenderer {

        private final List<String> chunkUris;

        LocalChunksRenderer(String uri, Playlist playlist) {
            super(uri, playlist.durationUs);
            this.chunkUris = playlist.chunkUris;
        }

        @Override
        protected void doPrepare(long positionUs) throws ExoPlaybackException {
            for (String chunkUri : chunkUris) {
                CustomFileDataSource dataSource = new CustomFileDataSource();
                try {
                    try {
                        dataSource.open(new DataSpec(Uri.parse(chunkUri)));
                        readToEnd(dataSource);
                    } finally {
                        dataSource.close();
                    }
                } catch (IOException e) {
                    throw new ExoPlaybackException("Unable to read chunk " + chunkUri, e);
                }
            }
            super.doPrepare(positionUs);
        }
    }
}
