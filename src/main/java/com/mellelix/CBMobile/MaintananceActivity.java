/*
 * Shows a maintenance screen whose message comes from the launching intent's msg extra, drawn in a
 * bundled bold font, with a button that closes the screen.
 */
package com.mellelix.CBMobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MaintananceActivity extends AppCompatActivity {

    Button close_btn;
    TextView maintenance_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintanance);
        // The font is loaded from the app's assets on each creation; if the asset file is missing,
        // createFromAsset throws.
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/tanseek_bold.otf");
        maintenance_message = findViewById(R.id.maintenance_text);
        maintenance_message.setTypeface(type);
        close_btn = findViewById(R.id.cancel_app);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Intent data = getIntent();
        // Without a msg extra, getStringExtra returns null and the text view shows empty text.
        if (data != null) {
            String errorMsg = data.getStringExtra("msg");
            maintenance_message.setText(errorMsg);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
       // Wrapping the base context lets Calligraphy apply its configured fonts to the views this
       // activity inflates.
       super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
