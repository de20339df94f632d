/*
 * A start screen that shows the app name and three buttons. One opens the system live-wallpaper
 * picker preselected on this package's Wallpaper component, one closes the screen, and one opens
 * the full version's market page. That last button appears only in the free build and is removed
 * otherwise.
 */
package valrarix._engine20;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** Start screen: tells how to set the wallpaper and opens the picker on it. */
public class HowToActivity extends Activity {
    // Set by the subclass before super.onCreate.
    protected String FULL_VERSION_PACKAGE;
    protected boolean IS_FREE_VERSION;
    /**
     * A string resource id, so setText looks up the text rather than printing the number.
     */
    protected int APP_NAME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.howto);
        ((TextView) findViewById(R.id.TextView01)).setText(APP_NAME);

        findViewById(R.id.button_takeme).setOnClickListener(v -> {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            // The component class is getPackageName() + ".Wallpaper", so the service has to have
            // exactly that name in the app's package.
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(this, getPackageName() + ".Wallpaper"));
            startActivity(intent);
        });
        findViewById(R.id.button_close).setOnClickListener(v -> finish());

        View upgrade = findViewById(R.id.button_upgrade);
        // When false, the button is set to GONE, so it takes no space in the layout.
        if (IS_FREE_VERSION) {
            upgrade.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + FULL_VERSION_PACKAGE))));
        } else {
            upgrade.setVisibility(View.GONE);
        }
    }
}
