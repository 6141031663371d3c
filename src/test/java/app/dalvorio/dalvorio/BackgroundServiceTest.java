/*
 * Runs BackgroundService under Robolectric against FakeApi, which by default answers one program
 * with a 10-second stream and one schedule slot. A receiver records every local broadcast of the
 * four actions the service sends. Tests wait on these with last and waitForStream, or send a
 * command with ask and take the reply. waitFor only drains the main looper, while advance moves
 * its clock, which fires the service's timed work and moves the shadow player's playback forward.
 */
package app.dalvorio.dalvorio;

import static app.dalvorio.dalvorio.FakeApi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    static final String PROGRAM = ApiClientTest.PROGRAM;
    static final String SCHEDULE = ApiClientTest.SCHEDULE;
    /**
     * The slot's times can't be parsed, so they appear in the schedule text as sent, as in the
     * heading t1 -> t2.
     */
    static final String SLOT = "200 [{\"start_time\": \"t1\", \"stop_time\": \"t2\", \"episode\": {\"name\": \"Rents\", \"series\": {\"name\": \"Open Line\"}}}]";

    final List<Intent> mBroadcasts = new CopyOnWriteArrayList<>();
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            mBroadcasts.add(_intent);
        }
    };

    FakeApi mApi;
    LocalBroadcastManager mBroadcaster;
    ServiceController<BackgroundService> mController;

    /**
     * Returns a program answer for _name, after telling ShadowMediaPlayer that its stream lasts
     * 10000 ms and prepares with no delay, so the service can play it.
     */
    static String program(String _name, String _description) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://s/" + _name + ".m3u8"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return "200 {\"name\": \"" + _name + "\", \"m3u8_url\": \"http://s/" + _name + ".m3u8\", \"description\": \"" + _description
                + "\", \"series\": {\"name\": \"Open Line\", \"description\": \"Listeners call in.\"}}";
    }

    @Before
    public void setUp() throws Exception {
        mApi = new FakeApi();
        // By default every program fetch gives rents and every schedule fetch gives SLOT, until a
        // test queues other answers.
        mApi.answer(PROGRAM, program("rents", "Housing."));
        mApi.answer(SCHEDULE, SLOT);
        mBroadcaster = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (String action : new String[] {"program_details", "program_schedule", "player_status", "connection_error"}) {
            mBroadcaster.registerReceiver(mReceiver, new IntentFilter(action));
        }
    }

    @After
    public void tearDown() {
        // A test that destroys the service itself sets mController to null, so the service is not
        // destroyed twice.
        if (mController != null) {
            mController.destroy();
        }
        mBroadcaster.unregisterReceiver(mReceiver);
        mApi.stop();
    }

    BackgroundService create() {
        // Only onCreate runs; the tests expect the service to fetch and play from there, without
        // any start command.
        mController = Robolectric.buildService(BackgroundService.class).create();
        return mController.get();
    }

    BackgroundService startStream() throws InterruptedException {
        BackgroundService service = create();
        waitForStream(service, 1);
        return service;
    }

    // waits until the program has been fetched _fetches times and plays, and the schedule has been broadcast
    void waitForStream(BackgroundService _service, int _fetches) throws InterruptedException {
        // _fetches is the total number of program requests so far: for example, 2 once the program
        // has been fetched again after an error or after a stream ends.
        waitFor(() -> mApi.count(PROGRAM) == _fetches && _service.playerState == BackgroundService.MPState.STARTED && last("program_schedule") != null);
    }

    Intent last(String _action) {
        // Gives the latest broadcast of that action since the last clear, or null if there is
        // none.
        return mBroadcasts.stream().filter(_intent -> _action.equals(_intent.getAction())).reduce((_first, _next) -> _next).orElse(null);
    }

    // sends a command or request to the service and returns the service's next answer
    Intent ask(String _command, String _answer) throws InterruptedException {
        // Clearing first keeps an earlier broadcast of the same action from being taken as this
        // answer.
        mBroadcasts.clear();
        mBroadcaster.sendBroadcast(new Intent(_command));
        waitFor(() -> last(_answer) != null);
        return last(_answer);
    }

    static void advance(int _millis) {
        // Unlike waitFor, this moves the looper clock, so delayed posts run and the shadow player
        // advances its position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_millis));
    }

    @Test
    public void streamsTheChannel() throws Exception {
        BackgroundService service = startStream();

        assertEquals(DataSource.toDataSource("http://s/rents.m3u8"), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
        assertEquals("rents", last("program_details").getStringExtra("episode"));
        assertTrue(last("program_schedule").getStringExtra("markdown").startsWith("### t1 -> t2\n"));
    }

    @Test
    public void programDetailsOnRequest() throws Exception {
        startStream();

        Intent details = ask("request_fragment_details", "program_details");

        assertEquals("Open Line", details.getStringExtra("series"));
        assertEquals("rents", details.getStringExtra("episode"));
        assertTrue(details.getStringExtra("markdown").startsWith("### **Open Line**\n\nListeners call in.\n\n### **rents**\n\nHousing.\n\n"));
    }

    @Test
    public void scheduleOnRequest() throws Exception {
        startStream();

        Intent schedule = ask("request_fragment_schedule", "program_schedule");

        assertTrue(schedule.getStringExtra("markdown").startsWith("### t1 -> t2\n**Open Line** - *Rents*\n\n---\n"));
    }

    @Test
    public void playPauseToggle() throws Exception {
        BackgroundService service = startStream();

        // The default of true makes a missing extra fail: the first toggle must report paused and
        // the second must report playing.
        assertFalse(ask("cmd_play_pause_toggle", "player_status").getBooleanExtra("playing", true));
        assertFalse(service.player.isPlaying());
        assertTrue(ask("cmd_play_pause_toggle", "player_status").getBooleanExtra("playing", false));
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void pauseThenPlay() throws Exception {
        BackgroundService service = startStream();

        // No reply is awaited here; the test polls the player itself.
        mBroadcaster.sendBroadcast(new Intent("cmd_pause"));
        waitFor(() -> !service.player.isPlaying());
        mBroadcaster.sendBroadcast(new Intent("cmd_play"));
        waitFor(() -> service.player.isPlaying());
    }

    @Test
    public void playerStatusEvery500ms() throws Exception {
        BackgroundService service = create();
        // Right after onCreate, before any stream, a status is already sent with zeros; the -1
        // defaults make missing extras fail.
        Intent before = last("player_status");
        assertFalse(before.getBooleanExtra("playing", true));
        assertEquals(0, before.getIntExtra("duration", -1));
        assertEquals(0, before.getIntExtra("progress", -1));

        waitForStream(service, 1);
        mBroadcasts.clear();
        // Half a second brings exactly one status, whose progress is the 500 ms the shadow player
        // has played of its 10000.
        advance(500);
        assertEquals(1, mBroadcasts.stream().filter(_intent -> "player_status".equals(_intent.getAction())).count());
        Intent playing = last("player_status");
        assertTrue(playing.getBooleanExtra("playing", false));
        assertEquals(10000, playing.getIntExtra("duration", 0));
        assertEquals(500, playing.getIntExtra("progress", 0));
    }

    @Test
    public void streamErrorResumesTheSameProgramAndStartsANewOneAtZero() throws Exception {
        BackgroundService service = startStream();
        // Three seconds of playback, so the position to save is 3000 ms.
        advance(3000);

        mBroadcasts.clear();
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The error callback saves the position at once, before any refetch.
        assertEquals(3000, service.savedPlayerPosition);
        waitForStream(service, 2);
        assertNotNull(last("connection_error"));
        // The refetch gives the same stream, so playback resumes where it stopped.
        assertEquals(3000, service.player.getCurrentPosition());

        mApi.answer(PROGRAM, program("floods", ""));
        advance(2000);
        mBroadcasts.clear();
        // At 5000 ms the error now brings floods, a different stream, which starts from 0 instead
        // of the saved position.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitForStream(service, 3);
        assertEquals(DataSource.toDataSource("http://s/floods.m3u8"), shadowOf(service.player).getDataSource());
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void streamEndStartsTheNextProgram() throws Exception {
        BackgroundService service = startStream();
        mApi.answer(PROGRAM, program("floods", ""));
        mBroadcasts.clear();

        // 10000 ms is the whole stream, so it completes and the service fetches and plays the next
        // program.
        advance(10000);

        waitForStream(service, 2);
        assertEquals(DataSource.toDataSource("http://s/floods.m3u8"), shadowOf(service.player).getDataSource());
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void apiDownIsTriedAgainAfterASecond() throws Exception {
        // The first program and schedule answers fail and the later ones succeed; the schedule's
        // failure has a plain-text body.
        mApi.answer(PROGRAM, "500 {\"error\": \"down\"}", program("rents", ""));
        mApi.answer(SCHEDULE, "500 Down", SLOT);

        BackgroundService service = create();
        // Waits until both failures are in: an error broadcast and two log entries under the tag
        // API.
        waitFor(() -> last("connection_error") != null && ShadowLog.getLogsForTag("API").size() == 2);
        advance(999);
        // This sleep is real time, longer than FakeApi's 100 ms answer delay, so an early retry
        // would have reached the server; there must still be only the two first requests.
        Thread.sleep(200);
        assertEquals(2, mApi.mRequests.size());

        // The 1000th millisecond triggers the retries of both requests.
        advance(1);
        waitForStream(service, 2);
        assertEquals(2, mApi.count(SCHEDULE));
    }

    @Test
    public void stopReleasesThePlayerAndEndsTheRetries() throws Exception {
        BackgroundService service = startStream();
        MediaPlayer player = service.player;
        // When rents ends, the next fetch fails; the test waits for both the error broadcast and
        // the schedule.
        mApi.answer(PROGRAM, "500 {\"error\": \"down\"}");
        mBroadcasts.clear();
        advance(10000);
        waitFor(() -> last("connection_error") != null && last("program_schedule") != null);

        mController.destroy();
        mController = null;
        mBroadcasts.clear();
        // A request sent after destroy must go unanswered.
        mBroadcaster.sendBroadcast(new Intent("request_fragment_details"));
        for (int i = 0; i < 3; i++) {
            // Three seconds of looper time, each with real time for any retry to reach the server.
            advance(1000);
            Thread.sleep(300);
        }

        // The released player is in the shadow's END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(mBroadcasts.isEmpty());
        // Only the first fetch and the failed one; none happen after destroy.
        assertEquals(2, mApi.count(PROGRAM));
    }
}
