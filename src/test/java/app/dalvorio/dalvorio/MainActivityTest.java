/*
 * Launching MainActivity through its full lifecycle must start BackgroundService; the test checks
 * the component of the service intent the shadow activity recorded.
 */
package app.dalvorio.dalvorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsBackgroundService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Robolectric only records started services, so the service itself is not created here.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
    }
}
