/*
 * Wraps an asynchronous HTTP client for the radio API. The constructor loads credentials, a token
 * and two base URLs from the app's private preferences, and each request method starts a call
 * whose outcome reaches the ApiClientListener given at construction. Authentication stores a
 * returned token, isAuthenticated sends it as the Authorization header to a test endpoint, and
 * logout clears it. The program and schedule requests turn the JSON they receive into names, a
 * stream URL and markdown text. The request methods return before their callbacks run, so their
 * Boolean results do not carry the outcome.
 */
package app.dalvorio.dalvorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    private final String TAG = "ApiClient";
    /**
     * Channel segment inserted into both the program URL and the schedule URL.
     */
    private final String CHANNEL = "general";
    private Context context;
    /**
     * One client is shared by all requests, so a header or SSL socket factory set by one method
     * stays in effect for later calls.
     */
    AsyncHttpClient mClient;
    /**
     * Receives every result; the callbacks call it without a null check, so it must be non-null.
     */
    private ApiClientListener mListener;
    private SharedPreferences mPrefs;

    private String mEmail;
    private String mPassword;
    /**
     * Token from the last successful authentication, or empty when none is stored or after logout.
     */
    private String mJwt;

    /**
     * Base URLs are read once in the constructor; refresh does not reload them.
     */
    private String mApiUrl;
    private String mAuthUrl;

    ApiClient(Context _context, ApiClientListener _listener)
    {
        context = _context;
        mListener = _listener;
        mClient = new AsyncHttpClient();

        // All persisted values live in one private preferences file; missing keys fall back to
        // empty strings, and the two URLs fall back to built-in defaults.
        mPrefs = context.getSharedPreferences("app.dalvorio.dalvorio", Context.MODE_PRIVATE);
        mEmail = mPrefs.getString("email", "");
        mPassword = mPrefs.getString("password", "");
        mJwt = mPrefs.getString("jwt", "");
        mApiUrl = mPrefs.getString("api_url", "https://radio-api.example");
        mAuthUrl = mPrefs.getString("auth_url", "https://auth-check.example");

        Log.d(TAG, "UP Email: "+mEmail);
        Log.d(TAG, "UP Password: <redacted>");
        Log.d(TAG, "UP JWT: <redacted>");
    }

    /**
     * Re-reads the email, password and token from preferences so changes written elsewhere are
     * picked up; the base URLs keep their constructor values.
     */
    public void refresh()
    {
        mEmail = mPrefs.getString("email", "");
        mPassword = mPrefs.getString("password", "");
        mJwt = mPrefs.getString("jwt", "");
    }

    public Boolean postNotificationSettings()
    {
        return false;
    }

    public Boolean postNotification()
    {
        return false;
    }

    /**
     * Stores the given credentials and starts the request. The false returned here says nothing
     * about the outcome, which arrives through onAuthenticationSuccess or onAuthenticationFailed.
     */
    public Boolean authenticate(String email, String password)
    {
        mEmail = email;
        mPassword = password;
        authenticate();

        return false;
    }

    /**
     * Clears the token in memory, in preferences (together with any stored password) and as the
     * client header, so later requests go out without Authorization; the stored email is kept.
     */
    public Boolean logout()
    {
        mJwt = "";
        mPrefs.edit().remove("jwt").remove("password").commit();
        mClient.removeHeader("Authorization");
        return true;
    }

    public Boolean authenticate()
    {
        Boolean ok = false;

        Log.d(TAG, "attempting authentication");

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        mClient.setSSLSocketFactory(sf);

        try {
            // Credentials are sent as form parameters taken from the fields, so the two-argument
            // overload or the constructor must have set them.
            RequestParams params = new RequestParams();
            params.put("email", mEmail);
            params.put("password", mPassword);

            Log.d(TAG, "authenticating with :" + mEmail);

            // The callbacks run after this method returns, so ok below is still false when it is
            // returned.
            mClient.post(mApiUrl + "/api/authenticate", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    Log.d(TAG, "onStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d(TAG, String.format("returned code %d", statusCode));
                    try {
                        // A response without a token string throws JSONException here and is
                        // reported as a failure.
                        mJwt = response.getString("token");
                        Log.d(TAG, "setting jwt");

                        // Preferences are written before the listener is told, so a listener that
                        // calls refresh or creates a new ApiClient sees the new email and token.
                        mPrefs.edit().putString("email", mEmail).commit();
                        //  the password is not kept on the device, and one kept before is removed
                        mPrefs.edit().remove("password").commit();
                        mPrefs.edit().putString("jwt", mJwt).commit();

                        mListener.onAuthenticationSuccess(mJwt);

                    } catch (JSONException e) {
                        mListener.onAuthenticationFailed("");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.d(TAG, String.format("returned code %d", statusCode));
                    try {
                        // The listener is notified first so the failure is reported even when
                        // errorResponse is null or has no error field; those cases only reach the
                        // catch blocks below.
                        mListener.onAuthenticationFailed("");

                        Log.d(TAG, errorResponse.getString("error"));

                    }catch (JSONException e)
                    {
                        Log.d(TAG, "onFailure: unhandled JAVA exception");
                    }catch(Exception e)
                    {
                        Log.d(TAG, "onFailure: unhandled exception");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Handles failures whose body is not JSON; the raw text is logged and the
                    // failure reported.
                    Log.d(TAG, responseString);

                    mListener.onAuthenticationFailed("");
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                    Log.d(TAG, "onRetry");
                }
            });

        }catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }

        return ok;
    }

    /**
     * Sends the stored token as the Authorization header to the auth URL's test endpoint. Success
     * is reported only when the JSON message contains the text Success, and it is reported with an
     * empty string rather than a token.
     */
    public Boolean isAuthenticated()
    {
        Boolean ok = false;

        Log.d(TAG, "checking isAuthenticated");

        try {

            Log.d(TAG, "setting Authorization header");
            // The header stays on the shared client for every later request until logout removes
            // it.
            mClient.addHeader("Authorization", mJwt);

            String url = String.format("%s/api/test", mAuthUrl);

            mClient.get(url, null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d(TAG, String.format("returned code %d", statusCode));
                    try {
                        String message = response.getString("message");

                        // The check is contains, not equals: any message with Success anywhere in
                        // it passes; other text, or no message field, is a failure.
                        if (message.contains("Success"))
                        {
                            mListener.onAuthenticationSuccess("");
                        }
                        else
                        {
                            mListener.onAuthenticationFailed("");
                        }

                    } catch (JSONException e) {
                        mListener.onAuthenticationFailed("");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.d(TAG, String.format("returned code %d", statusCode));
                    try {
                        mListener.onAuthenticationFailed("");

                        Log.d(TAG, errorResponse.getString("error"));

                    }catch (JSONException e)
                    {
                        Log.d(TAG, "onFailure: unhandled JSON exception");
                    }
                    catch(Exception e)
                    {
                        Log.d(TAG, "onFailure: unhandled exception");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mListener.onAuthenticationFailed("");
                    Log.d(TAG, responseString);
                }
            });

        }catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }

        return ok;
    }

    /**
     * Fetches the channel's program and passes series name, episode name, stream URL and details
     * text to onGetProgramSuccess. The server may answer with an object or an array, and each
     * shape has its own onSuccess handler.
     */
    public Boolean getRandomProgram()
    {
        Boolean ok = false;

        Log.d(TAG, "getProgram");

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        mClient.setSSLSocketFactory(sf);

        try {
            String url = String.format("%s/api/v0/ch/%s", mApiUrl, CHANNEL);

            mClient.get(url, null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d(TAG, String.format("returned code %d", statusCode));

                    try {
                        // All five fields are required; a missing one makes getString throw, and
                        // the result is reported through onGetProgramFailed.
                        String name = response.getString("name");
                        String m3u8 = response.getString("m3u8_url");
                        String description = response.getString("description");

                        JSONObject series = response.getJSONObject("series");

                        String seriesName = series.getString("name");
                        String seriesDescription = series.getString("description");

                        // The markdown starts with the series name as a bold heading followed by
                        // its description; the episode's heading and description are appended only
                        // when the episode description is non-empty. With series S, description D
                        // and an empty episode description, the text is just the block for S.
                        String markdown = String.format("### **%s**\n\n%s\n\n", seriesName, seriesDescription);

                        if (!description.isEmpty()) {
                            markdown = markdown.concat(String.format("### **%s**\n\n%s\n\n", name, description));
                        }

                        mListener.onGetProgramSuccess(seriesName, name, m3u8, markdown);

                    }catch (JSONException e)
                    {
                        Log.e(TAG, e.toString());
                        mListener.onGetProgramFailed("");
                    }

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray array) {
                    Log.d(TAG, String.format("returned code %d", statusCode));

                    try {
                        // Only the first element is used; an empty array makes getJSONObject
                        // throw, which is reported as a failure.
                        JSONObject randomEpisode = array.getJSONObject(0);
                        JSONObject randomEpisodeSeries = randomEpisode.getJSONObject("series");

                        String series   = randomEpisodeSeries.getString("name");
                        String header   = randomEpisode.getString("name");
                        String url      = randomEpisode.getString("m3u8_url");

                        // In this shape the details are the series description as returned, not
                        // the markdown built in the object case.
                        String description = randomEpisodeSeries.getString("description");

                        mListener.onGetProgramSuccess(series, header, url, description);

                    }catch (JSONException e)
                    {
                        Log.e(TAG, e.toString());
                        mListener.onGetProgramFailed("");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.d(TAG, String.format("returned code %d", statusCode));
                    try {
                        // Same order as in authenticate: the listener is told first, then the
                        // error field is logged if present.
                        mListener.onGetProgramFailed("");

                        Log.d(TAG, errorResponse.getString("error"));

                    }catch (JSONException e)
                    {
                        Log.d(TAG, "onFailure: unhandled JSON exception");
                    }
                    catch(Exception e)
                    {
                        Log.d(TAG, "onFailure: unhandled exception");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mListener.onGetProgramFailed("");
                    Log.d(TAG, responseString);
                }
            });

        }catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }

        return ok;
    }

    /**
     * Fetches the channel schedule. An object response passes its series string through unchanged,
     * while an array response is rendered as markdown with one section per item.
     */
    public Boolean getSchedule()
    {
        Boolean ok = false;

        Log.d(TAG, "getSchedule");

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        mClient.setSSLSocketFactory(sf);

        try {
            String url = String.format("%s/api/v0/ch/%s/schedule", mApiUrl, CHANNEL);

            mClient.get(url, null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d(TAG, String.format("returned code %d", statusCode));

                    try {
                        String series = response.getString("series");

                        mListener.onGetScheduleSuccess(series);

                    }catch (JSONException e)
                    {
                        Log.e(TAG, e.toString());
                        mListener.onGetScheduleFailed("");
                    }

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray array) {
                    Log.d(TAG, String.format("returned code %d", statusCode));

                    try {

                        // An empty array leaves this empty, and the empty string is still reported
                        // as success.
                        String markdown = "";

                        for (int i=0; i < array.length(); i++)
                        {
                            // Any item missing one of these fields throws JSONException, which
                            // discards the whole schedule and reports onGetScheduleFailed.
                            JSONObject item         = array.getJSONObject(i);
                            String start_time_str   = item.getString("start_time");
                            String stop_time_str    = item.getString("stop_time");
                            JSONObject episode      = item.getJSONObject("episode");
                            String episode_name     = episode.getString("name");
                            JSONObject series       = episode.getJSONObject("series");
                            String series_name      = series.getString("name");
                            // raw times are kept if they can't be parsed
                            String start_time       = start_time_str;
                            String stop_time        = stop_time_str;
                            // Formatters are created per item; SimpleDateFormat uses the device's
                            // default locale and time zone, so the output follows the phone's
                            // settings.
                            SimpleDateFormat inFormat    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            SimpleDateFormat outFormat   = new SimpleDateFormat("EEE, MMM d hh:mm a");
                            SimpleDateFormat outFormatTime   = new SimpleDateFormat("hh:mm a");

                            try {
                                // The Z pattern letter reads numeric offsets such as +0000, not a
                                // literal Z, so a trailing Z is rewritten first. Both times are
                                // parsed before either is formatted, so if either fails both stay
                                // in their raw server form.
                                Date parsedStart = inFormat.parse(start_time_str.replaceAll("Z$", "+0000"));
                                Date parsedStop = inFormat.parse(stop_time_str.replaceAll("Z$", "+0000"));

                                start_time  = outFormat.format(parsedStart);
                                stop_time   = outFormatTime.format(parsedStop);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Each item becomes a heading with the start (weekday, month, day and
                            // time) and the stop (time only), then the series in bold and the
                            // episode in italics, closed by a horizontal rule.
                            markdown = markdown.concat(String.format("### %s -> %s\n**%s** - *%s*\n\n---\n",
                                    start_time,
                                    stop_time,
                                    series_name,
                                    episode_name
                            ));

                        }

                        mListener.onGetScheduleSuccess(markdown);

                    }catch (JSONException e)
                    {
                        Log.e(TAG, e.toString());
                        mListener.onGetScheduleFailed("");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.d(TAG, String.format("returned code %d", statusCode));
                    try {
                        mListener.onGetScheduleFailed("");

                        Log.d(TAG, errorResponse.getString("error"));

                    }catch (JSONException e)
                    {
                        Log.d(TAG, "onFailure: unhandled JSON exception");
                    }
                    catch(Exception e)
                    {
                        Log.d(TAG, "onFailure: unhandled exception");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mListener.onGetScheduleFailed("");
                    Log.d(TAG, responseString);
                }
            });

        }catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }

        return ok;
    }

}
