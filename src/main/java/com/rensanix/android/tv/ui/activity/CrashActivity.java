/*
 * Builds the crash screen in code: a vertical layout with a restart button above a scrolling text
 * of the error details. The restart config and the details are both read back from the intent that
 * CustomActivityOnCrash opened this activity with.
 */
package com.rensanix.android.tv.ui.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

/** CustomActivityOnCrash's error screen: the details and a restart button. */
public class CrashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button restart = new Button(this);
        restart.setText("重新启动");
        // The config comes from the same intent, so the restart uses the settings the crash
        // handler was set up with.
        restart.setOnClickListener(v -> CustomActivityOnCrash.restartApplication(this, CustomActivityOnCrash.getConfigFromIntent(getIntent())));
        root.addView(restart);
        TextView details = new TextView(this);
        details.setText(CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent()));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(details);
        root.addView(scroll);
        setContentView(root);
    }
}
