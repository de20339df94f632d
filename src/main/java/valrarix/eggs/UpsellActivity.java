/*
 * Fills the upsell screen's package name, description and five bullet lines from string resources.
 * They are assigned before super.onCreate runs, so they already hold these values during it.
 */
package valrarix.eggs;

import android.os.Bundle;

import valrarix._engine20.BaseUpsellActivity;

public class UpsellActivity extends BaseUpsellActivity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		FULL_VERSION_PACKAGE = VersionDefinition.FULL_VERSION_PACKAGE;
		description = getBaseContext().getString(R.string.upsell_text1);
		bullet1 = getBaseContext().getString(R.string.upsell_text2);
		bullet2 = getBaseContext().getString(R.string.upsell_text3);
		bullet3 = getBaseContext().getString(R.string.upsell_text4);
		bullet4 = getBaseContext().getString(R.string.upsell_text5);
		bullet5 = getBaseContext().getString(R.string.upsell_text6);
		super.onCreate(savedInstanceState);
	}
}
