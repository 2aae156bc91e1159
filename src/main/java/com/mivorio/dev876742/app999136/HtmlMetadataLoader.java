package com.mivorio.dev876742.app999136;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, "/7.html" on the stream's server, whose body is one line:
 * current listeners, status (1 online), peak listeners, max listeners, unique listeners, bitrate
 * and the song playing.
 */
class HtmlMetadataLoader extends TrackInfoTask<String> {

    HtmlMetadataLoader(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    AudioTag load(String streamUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        // The server sends the stream itself, not the page, to a client that is not a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                page.append(line);
            }
        } finally {
            connection.disconnect();
        }
        String[] fields = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length < 7) {
            return AudioTag.empty();
        }
        AudioTag tag = new AudioTag();
        try {
            tag.currentListeners = Integer.parseInt(fields[0].trim());
            tag.online = Integer.parseInt(fields[1].trim());
            tag.peakListeners = Integer.parseInt(fields[2].trim());
            tag.maxListeners = Integer.parseInt(fields[3].trim());
            tag.totalListeners = Integer.parseInt(fields[4].trim());
            tag.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return AudioTag.empty();
        }
        tag.description = fields[6].trim();
        return tag;
    }
}
