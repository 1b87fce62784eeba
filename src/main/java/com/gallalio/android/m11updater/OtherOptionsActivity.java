/*
 * Other options, opened from the main screen: its one entry opens the virtual joystick.
 */
package com.gallalio.android.m11updater;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class OtherOptionsActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, JoystickActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_options);
        findViewById(R.id.buttonJoystick).setOnClickListener(this);
    }
}
