package in.netcore.smartechfcm.network;

import android.content.Context;
import android.net.Uri;

import in.netcore.smartechfcm.model.Keys;
import in.netcore.smartechfcm.util.IdLabelPair;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpRequester {

    public static final String TAG = HttpRequester.class.getSimpleName();

    public static IdLabelPair postData(Context context, String urlStr, String dataStr) {
        return isHttpUrl(urlStr) ? postHttp(context, urlStr, dataStr) : postHttps(context, urlStr, dataStr);
    }

    public static IdLabelPair get(String strUrl) {
        return isHttpUrl(strUrl) ? getHttp(strUrl) : getHttps(strUrl);
    }


    /**
     * Only a 200 response returns its real code and body; any other status, such as 404, falls
     * through to -1 with an empty body, as do the caught URL and I/O errors.
     */
    private static IdLabelPair getHttps(String strUrl) {

        URL url;
        HttpsURLConnection con;
        String result = "";
        int responseCode;

        try {
            url = new URL(strUrl);
            con = (HttpsURLConnection) url.openConnection();
            // getResponseCode sends the request and waits for the status line, so the network
            // exchange happens here.
            responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { //response OK
                InputStream inputStream = con.getInputStream();
                result = readStream(inputStream);
                NCLogger.d(TAG, "GET Request: " + url);
                NCLogger.d(TAG, "Response status: " + con.getResponseCode() + " " + con.getResponseMessage() + "   " + result);
                return new IdLabelPair(responseCode, result);
            }
        } catch (MalformedURLException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        } catch (IOException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }

        return new IdLabelPair(-1, result);
    }

    private static IdLabelPair getHttp(String strUrl) {

        URL url;
        HttpURLConnection con;
        String result = "";
        int responseCode;

        try {
            url = new URL(strUrl);
            con = (HttpURLConnection) url.openConnection();
            responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { //response OK
                InputStream inputStream = con.getInputStream();
                result = readStream(inputStream);
                NCLogger.d(TAG, "GET Request: " + url);
                NCLogger.d(TAG, "Response status: " + con.getResponseCode() + " " + con.getResponseMessage() + "   " + result);
                return new IdLabelPair(responseCode, result);
            }
        } catch (MalformedURLException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        } catch (IOException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }

        return new IdLabelPair(-1, result);
    }

    /**
     * readLine drops line endings and none are added back, so a body made of the two lines a and b
     * comes back as ab; on a read error the text read so far is returned.
     */
    private static String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    NCLogger.e(TAG, Utils.getStackTrace(e));
                }
            }
        }
        return content.toString();
    }


    /**
     * Returns the server's status code and body, or -1 with an empty body when any step of the
     * exchange throws.
     */
    public static IdLabelPair postHttp(Context context, String strUrl, String dataStr) {
        String response = "";
        HttpURLConnection urlConnection;
        String url = strUrl;
        // dataStr becomes the value of a single form field named data, URL-encoded.
        String data = "data=" + Uri.encode(dataStr);
        InputStream is;
        JSONObject dataJson;
        String key = "";
        URL alterurl;
        String agentValue;
        try {
            alterurl = new URL(url);
            // The User-Agent header carries the WebView user agent that Utils.getUserAgent keeps in
            // prefs.
            agentValue = Utils.getUserAgent(context);
            urlConnection = (HttpURLConnection) alterurl.openConnection();

            urlConnection.setRequestMethod("POST");

            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            urlConnection.setRequestProperty("Accept", "application/json");

            urlConnection.setRequestProperty("User-Agent", agentValue);
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(data);
            wr.flush();
            // Closing the writer finishes the body. The getInputStream call that follows completes
            // the request and throws for statuses of 400 and above, so those replies end in the
            // catch and return -1 rather than their real code.
            wr.close();
            is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder sb = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            boolean flag = false;
            while ((line = rd.readLine()) != null) {
                // The separator goes before every line except the first, so the lines a and b
                // become a, separator, b, with no trailing separator.
                sb.append(flag ? newLine : "").append(line);
                flag = true;
            }
            rd.close();
            // This parse runs after the reply has been read; if dataStr is not valid JSON, the
            // exception leads to the -1 return even though the request was already sent.
            dataJson = new JSONObject(dataStr);
            if (dataJson.has(Keys.eventIdKey)) {
                key = dataJson.optString(Keys.eventIdKey);
            } else if (dataJson.has(Keys.eventNameKey)) {
                key = dataJson.optString(Keys.eventNameKey);
            }
            NCLogger.d(TAG, "POST Request: " + alterurl + " || Data: " + dataStr + " || Response Message: " + urlConnection.getResponseMessage());

            // getResponseCode here reads the status already received, after the body has been
            // read.
            return new IdLabelPair(urlConnection.getResponseCode(), sb.toString());
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }


        return new IdLabelPair(-1, response);

    }

    /**
     * Makes the same request as postHttp over an HttpsURLConnection; postData sends here every URL
     * that isHttpUrl rejects.
     */
    public static IdLabelPair postHttps(Context context, String strUrl, String dataStr) {
        String response = "";
        HttpsURLConnection urlConnection;
        String url = strUrl;
        String data = "data=" + Uri.encode(dataStr);
        InputStream is;
        JSONObject dataJson;
        String key = "";
        URL alterurl;
        String agentValue;
        try {
            alterurl = new URL(url);

            agentValue = Utils.getUserAgent(context);
            urlConnection = (HttpsURLConnection) alterurl.openConnection();

            urlConnection.setRequestMethod("POST");

            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            urlConnection.setRequestProperty("Accept", "application/json");

            urlConnection.setRequestProperty("User-Agent", agentValue);
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
            is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder sb = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            boolean flag = false;
            while ((line = rd.readLine()) != null) {
                sb.append(flag ? newLine : "").append(line);
                flag = true;
            }
            rd.close();
            dataJson = new JSONObject(dataStr);
            if (dataJson.has(Keys.eventIdKey)) {
                key = dataJson.optString(Keys.eventIdKey);
            } else if (dataJson.has(Keys.eventNameKey)) {
                key = dataJson.optString(Keys.eventNameKey);
            }
            NCLogger.d(TAG, "POST Request: " + alterurl + " || Data: " + dataStr + " || Response Message: " + urlConnection.getResponseMessage());

            return new IdLabelPair(urlConnection.getResponseCode(), sb.toString());
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }


        return new IdLabelPair(-1, response);

    }

    public static boolean isHttpUrl(String url) {
        return !(null == url || url.length() <= 6 || !url.substring(0, 7).equalsIgnoreCase("http://"));

    }
}
