/*
 * Builds the status page URL from the stream's protocol, host and port and fetches it with a
 * browser user agent and 15-second timeouts. It reads about 8 KiB at most, strips the HTML and
 * parses the seven comma-separated fields into a LoadResult. Any HTTP, format or number error
 * throws, and TrackInfoTask reports it as an error.
 */
package com.ixviRex.myapp;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, 7.html on the stream's server, into a LoadResult.
 * The page body is "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,
 * bitrate,songTitle".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /** Receives a Shoutcast result, or an error message with its code. */
    public interface ResultCallback {
        void onResult(LoadResult result);

        void onError(String message, int code);
    }

    public ShoutcastInfoTask(OnTrackInfoAvailableListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        // Path and query are dropped, e.g. port 8000 with path /stream gives /7.html on port 8000;
        // a URL without a port keeps -1, so the protocol's default applies.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The size is checked before each write, so the buffer can end up to 1023 bytes past
            // 8192.
            while ((n = in.read(buffer)) != -1 && bytes.size() < 8192)
                bytes.write(buffer, 0, n);
            // The tags go, and entities such as &amp; in the title are decoded.
            String body = Html.fromHtml(bytes.toString("UTF-8")).toString().trim();
            // The limit of 7 keeps commas in the song title inside the last field, e.g.
            // "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
            String[] fields = body.split(",", 7);
            if (fields.length < 7)
                throw new IOException("Not a Shoutcast status page: " + body);
            LoadResult result = new LoadResult();
            // parseInt throws NumberFormatException on a non-numeric field, which also ends the
            // load.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.title = fields[6];
            return result;
        } finally {
            // Runs even when the status check or the parsing throws.
            connection.disconnect();
        }
    }
}
