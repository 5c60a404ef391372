package net.evrazo.erp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The call notification's Answer action: no screen of its own, it hands the
 * call to {@link Answer#go} and finishes.
 */
public class CallActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent i = getIntent();
        Answer.go(this, i.getIntExtra("answerCall", 0), i.getStringExtra("url"), i.getIntExtra("cancel", 0),
                i.getStringExtra("who"), i.getBooleanExtra("video", false));
        finish();
    }
}
