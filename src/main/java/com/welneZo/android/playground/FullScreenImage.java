/*
 * Shows whatever bitmap Data.taskImage holds when this activity is created, full screen without an
 * action bar, in a pinch-zoomable view that lets the user enlarge details.
 */
package com.welneZo.android.playground;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jsibbold.zoomage.ZoomageView;

public class FullScreenImage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_full_screan);
        getSupportActionBar().hide();
        ZoomageView imageView = findViewById(R.id.imageViewImageFullScreen);
        imageView.setImageBitmap(Data.taskImage);
    }
}
