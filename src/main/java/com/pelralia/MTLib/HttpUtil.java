package com.pelralia.MTLib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper class for synchronous blocking HTTP GET requests.
 */
public final class HttpUtil
{
    /**
     * Connect and read timeout in milliseconds.
     */
    private static final int _httpTimeout = 30000;

    /**
     * Synchronously executes an HTTP GET request to retrieve a Json Array.
     * @param url The fully-formed URL.
     * @return The Json Array, or null.
     */
    public static JSONArray fetchJsonArray(String url)
    {
        // Returns null when the request fails or the body is not a JSON array.
        String jsonString = fetchString(url);
        if(jsonString != null)
            try
            {
                return new JSONArray(jsonString);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        return null;
    }

    /**
     * Closes the IO stream and disconnects the connection.
     * @param conn The opened connection (can be null).
     * @param stream The opened input/error stream (can be null).
     */
    private static void closeQuietly(HttpURLConnection conn, InputStream stream)
    {
        if(stream != null)
            try
            {
                stream.close();
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        if(conn != null)
            conn.disconnect();
    }

    /**
     * Synchronously executes an HTTP GET request to retrieve generic content.
     * @param url The fully-formed URL.
     * @return The content as a string, or null if the request failed.
     */
    public static String fetchString(String url)
    {
        String result = null;
        InputStream stream = null;
        InputStreamReader streamReader = null;
        BufferedReader buffReader = null;
        boolean success = false;

        HttpURLConnection conn = openConnection(url);
        if(conn != null)
            try
            {
                int responseCode = conn.getResponseCode();
                // Only 2xx responses count as success. An error body is still read but never
                // returned.
                success = (responseCode >= 200 && responseCode < 300);

                if(success)
                    stream = conn.getInputStream();
                else
                    stream = conn.getErrorStream();

                if(stream != null)
                    buffReader = new BufferedReader(streamReader = new InputStreamReader(stream, "UTF-8"));

                if(buffReader != null)
                {
                    // readLine strips line terminators, so the joined text has no line breaks.
                    String line, text = "";
                    while((line = buffReader.readLine()) != null)
                        text += line;
                    if(success)
                        result = text;
                }
            } catch(IOException | NullPointerException | UnsupportedOperationException ex) {
                ex.printStackTrace();
            }

        // Closes in reverse order of creation, from the buffered reader down to the raw stream and
        // the connection; each close failure is only logged.
        if(buffReader != null)
            try
            {
                buffReader.close();
            } catch(IOException ex) {
                ex.printStackTrace();
            }

        if(streamReader != null)
            try
            {
                streamReader.close();
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        closeQuietly(conn, stream);

        String.valueOf(result == null ? 0 : result.length());

        return result;
    }

    /**
     * Gets an opened HTTP connection object, following 302 redirects.
     * @param url The URL to connect to.
     * @return The connection object, or null.
     */
    private static HttpURLConnection openConnection(String url)
    {
        HttpURLConnection conn = null;

        String msg = "Url....: " + (url == null ? "<null>" : url) + "\n* Method.: <null>" + "\n* Timeout: " + _httpTimeout;

        if(url != null)
        {
            URL urlObj;
            boolean redirectLoop = true;

            // Only a 302 is followed, to its Location header. Other 3xx codes are returned to the
            // caller unchanged.
            while(redirectLoop)
            {
                redirectLoop = false;
                try {
                    urlObj = new URL(url);

                    // The prefix test is case-sensitive, so an "HTTPS" URL takes the plain cast.
                    if(url.startsWith("https"))
                    {
                        conn = (HttpsURLConnection) urlObj.openConnection();
                    } else
                        conn = (HttpURLConnection) urlObj.openConnection();

                    if(conn != null)
                    {
                        // The 30-second limit applies separately to connecting and to each read.
                        conn.setConnectTimeout(_httpTimeout);
                        conn.setDoInput(true);
                        conn.setReadTimeout(_httpTimeout);
                        conn.setRequestMethod("GET");
                        conn.setUseCaches(false);

                        conn.connect();

                        if(conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
                        {
                            url = conn.getHeaderField("Location");
                            redirectLoop = (url != null && url.length() > 0);
                        }
                    }
                } catch(IllegalAccessError | IllegalArgumentException | IllegalStateException | IOException | NullPointerException ex) {
                    redirectLoop = false;
                    ex.printStackTrace();
                }
                // The connection that answered with a redirect is disconnected before the next URL
                // is opened.
                if(redirectLoop) closeQuietly(conn, null);
            }
        }
        return conn;
    }
}
