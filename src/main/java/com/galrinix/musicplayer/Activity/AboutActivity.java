/*
 * Shows a static screen from the activity_about layout; its back icon closes the screen.
 */
package com.galrinix.musicplayer.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galrinix.musicplayer.R;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        MaterialIconView btnGoBack = (MaterialIconView) findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Runs after finish() so the closing transition uses slide_down while the revealed
                // screen stays put, instead of the default exit animation.
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });
    }

}
