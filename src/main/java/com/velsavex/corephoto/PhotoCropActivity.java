package com.velsavex.corephoto;

import androidx.appcompat.app.AppCompatActivity;

public class PhotoCropActivity extends AppCompatActivity {
}
