/*
 * Stand-in for the host runtime's WeChat pay callback parent; the pay service is not rebuilt. It
 * reports the callback it was started with to the host (prints it), always as not paid, and closes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("WeChat pay callback: " + getIntent().toUri(0) + " -> not paid");
        finish();
    }
}
