/*
 * Shows the upsell layout and fills its description and five bullet views from fields a subclass
 * sets. One button opens the market page for FULL_VERSION_PACKAGE and the other closes the screen.
 */
package valrarix._engine20;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/** Tells what the full version adds and links to its market page. */
public class BaseUpsellActivity extends Activity {
    // Set by the subclass before super.onCreate.
    protected String FULL_VERSION_PACKAGE;
    /**
     * Copied into the TextViews once, in onCreate; changing them later does not update the screen.
     */
    protected String description, bullet1, bullet2, bullet3, bullet4, bullet5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById lookups below, which search it.
        setContentView(R.layout.upsell);
        ((TextView) findViewById(R.id.upsell_desc)).setText(description);
        ((TextView) findViewById(R.id.upsell_bullet1)).setText(bullet1);
        ((TextView) findViewById(R.id.upsell_bullet2)).setText(bullet2);
        ((TextView) findViewById(R.id.upsell_bullet3)).setText(bullet3);
        ((TextView) findViewById(R.id.upsell_bullet4)).setText(bullet4);
        ((TextView) findViewById(R.id.upsell_bullet5)).setText(bullet5);

        // The market URI is built when the button is clicked, so it uses FULL_VERSION_PACKAGE as
        // it stands at that moment.
        findViewById(R.id.button_1).setOnClickListener(v -> startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FULL_VERSION_PACKAGE))));
        findViewById(R.id.button_close).setOnClickListener(v -> finish());
    }
}
