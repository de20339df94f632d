/*
 * Checks the wallpaper's settings, how-to and upsell screens under Robolectric by tapping their
 * rows and buttons and then reading what landed in the "WallpaperPrefs" shared preferences or
 * which intent was started. Every helper that clicks drains the main looper afterwards, so
 * dialogs, listeners and preference writes have finished before a test asserts anything. Dialog
 * tests must open a dialog with click before calling press or reading
 * ShadowAlertDialog.getLatestAlertDialog, because both act only on the most recently shown dialog.
 */
package valrarix.eggs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Every key the settings screen must expose; only the first test uses it.
     */
    private static final String[] KEYS = {"pref_cameraspeed", "pref_windspeed",
            "pref_numbutterflies", "pref_grassheight", "pref_basketname", "pref_eggquantity",
            "pref_eggsmoveontouch", "pref_usetimeofday"};

    /**
     * Mode 0 is Context.MODE_PRIVATE; reading this named file rather than the default preferences
     * proves the screen stores values under "WallpaperPrefs".
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", 0);
    }

    /**
     * setup() runs create, start and resume; idling afterwards lets work posted during creation
     * run before the test inspects the screen.
     */
    private static WallpaperSettings openSettings() {
        WallpaperSettings a = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Clicks the preference's row in the settings list, as a finger would. */
    private static void click(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are the Preference objects themselves, so identity finds the row for
            // exactly that preference; a key with no row in the top-level list falls through to
            // fail.
            if (adapter.getItem(i) == a.findPreference(key)) {
                // A null view is enough here; position and id are both the row index.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row for " + key);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsListEveryPreferenceAndStoreDefaultsInWallpaperPrefs() {
        WallpaperSettings a = openSettings();
        for (String key : KEYS) assertNotNull(key, a.findPreference(key));
        // Nothing was clicked, so these values exist only if opening the screen wrote the
        // defaults; each fallback differs from the expected value, so a missing key fails.
        assertEquals("2", prefs().getString("pref_basketname", null));
        assertEquals("2", prefs().getString("pref_eggquantity", null));
        assertTrue(prefs().getBoolean("pref_eggsmoveontouch", false));
        assertFalse(prefs().getBoolean("pref_usetimeofday", true));
    }

    @Test
    public void sliderStoresChosenValueOnOkAndNothingOnCancel() {
        WallpaperSettings a = openSettings();
        click(a, "pref_cameraspeed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = dialog.findViewById(R.id.SliderBar);
        // The bar opens at 5 on a 0–10 scale, and the left label reads the "slow" string.
        assertEquals(10, bar.getMax());
        assertEquals(5, bar.getProgress());
        assertEquals(a.getString(R.string.slow),
                ((TextView) dialog.findViewById(R.id.SliderLabelLeft)).getText().toString());
        bar.setProgress(8);
        // The centre label follows the bar while the dialog is still open, before OK is pressed.
        assertEquals("8", ((TextView) dialog.findViewById(R.id.SliderLabelCenter)).getText());
        press(AlertDialog.BUTTON_POSITIVE);
        // The slider saves its value as the string "8", not as an int.
        assertEquals("8", prefs().getString("pref_cameraspeed", null));

        click(a, "pref_cameraspeed");
        bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.SliderBar);
        // Reopening shows the saved 8, which proves the dialog reads its start position back from
        // storage; moving to 1 and cancelling must leave "8".
        assertEquals(8, bar.getProgress());
        bar.setProgress(1);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("8", prefs().getString("pref_cameraspeed", null));
    }

    @Test
    public void listAndCheckboxChoicesLandInWallpaperPrefs() {
        WallpaperSettings a = openSettings();
        click(a, "pref_eggquantity");
        // Picks the fifth entry, index 4, which must store "999".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("999", prefs().getString("pref_eggquantity", null));
        click(a, "pref_eggsmoveontouch");
        // A checkbox click flips the stored default true to false at once, without any dialog.
        assertFalse(prefs().getBoolean("pref_eggsmoveontouch", true));
    }

    @Test
    public void howToShowsPaidNameAndOpensWallpaperPicker() {
        HowToActivity a = Robolectric.buildActivity(HowToActivity.class).setup().get();
        // This package's HowToActivity is the paid build: it shows app_name_paid and hides the
        // upgrade button.
        assertEquals(a.getString(R.string.app_name_paid), text(a, R.id.TextView01));
        assertEquals(View.GONE, a.findViewById(R.id.button_upgrade).getVisibility());
        a.findViewById(R.id.button_takeme).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        // The picker intent names the Wallpaper service in this package as the live wallpaper to
        // preview.
        assertEquals(new ComponentName("valrarix.eggs", "valrarix.eggs.Wallpaper"),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        a.findViewById(R.id.button_close).performClick();
        // The close button finishes the activity.
        assertTrue(a.isFinishing());
    }

    /**
     * Runs the engine's how-to screen as a free build; the fields are set before super.onCreate so
     * the screen is built with them.
     */
    public static class FreeHowTo extends valrarix._engine20.HowToActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            FULL_VERSION_PACKAGE = "some.full";
            IS_FREE_VERSION = true;
            APP_NAME = R.string.app_name;
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void freeHowToOffersTheFullVersion() {
        FreeHowTo a = Robolectric.buildActivity(FreeHowTo.class).setup().get();
        assertEquals(a.getString(R.string.app_name), text(a, R.id.TextView01));
        a.findViewById(R.id.button_upgrade).performClick();
        assertEquals("market://details?id=some.full",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void upsellShowsItsTextAndOpensMarketPage() {
        UpsellActivity a = Robolectric.buildActivity(UpsellActivity.class).setup().get();
        // Views and strings pair by index, so both arrays must keep the same length and order.
        int[] views = {R.id.upsell_desc, R.id.upsell_bullet1, R.id.upsell_bullet2,
                R.id.upsell_bullet3, R.id.upsell_bullet4, R.id.upsell_bullet5};
        int[] strings = {R.string.upsell_text1, R.string.upsell_text2, R.string.upsell_text3,
                R.string.upsell_text4, R.string.upsell_text5, R.string.upsell_text6};
        for (int i = 0; i < views.length; i++) assertEquals(a.getString(strings[i]), text(a, views[i]));
        assertEquals(a.getString(R.string.upsell_title), text(a, R.id.upsell_title));
        a.findViewById(R.id.button_1).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The buy button opens the store page for this app's own package.
        assertEquals("market://details?id=valrarix.eggs", intent.getDataString());
    }
}
