/*
 * Administrator screen that validates tests submitted for public use. It hosts
 * FragmentPublicTopicsConfirmation and passes the action bar's language item to its
 * changeLanguage(MenuItem).
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityPublicConfirmation extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_confirmation);
        setTitle(R.string.title_public_confirmation);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_public_confirmation, new FragmentPublicTopicsConfirmation())
                    .commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_public_confirmation, menu);
        // The icon shows the language in effect, as changeLanguage sets it.
        if (Data.publicTestLanguage != 0)
            menu.findItem(R.id.menu_change_language).setIcon(R.drawable.multilanguage);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Data.isAudioOn) Data.mpButton.start();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_change_language:
                ((FragmentPublicTopicsConfirmation) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container_public_confirmation)).changeLanguage(item);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
