/*
 * Fetches one batch of results from the Datamuse words endpoint as an AsyncTask. The query is
 * encoded at construction; onPreExecute calls callback.onStart, doInBackground performs one HTTPS
 * GET and reads the whole body, and onPostExecute hands the body or null to callback.onResult. A
 * non-200 status or any exception yields null. Each instance can be executed only once, so every
 * search creates a new task.
 */
package raltalix.linkedlite.utils;

import android.os.AsyncTask;

import raltalix.linkedlite.callback.TaskCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Task which fetches the words from datamuse.com
 */
public final class WordFetchTask extends AsyncTask<String, Void, String> {
    private final TaskCallback callback;
    private final String query;
    private final int maxWords;

    public WordFetchTask(final int maxWords, final String query, final TaskCallback callback) {
        this.maxWords = maxWords;
        // Encoded on the caller's thread, so spaces arrive as '+' and other unsafe characters as
        // percent escapes before being joined into the URL.
        this.query = WordUtils.encodeWord(query);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected String doInBackground(final String... strings) {
        if (query != null) {
            // max caps the result count with the saved limit (1 to 150, default 10). md=pds
            // requests the tags, definitions and syllable counts that parseWords reads.
            final String url = "https://api.datamuse.com/words?md=pds&max=" + maxWords + "&ml=" + query;
            try {
                final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.addRequestProperty("Content-type", "application/json");
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                // Any status other than 200 skips the read and falls through to the final return
                // null.
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    final BufferedReader reader =
                            new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    final String result;
                    try {
                        final StringBuilder writer = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) writer.append(line);
                        result = writer.toString();
                    } catch (Throwable e) {
                        try {
                            reader.close();
                        } catch (Throwable ignored) {
                        }
                        throw e;
                    }
                    reader.close();
                    return result;
                }
            } catch (Exception e) {
                // Covers a malformed URL, connection and read errors alike; Main shows these the
                // same way as an empty result.
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(final String s) {
        // Runs on the UI thread with the body, or with null on failure.
        callback.onResult(s);
    }
}
