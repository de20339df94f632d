/*
 * A preference screen whose slider buttons edit integer settings stored as strings. A
 * PrefButtonSliderListener attached to a preference inflates the value_slider layout and shows the
 * current value. It writes a new value only when OK is pressed. Both reads and writes go through
 * getGlobalPrefs, so overriding it moves every slider to a different file at once.
 */
package valrarix._engine20;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class BaseWallpaperSettingsActivity extends PreferenceActivity {

    /** The file the sliders read and write; subclasses point it at the wallpaper's own file. */
    protected SharedPreferences getGlobalPrefs() {
        return getPreferenceManager().getSharedPreferences();
    }

    /** Opens a dialog with a slider from min to max and stores the chosen number as a string
     *  under the clicked preference's key. */
    public class PrefButtonSliderListener implements Preference.OnPreferenceClickListener {
        /**
         * defaultValue is used when the key is unset and has to parse as an integer; the label
         * texts are shown as given.
         */
        private final String title, defaultValue, leftLabel, rightLabel;
        /**
         * Inclusive bounds of the stored value; with min 5 and max 20 the bar runs 0..15.
         */
        private final int min, max;

        public PrefButtonSliderListener(String title, String defaultValue, int min, int max,
                String leftLabel, String rightLabel) {
            this.title = title;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.leftLabel = leftLabel;
            this.rightLabel = rightLabel;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The key comes from the clicked preference, so one listener can serve several
            // preferences that share a range.
            final String key = preference.getKey();
            // Inflated with no parent, because the dialog hosts the view.
            View view = getLayoutInflater().inflate(R.layout.value_slider, null);
            final SeekBar bar = view.findViewById(R.id.SliderBar);
            final TextView center = view.findViewById(R.id.SliderLabelCenter);
            ((TextView) view.findViewById(R.id.SliderLabelLeft)).setText(leftLabel);
            ((TextView) view.findViewById(R.id.SliderLabelRight)).setText(rightLabel);

            // The SeekBar runs 0..(max - min); min is added back when showing and storing.
            int value = Integer.parseInt(getGlobalPrefs().getString(key, defaultValue));
            bar.setMax(max - min);
            // Example: with min 5, max 20 and a stored "12", the bar's max is 15, progress is 7
            // and the label shows 12.
            bar.setProgress(value - min);
            center.setText(String.valueOf(value));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the thumb; nothing is saved until OK is pressed.
                    center.setText(String.valueOf(progress + min));
                }
                public void onStartTrackingTouch(SeekBar seekBar) { }
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // OK stores progress + min through apply(), which updates the in-memory prefs at once
            // and writes to disk in the background. Cancel has a null listener, so it only closes
            // and the stored value is untouched.
            new AlertDialog.Builder(BaseWallpaperSettingsActivity.this)
                    .setTitle(title)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            getGlobalPrefs().edit()
                                    .putString(key, String.valueOf(bar.getProgress() + min))
                                    .apply())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // True marks the click as handled.
            return true;
        }
    }
}
