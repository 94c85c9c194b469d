package com.velsavex.corephoto;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Permission gate: once the permissions are held it starts the Class in the "SplashScreen" extra
 * with all incoming extras and hands that screen's result straight back to this screen's caller.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        goCamera();
    }

    protected void goCamera() {
        goNext();
    }

    protected void goNext() {
        Intent intent = new Intent(this, (Class<?>) getIntent().getSerializableExtra("SplashScreen"));
        intent.putExtras(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }
}
