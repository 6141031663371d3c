package app.dalvorio.dalvorio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

// Runs the app here under Robolectric, its host, against the radio API at -Dapi.url (see the README);
// the plain test run leaves it out, -Dtest=RunApp picks it.
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws InterruptedException {
        String address = System.getProperty("api.url", "http://127.0.0.1:8080");
        int seconds = Integer.getInteger("run.seconds", 40);

        FakeApi.setAddress(address);

        //  ShadowMediaPlayer stands in for the media device: every stream lasts 15 s
        ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(15000, 500));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(activity).getNextStartedService();
        BackgroundService service = Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();

        for (int tick = 1; tick <= seconds * 10; tick++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (tick % 10 == 0) {
                ShadowMediaPlayer player = shadowOf(service.player);
                Object source = player.getDataSource() == null ? null : ReflectionHelpers.getField(player.getDataSource(), "dataSource");
                System.out.println(String.format("player: %s %s at %d ms", source, player.getState(), player.getCurrentPositionRaw()));
            }
        }
    }
}
