/*
 * Downloads an m3u8 text, keeps its trimmed non-blank lines and checks the #EXTM3U header. Every
 * non-comment line becomes a segment address resolved against the final URL. Once a
 * #EXT-X-STREAM-INF tag appears, the next address is treated as a variant playlist and fetched
 * once, recursively; a variant that is itself a master playlist is rejected.
 */
package info.video.diload.util.fileutil.fetch;

import info.video.diload.util.fileutil.model.LoadResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Fetcher {

    /**
     * Fetches and parses an m3u8 playlist. A master playlist (#EXT-X-STREAM-INF) is followed to its
     * first variant. Segment addresses are resolved against the playlist's (final) address.
     */
    public static LoadResult fetch(String url) throws IOException {
        return fetch(new URL(url), false);
    }

    /**
     * isVariant limits the recursion to one level.
     */
    private static LoadResult fetch(URL url, boolean isVariant) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // The whole body is buffered before parsing so the connection can be closed first.
        List<String> lines = new ArrayList<>();
        URL base;
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // After redirects, relative addresses resolve against where the playlist really is
            base = conn.getURL();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming drops leading and trailing spaces, so indented tags and addresses
                    // still match.
                    line = line.trim();
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
            } finally {
                reader.close();
            }
        } finally {
            conn.disconnect();
        }

        // A leading byte order mark is allowed before the header
        if (lines.isEmpty() || !lines.get(0).replace("\uFEFF", "").startsWith("#EXTM3U")) {
            throw new IOException("Not an m3u8 playlist: " + url);
        }

        // Once set, the flag stays on, so the first address after the tag decides the result.
        boolean streamInf = false;
        List<String> tsList = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInf = true;
            } else if (!line.startsWith("#")) {
                URL address = new URL(base, line);
                if (streamInf) {
                    if (isVariant) {
                        throw new IOException("Variant is a master playlist: " + url);
                    }
                    // Only the first variant is used; the rest of the master playlist is ignored.
                    return fetch(address, true);
                }
                tsList.add(address.toString());
            }
        }
        // A playlist with tags but no addresses is rejected, so downloaders never receive an empty
        // list.
        if (tsList.isEmpty()) {
            throw new IOException("No segments in " + url);
        }
        return new LoadResult(tsList);
    }
}
