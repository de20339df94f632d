/*
 * Sets the base how-to screen's package name, paid-version flag and matching app-name string
 * before handing over to the parent onCreate.
 */
package valrarix.eggs;

import android.os.Bundle;

public class HowToActivity extends valrarix._engine20.HowToActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        FULL_VERSION_PACKAGE = "valrarix.eggs";
        IS_FREE_VERSION = false;
        if (IS_FREE_VERSION) {
            APP_NAME = R.string.app_name;
        } else {
            APP_NAME = R.string.app_name_paid;
        }
        super.onCreate(savedInstanceState);
    }
}
