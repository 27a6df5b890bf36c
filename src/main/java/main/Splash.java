package main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: opens the intro until introSlider has recorded it as seen, then the main screen.
 */
public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (new SettingsStore(this).getBoolean("introSlider"))
            startActivity(new Intent(this, mainActivity.class));
        else
            startActivity(new Intent(this, introSlider.class));
        finish();
    }
}
