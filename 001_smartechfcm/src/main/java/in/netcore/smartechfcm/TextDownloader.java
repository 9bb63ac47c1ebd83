/*
 * Fetches a URL with a plain HTTP GET and returns the body as text, or null when no network is
 * available or the request throws. downloadText opens the connection and readStream turns the
 * response stream into a string.
 */
package in.netcore.smartechfcm;

import android.content.Context;
import android.util.Log;

import in.netcore.smartechfcm.util.CommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the content based on a URL.
 */
public class TextDownloader {

    private static final String TAG = TextDownloader.class.getSimpleName();

    /**
     * Downloads the content based on a URL. Returns null when the download is skipped or fails.
     */
    public String downloadText(Context context, String _url) {

        String content = null;

        if (CommonUtils.isNetworkAvailable(context)) {
            try {
                URL url = new URL(_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                // getInputStream throws on HTTP error statuses, which the catch turns into a null
                // result.
                content = readStream(new BufferedInputStream(urlConnection.getInputStream()));
            } catch (Exception ex) {
                Log.e(TAG, "Netcore Error: " + ex.getMessage());
            }
        }

        return content;
    }

    /**
     * Reads the stream data.
     */
    private String readStream(InputStream is) {

        // Decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder response = new StringBuilder();

        try {
            // readLine strips line endings, so each line is rejoined with '\n'. A body without a
            // trailing newline gains one; for example "a\r\nb" becomes "a\nb\n".
            while ((line = br.readLine()) != null) {
                response.append(line).append('\n');
            }
        } catch (IOException ex) {
            Log.e(TAG, "Netcore Error: " + ex.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                Log.e(TAG, "Netcore Error: " + ex.getMessage());
            }
        }
        return response.toString();
    }
}
