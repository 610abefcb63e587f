/*
 * Sends URL-encoded form POSTs through the Apache HTTP client with 30-second connect and read
 * timeouts. postFormForResponse sends two fields and returns the trimmed response body.
 * postFormForSuccess sends five fields and reports whether the body starts with "success",
 * ignoring case. Field names come from Scrambler.decode, and each call builds its own client, so
 * no state is shared between calls. Every failure gives an empty string or false rather than an
 * exception.
 */
package net.dalbetro.android.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpPostHelper {

    /**
     * Mail relay address: the system property "mydiary.mailRelayUrl" when set (such as the
     * stand-in in stubs/mailrelay on this machine), else the built-in one.
     */
    public static final String SERVICE_URL = System.getProperty("mydiary.mailRelayUrl", Scrambler.decode(""));

    /**
     * The caller supplies the target URL and any headers on the request; this method only attaches
     * the form body, replacing any entity already set.
     */
    public static String postFormForResponse(HttpPost request, String firstParam, String secondParam) {

        HttpParams httpParameters = new BasicHttpParams();
        // Values are in milliseconds: up to 30 seconds to connect and up to 30 seconds of socket
        // silence while reading.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpClient client = new DefaultHttpClient(httpParameters);
        List<NameValuePair> params =  new ArrayList<>();
        params.add(new BasicNameValuePair(Scrambler.decode(""), firstParam));
        params.add(new BasicNameValuePair(Scrambler.decode(""), secondParam));

        try {
            // The body is encoded as UTF-8. If encoding fails, the method returns at once without
            // sending anything.
            request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        } catch (UnsupportedEncodingException ignored) {
            return "";
        }

        // Stays empty when execution or reading throws, so callers cannot tell a network error
        // from an empty reply.
        String result = "";
        try {
            HttpResponse response = client.execute(request);
            // The whole response body is read into a string and trimmed, and that text is what
            // callers receive.
            result = EntityUtils.toString(response.getEntity()).trim();

            Logger.log("Url: " + result);
        } catch (ClientProtocolException ignored2) {} catch (Exception ignored2) {}

        return result;
    }

    /**
     * Returns true only when the reply begins with "success" in any letter case, such as "Success:
     * queued". An empty body, any other text, or any exception gives false.
     */
    public static boolean postFormForSuccess(HttpPost request, String userKey, String userId, String userName, String email,
            String extraValue) {

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpClient client = new DefaultHttpClient(httpParameters);
        List<NameValuePair> params =  new ArrayList<>();
        params.add(new BasicNameValuePair(Scrambler.decode(""), userKey));
        params.add(new BasicNameValuePair(Scrambler.decode(""), userId));
        params.add(new BasicNameValuePair(Scrambler.decode(""), userName));
        params.add(new BasicNameValuePair(Scrambler.decode(""), email));
        params.add(new BasicNameValuePair(Scrambler.decode(""), extraValue));

        try {
            request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        } catch (UnsupportedEncodingException ignored) {
            return false;
        }

        boolean result = false;
        try {
            HttpResponse response = client.execute(request);
            String responseString = EntityUtils.toString(response.getEntity());

            Logger.log("Response: " + responseString);

            // The body is not trimmed here, unlike in postFormForResponse, so leading whitespace
            // before "success" makes the check fail.
            result = !TextUtils.isEmpty(responseString) && responseString.toLowerCase().startsWith("success");
        } catch (ClientProtocolException ignored2) {} catch (Exception ignored2) {}

        return result;
    }
}
