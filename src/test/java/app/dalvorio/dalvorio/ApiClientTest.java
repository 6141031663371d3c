/*
 * Drives ApiClient against FakeApi and records each listener callback as one string in mReports. A
 * test queues answers for a path, calls the client, then reads the callbacks in arrival order with
 * report. It then checks what FakeApi received (method, path, form body, Authorization header) and
 * what the client left in the shared prefs. Some tests point the app at a port where no server
 * listens, to reach the failure callbacks.
 */
package app.dalvorio.dalvorio;

import static app.dalvorio.dalvorio.FakeApi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    static final String PROGRAM = "/api/v0/ch/general";
    static final String SCHEDULE = "/api/v0/ch/general/schedule";

    final List<String> mReports = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends one string, so a callback and its arguments are checked with one
     * assertEquals; the failure callbacks drop their error text.
     */
    final ApiClientListener mListener = new ApiClientListener() {
        public void onAuthenticationSuccess(String _jwt) { mReports.add("signed in " + _jwt); }
        public void onAuthenticationFailed(String _error) { mReports.add("sign-in failed"); }
        public void onGetProgramSuccess(String series, String header, String url, String description) {
            mReports.add(series + "|" + header + "|" + url + "|" + description);
        }
        public void onGetProgramFailed(String _error) { mReports.add("program failed"); }
        public void onGetScheduleSuccess(String description) { mReports.add(description); }
        public void onGetScheduleFailed(String _error) { mReports.add("schedule failed"); }
    };

    FakeApi mApi;
    ApiClient mClient;

    @Before
    public void setUp() throws Exception {
        mApi = new FakeApi();
        // mApi must exist first, because its constructor writes its own address into the prefs
        // under api_url and auth_url.
        mClient = new ApiClient(RuntimeEnvironment.getApplication(), mListener);
    }

    @After
    public void tearDown() {
        mApi.stop();
    }

    // waits for the next report of the listener
    String report(int _number) throws InterruptedException {
        // Numbers are 1-based in arrival order: report(3) runs the main looper for up to 20 s
        // until three callbacks exist, then returns mReports.get(2).
        waitFor(() -> mReports.size() >= _number);
        return mReports.get(_number - 1);
    }

    @Test
    public void signInKeepsTheToken() throws Exception {
        mApi.answer("/api/authenticate", "200 {\"token\": \"jwt-1\"}");

        mClient.authenticate("ada@dalvorio.app", "lovelace");

        assertEquals("signed in jwt-1", report(1));
        // The credentials go as a URL-encoded form, so the at sign arrives as %40.
        assertEquals("POST /api/authenticate email=ada%40dalvorio.app&password=lovelace", mApi.mRequests.get(0));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app.dalvorio.dalvorio", Context.MODE_PRIVATE);
        assertEquals("jwt-1", prefs.getString("jwt", null));
        assertEquals("ada@dalvorio.app", prefs.getString("email", null));
        assertNull(prefs.getString("password", null));
    }

    @Test
    public void signInFailsOnBadCredentialsAndWithoutAnAnswer() throws Exception {
        // Two 401 answers, one with a JSON error body and one with plain text; both must end in
        // the failure callback.
        mApi.answer("/api/authenticate", "401 {\"error\": \"Invalid email or password\"}", "401 Invalid");

        mClient.authenticate("ada@dalvorio.app", "wrong");
        assertEquals("sign-in failed", report(1));
        mClient.authenticate("ada@dalvorio.app", "wrong");
        assertEquals("sign-in failed", report(2));

        FakeApi.setNoServer();
        // A new client is made after the address changes; with nothing listening, the connection
        // fails and sign-in is reported as failed.
        new ApiClient(RuntimeEnvironment.getApplication(), mListener).authenticate("ada@dalvorio.app", "lovelace");
        assertEquals("sign-in failed", report(3));
    }

    @Test
    public void checkSignOutAndReload() throws Exception {
        // Three answers in turn, the last one repeated: a success, a 200 whose message is not
        // Success, and a 401.
        mApi.answer("/api/test", "200 {\"message\": \"Success\"}", "200 {\"message\": \"Expired\"}", "401 {\"error\": \"Not authenticated\"}");
        RuntimeEnvironment.getApplication().getSharedPreferences("app.dalvorio.dalvorio", Context.MODE_PRIVATE).edit()
                .putString("jwt", "jwt-2").commit();

        mClient.refresh();
        mClient.isAuthenticated();
        // The token stored in the prefs is sent as the Authorization header, and success is
        // reported with an empty token.
        assertEquals("signed in ", report(1));
        assertEquals("jwt-2", mApi.mAuthorizations.get(0));

        mClient.isAuthenticated();
        // A 200 answer whose message is Expired counts as a failed sign-in.
        assertEquals("sign-in failed", report(2));

        // signed out for good: the token is neither sent with other requests nor read back from the prefs
        mApi.answer(PROGRAM, "500 {\"error\": \"down\"}");
        mClient.logout();
        mClient.getRandomProgram();
        assertEquals("program failed", report(3));
        // Requests so far are two checks, then the program fetch at index 2, which carries no
        // Authorization header after logout.
        assertNull(mApi.mAuthorizations.get(2));
        mClient.refresh();
        mClient.isAuthenticated();
        assertEquals("sign-in failed", report(4));
        // After refresh, the check goes out with an empty header rather than none, because no
        // token is read back.
        assertEquals("", mApi.mAuthorizations.get(3));
    }

    @Test
    public void programAnswerForms() throws Exception {
        String series = "\"series\": {\"name\": \"Open Line\", \"description\": \"Listeners call in.\"}";
        // Three program forms: a full object, one with an empty episode description, and an array
        // whose first element is used.
        mApi.answer(PROGRAM,
                "200 {\"name\": \"Rents\", \"m3u8_url\": \"http://s/r.m3u8\", \"description\": \"Housing.\", " + series + "}",
                "200 {\"name\": \"Floods\", \"m3u8_url\": \"http://s/f.m3u8\", \"description\": \"\", " + series + "}",
                "200 [{\"name\": \"Rivers\", \"m3u8_url\": \"http://s/v.m3u8\", " + series + "}, {}]");

        mClient.getRandomProgram();
        // The description is markdown: a bold heading and text for the series, then the same for
        // the episode.
        assertEquals("Open Line|Rents|http://s/r.m3u8|### **Open Line**\n\nListeners call in.\n\n### **Rents**\n\nHousing.\n\n", report(1));
        mClient.getRandomProgram();
        // With an empty episode description, the episode's heading and text are left out.
        assertEquals("Open Line|Floods|http://s/f.m3u8|### **Open Line**\n\nListeners call in.\n\n", report(2));
        mClient.getRandomProgram();
        // From the array answer, whose element has no description, only the plain series text
        // comes back.
        assertEquals("Open Line|Rivers|http://s/v.m3u8|Listeners call in.", report(3));
    }

    @Test
    public void scheduleAnswerForms() throws Exception {
        // A fixed zone and locale make the formatted times the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        String episode = "\"episode\": {\"name\": \"Rents\", \"series\": {\"name\": \"Open Line\"}}";
        mApi.answer(SCHEDULE,
                "200 [{\"start_time\": \"2026-12-17T22:00:00.000Z\", \"stop_time\": \"2026-12-17T23:30:00.000Z\", " + episode + "},"
                        + " {\"start_time\": \"soon\", \"stop_time\": \"2026-12-18T01:00:00.000Z\", " + episode + "}]",
                "200 {\"series\": \"Off the air\"}");

        mClient.getSchedule();
        // A parsed start shows weekday, month, day and 12-hour time, and the stop shows only its
        // time; a start that can't be parsed leaves both times as sent. Each slot ends with a
        // rule.
        assertEquals("### Thu, Dec 17 10:00 PM -> 11:30 PM\n**Open Line** - *Rents*\n\n---\n"
                + "### soon -> 2026-12-18T01:00:00.000Z\n**Open Line** - *Rents*\n\n---\n", report(1));
        mClient.getSchedule();
        // When the answer is an object instead of an array, its series string is passed on as the
        // schedule text.
        assertEquals("Off the air", report(2));
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        // Server errors with a JSON body and with plain text both lead to the failure callbacks.
        mApi.answer(PROGRAM, "500 {\"error\": \"down\"}", "503 Service Unavailable");
        mApi.answer(SCHEDULE, "500 {\"error\": \"down\"}", "503 Service Unavailable");

        for (int i = 0; i < 2; i++) {
            mClient.getRandomProgram();
            // Reports alternate between program and schedule: for i = 1 they are numbers 3 and 4.
            assertEquals("program failed", report(2 * i + 1));
            mClient.getSchedule();
            assertEquals("schedule failed", report(2 * i + 2));
        }

        FakeApi.setNoServer();
        ApiClient client = new ApiClient(RuntimeEnvironment.getApplication(), mListener);
        client.getRandomProgram();
        assertEquals("program failed", report(5));
        client.getSchedule();
        assertEquals("schedule failed", report(6));
    }
}
