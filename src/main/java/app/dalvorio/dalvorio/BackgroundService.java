/*
 * Android service that streams the channel's current program. On creation it starts an ApiClient
 * with itself as listener; a fetched program's stream URL is loaded into one MediaPlayer, prepared
 * asynchronously and started in onPrepared. A handler loop broadcasts player status every 500 ms,
 * and other components talk to the service through local broadcasts, sending play, pause and
 * toggle commands or requesting details and schedule, which are answered with the latest text.
 * Completion, an unknown player error or a failed fetch leads to another fetch, so playback
 * restarts by itself, and player being null after onDestroy stops pending retries.
 */
package app.dalvorio.dalvorio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class BackgroundService extends Service  implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, ApiClientListener
{
    //  api connection
    ApiClient api = null;

    //  player timer
    public Handler handler = null;
    /**
     * Static and shared with the handler loop; each run posts itself again 500 ms later until
     * onDestroy removes it.
     */
    public static Runnable runnable = null;

    //  player
    MediaPlayer player;

    /**
     * Tracks the player's state here, since MediaPlayer does not expose it; the code in this class
     * sets only IDLE, INITIALIZED, PREPARING, PREPARED and STARTED.
     */
    public enum MPState {
            IDLE,         ///< this is the state the player is in when constructed
            INITIALIZED,  ///< reached when a data source is successfully set (going from IDLE)
            PREPARING,    ///< The player is making the transition between INITIALIZED-> PREPARED after prepareAsync()
            PREPARED,     ///< The player is now ready to start playback
            STARTED,      ///< reached when start() is called
            PAUSED,       ///< reached when pause() is called
            STOPPED,      ///< reached when stop() is called
            PLAYBACK_COMPLETED,///< reached when the file in the data source is played through to the end
            END,          ///< reached when release() is called
            ERROR,        ///< If any method has been called on an object, and the object has
                        ///transitioned to the error state. The player must be reset (using reset())
    }

    public MPState playerState = MPState.IDLE;

    /**
     * Playback position in milliseconds to seek to once prepared; kept across an unknown-error
     * restart of the same program and reset to 0 on completion or a new program.
     */
    int savedPlayerPosition = 0;

    //  last program that was started
    String lastSeriesName;
    /**
     * Identity of the last program loaded, compared with the current one to decide whether
     * savedPlayerPosition still applies.
     */
    String lastEpisodeName;
    String lastDetails;

    /**
     * Text sent to the UI; it starts as placeholders and is replaced by API results.
     */
    String currentSeriesName;
    String currentEpisodeName;
    String currentDetails;
    String currentSchedule;

    //  local broadcasts for sending state to the UI
    public static LocalBroadcastManager statusBroadcaster;

    final String TAG = "BG";

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the timer's first run and before any API callback, since every
        // broadcast method sends through it.
        statusBroadcaster = LocalBroadcastManager.getInstance(this);

        //  register for requests from other components
        //  when they come in we send our state to everyone that's talking to us
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("request_fragment_details"));
        // All five actions go to the same receiver, which dispatches on the action string.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("request_fragment_schedule"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cmd_play_pause_toggle"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cmd_pause"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cmd_play"));

        api     = new ApiClient(this, this);
        handler = new Handler();

        runnable = new Runnable () {

            @Override
            public void run() {
                //  check for player events and update UI
                if (player != null)
                {
                    broadcastPlayerStatus();
                }

                // Reposting from inside run keeps the loop going; status is broadcast only while a
                // player exists.
                handler.postDelayed(runnable, 500);
            }

        };

        // The first run happens on a later pass of the main message loop, after onCreate has
        // finished creating the player below.
        handler.post(runnable);

        player = new MediaPlayer();
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        // These listeners route buffering, completion, prepare, error and info events back to this
        // service.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        playerState = MPState.IDLE;

        //  placeholder text until the API responds
        currentSeriesName = "Loading";
        currentEpisodeName = "Loading";
        currentDetails = "Loading";
        currentSchedule = "Loading";
        lastSeriesName = "";
        lastEpisodeName = "";
        lastDetails = "";

        // Both requests are asynchronous; their results arrive in the Success methods, or in the
        // Failed methods, which retry.
        fetchProgram();
        fetchSchedule();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void fetchProgram()
    {
        api.getRandomProgram();
    }

    public void fetchSchedule()
    {
        api.getSchedule();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the status loop before the player is released.
        handler.removeCallbacks(runnable);

        if (player != null)
        {
            player.stop();
            player.release();
            // Nulling the player makes pending retry runnables skip their fetch.
            player = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    private void broadcastPlayerStatus()
    {
        Intent intent = new Intent("player_status");

        // Position and duration are read only in STARTED or PAUSED; in every other state the
        // broadcast reports not playing with zero duration and progress.
        if (player != null && (playerState == MPState.STARTED || playerState == MPState.PAUSED)) {
            intent.putExtra("playing", player.isPlaying());
            intent.putExtra("duration", player.getDuration());
            intent.putExtra("progress", player.getCurrentPosition());
        }
        else
        {
            intent.putExtra("playing", false);
            intent.putExtra("duration", 0);
            intent.putExtra("progress", 0);
        }

        statusBroadcaster.sendBroadcast(intent);
    }

    private void broadcastProgramDetails()
    {
        Intent intent = new Intent("program_details");

        intent.putExtra("series", currentSeriesName);
        intent.putExtra("episode", currentEpisodeName);
        intent.putExtra("markdown", currentDetails);

        statusBroadcaster.sendBroadcast(intent);
    }

    private void broadcastSchedule()
    {
        Intent intent = new Intent("program_schedule");

        intent.putExtra("markdown", currentSchedule);

        statusBroadcaster.sendBroadcast(intent);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Commands act only on a player that has been started; before that they are ignored.
            // Only the toggle sends status at once; play and pause are reported by the next timer
            // tick within 500 ms.
            if ("cmd_play_pause_toggle".equals(intent.getAction())) {
                if (player != null && (playerState == MPState.STARTED || playerState == MPState.PAUSED)) {
                    if (player.isPlaying())
                        player.pause();
                    else
                        player.start();
                }

                broadcastPlayerStatus();
            }
            else if ("cmd_play".equals(intent.getAction())) {
                if (player != null && (playerState == MPState.STARTED || playerState == MPState.PAUSED)) {
                    if (!player.isPlaying()) {
                        player.start();
                    }
                }
            }
            else if ("cmd_pause".equals(intent.getAction())) {
                if (player != null && (playerState == MPState.STARTED || playerState == MPState.PAUSED)) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
            }
            else if ("request_fragment_details".equals(intent.getAction())) {
                // Replies go to every receiver of the program_details or program_schedule action
                // and may still carry the Loading placeholders if the API has not answered yet.
                Log.v(TAG, "broadcasting fragment details");
                broadcastProgramDetails();
            }
            else if ("request_fragment_schedule".equals(intent.getAction())) {
                Log.v(TAG, "broadcasting fragment schedule");
                broadcastSchedule();
            }
        }
    };

    private void broadcastConnectionError()
    {
        Intent intent = new Intent("connection_error");
        statusBroadcaster.sendBroadcast(intent);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, String.format("onInfo: %s, %s", what, extra));

        // Every case only breaks, and returning false marks the info as not handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                break;

            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                break;

            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                break;

            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                break;
        }

        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Log.v(TAG, String.format("onError: %s, %s", what, extra));

        boolean recognized = false;

        // Returning true for MEDIA_ERROR_UNKNOWN tells MediaPlayer the error was handled, so
        // onCompletion is not called and the saved position survives. Other codes return false,
        // which lets MediaPlayer call onCompletion, resetting the position to 0.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                recognized = true;

                //  remember the position, report the error and restart the stream
                savedPlayerPosition = player.getCurrentPosition();

                broadcastConnectionError();

                onUnCompletion(mp);

                break;

            default:
                break;
        }

        return recognized;
    }

    /**
     * Same reset and refetch as onCompletion, but savedPlayerPosition is kept, so a refetched
     * identical program resumes where it failed.
     */
    public void onUnCompletion(MediaPlayer mp) {

        if (player != null) {
            if (player.isPlaying())
                player.stop();

            // reset returns the player to IDLE, the state in which setDataSource accepts the next
            // program.
            player.reset();

            playerState = MPState.IDLE;
        }

        //  keep trying to fetch new content
        fetchProgram();
        fetchSchedule();
    }

    @Override
    public void onCompletion(MediaPlayer _mediaPlayer) {
        //  reset the MP and connect again from the start

        if (player != null) {
            if (player.isPlaying())
                player.stop();

            player.reset();

            playerState = MPState.IDLE;
        }

        savedPlayerPosition = 0;

        //  keep trying to fetch new content
        fetchProgram();
        fetchSchedule();
    }

    @Override
    public void onLowMemory()
    {
        Log.i(TAG,"onLowMemory()");
    }

    @Override
    public void onAuthenticationSuccess(String _jwt) {
        Log.d(TAG, "Auth Success");
    }

    @Override
    public void onAuthenticationFailed(String _error) {
        Log.d(TAG, "Auth Failed");
    }

    @Override
    public void onGetProgramSuccess(String series, String header, String url, String description) {
        currentSeriesName = series;
        currentEpisodeName = header;
        // The breaks are appended before the comparison below, so lastDetails holds the suffixed
        // form too and the comparison matches like with like.
        currentDetails = description+"<br/><br/><br/><br/><br/><br/>";
        broadcastProgramDetails();

        // When all three match, savedPlayerPosition is kept: after an unknown error at 90000 ms
        // the same program resumes at 90 s, while after completion it is already 0. Any difference
        // starts from 0.
        if (currentSeriesName.compareTo(lastSeriesName) == 0 &&
            currentEpisodeName.compareTo(lastEpisodeName) == 0 &&
            currentDetails.compareTo(lastDetails) == 0) {

                //  same program as before, keep the saved position

        }
        else
        {
            //  play from beginning
            savedPlayerPosition = 0;

            //  remember the new program
            lastSeriesName = currentSeriesName;
            lastEpisodeName = currentEpisodeName;
            lastDetails = currentDetails;
        }

        //  fetched live data to play
        try {
            if (player != null) {

                // An exception from stop, setDataSource or prepareAsync, for example when the
                // player is not IDLE, goes to onGetProgramFailed and so to a retry one second
                // later.
                if (player.isPlaying())
                    player.stop();

                player.setDataSource(url);
                playerState = MPState.INITIALIZED;
                // Preparation completes in onPrepared, which starts playback.
                player.prepareAsync();
                playerState = MPState.PREPARING;
            }
        }catch (Exception e)
        {
            onGetProgramFailed(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Seeks to the saved position (0 for a new program) and starts playback.
        playerState = MPState.PREPARED;

        if (playerState == MPState.PREPARED || playerState == MPState.PAUSED || playerState == MPState.PLAYBACK_COMPLETED)
        {
            if (player != null) {
                player.seekTo(savedPlayerPosition);
                player.start();
                playerState = MPState.STARTED;
            }
        }
        else
            Log.v(TAG, "Not playing because not ready");
    }

    @Override
    public void onGetProgramFailed(String _error) {

        Log.d("API", "getProgramFailed");

        // The UI is told about the connection error before the retry is scheduled.
        broadcastConnectionError();

        //  retry after a short wait, unless the service has been destroyed
        Handler retryHandler = new Handler();
        // Retries every second until a fetch succeeds; nothing cancels this runnable, so the
        // player check is what stops it after onDestroy.
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null)
                    fetchProgram();
            }
        }, 1000);

    }

    @Override
    public void onGetScheduleSuccess(String description) {
        Log.d("API", "getScheduleSuccess");

        // The same break suffix as the program details is appended before sending.
        currentSchedule = description+"<br/><br/><br/><br/><br/><br/>";

        //  let fragments know we have a schedule
        broadcastSchedule();
    }

    @Override
    public void onGetScheduleFailed(String _error) {

        Log.d("API", "getScheduleFailed");

        //  retry after a short wait, unless the service has been destroyed
        Handler retryHandler = new Handler();

        // Schedule failures retry every second without the connection_error broadcast that the
        // program path sends.
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null)
                    fetchSchedule();
            }
        }, 1000);
    }
}
