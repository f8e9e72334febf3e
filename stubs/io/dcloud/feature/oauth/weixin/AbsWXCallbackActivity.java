/*
 * Stand-in for the host runtime's WeChat sign-in callback parent; the sign-in service is not
 * rebuilt. It reports the callback it was started with to the host (prints it) and closes.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("WeChat sign-in callback: " + getIntent().toUri(0));
        finish();
    }
}
