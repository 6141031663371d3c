package app.dalvorio.dalvorio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        //  the service streams the channel and talks to the rest of the app by local broadcasts
        startService(new Intent(this, BackgroundService.class));
    }
}
