/*
 * Builds the live wallpaper's settings screen. It points the preference manager at the shared
 * prefs file named by VersionDefinition, inflates the settings XML, and then attaches a
 * PrefButtonSliderListener as the click handler of four preferences: camera speed, wind speed,
 * butterfly count and grass height. Each listener gets a title, a default string value, an integer
 * range and two end labels.
 */
package valrarix.eggs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;

import valrarix._engine20.BaseWallpaperSettingsActivity;
import valrarix.skymanager.R;

public class WallpaperSettings extends BaseWallpaperSettingsActivity 
{
	/**
	 * Defaults are strings handed straight to the listeners, and each lies inside its slider's
	 * range; for example, butterfly count 2 is within 0..7.
	 */
	static final String DEFAULT_BUTTERFLY_COUNT = "2";
	static final String DEFAULT_CAMERA_SPEED = "5";
	static final String DEFAULT_WIND_SPEED = "5";
	static final String DEFAULT_GRASS_HEIGHT = "6";
	static final String DEFAULT_BASKET = "2";
	
    /**
     * The listeners are kept in fields, so the activity holds a reference to each one for its
     * whole lifetime.
     */
    private PrefButtonSliderListener cameraSpeedListener;
    private PrefButtonSliderListener windSpeedListener;
    private PrefButtonSliderListener numButterflyListener;
    private PrefButtonSliderListener grassHeightListener;
    
    @Override
    protected SharedPreferences getGlobalPrefs() {
    	// The file name must stay equal to the one set in onCreate, or the
    	// settings screen and the global prefs drift apart.
    	return this.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        // This must run before addPreferencesFromResource so the inflated preferences read and
        // save this named file rather than the default one.
        this.getPreferenceManager().setSharedPreferencesName(VersionDefinition.SHARED_PREFS_NAME);
        
        addPreferencesFromResource(R.xml.settings);
        
        Resources res = this.getResources();
        
        
        // findPreference returns null if the key is absent from the settings XML, and the
        // following call would then throw, so these keys must match the XML.
        Preference p = getPreferenceScreen().findPreference("pref_cameraspeed");
        cameraSpeedListener = new PrefButtonSliderListener(
        				res.getString(R.string.pref_cameraspeed), 
        				DEFAULT_CAMERA_SPEED, 0, 10,
        				res.getString(R.string.slow), res.getString(R.string.fast));
        p.setOnPreferenceClickListener(cameraSpeedListener);
        
        p = getPreferenceScreen().findPreference("pref_windspeed");
        windSpeedListener = new PrefButtonSliderListener(
        				res.getString(R.string.pref_windspeed), 
        				DEFAULT_WIND_SPEED, 0, 10,
        				res.getString(R.string.slow), res.getString(R.string.fast));
        p.setOnPreferenceClickListener(windSpeedListener);
        
        // The empty strings give the butterfly slider no end labels.
        p = getPreferenceScreen().findPreference("pref_numbutterflies");
        numButterflyListener = new PrefButtonSliderListener(
        				res.getString(R.string.pref_numbutterflies), 
        				DEFAULT_BUTTERFLY_COUNT, 0, 7,
        				"", "");
        p.setOnPreferenceClickListener(numButterflyListener);
        
        p = getPreferenceScreen().findPreference("pref_grassheight");
        grassHeightListener = new PrefButtonSliderListener(
				res.getString(R.string.pref_grassheight), 
				DEFAULT_GRASS_HEIGHT, 0, 6,
				res.getString(R.string.pref_grassheight_min_desc), res.getString(R.string.pref_grassheight_max_desc));
		p.setOnPreferenceClickListener(grassHeightListener);
        
    }
    
    /**
     * This and onDestroy only delegate to the base class.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
}
