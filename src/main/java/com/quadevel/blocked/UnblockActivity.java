/*
 * Hosts the game's one view: it inflates the main layout, gives UnblockScreen the ad view, resumes
 * the screen with the activity and sends the back key to the screen.
 */
package com.quadevel.blocked;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class UnblockActivity extends Activity {
    UnblockScreen unblockScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        unblockScreen = findViewById(R.id.unblock);
        unblockScreen.adview = findViewById(R.id.adView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        unblockScreen.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            unblockScreen.handleBackButton();
            // Returning true consumes the key, so the activity's default back handling does not
            // run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
