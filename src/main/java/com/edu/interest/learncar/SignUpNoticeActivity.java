/*
 * Shows the sign-up notice screen under a fixed title, with a back button that closes it.
 */
package com.edu.interest.learncar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class SignUpNoticeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_notice);

        ((TextView) findViewById(R.id.tv_top_title)).setText("报名须知");
        // The back button only finishes this activity and returns to the screen that opened it.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
