/*
 * Works as an exit screen: when created, it finishes every activity in its task, itself included,
 * using finishAffinity, which needs API 16.
 */
package dratera.deletedwatsappchatrecover;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;

public class CloseAllViewsDemo extends AppCompatActivity {
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishAffinity();    // close all activities of this task
        finish();
    }
}
