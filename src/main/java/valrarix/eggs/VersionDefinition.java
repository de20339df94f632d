package valrarix.eggs;

/**
 * Constant build settings: free-version flag, package names, shared preferences name and tag
 * string.
 */
public class VersionDefinition {
	static final boolean IS_FREE_VERSION = false;
	static final String PACKAGE_NAME = "valrarix.eggs";
	static final String FULL_VERSION_PACKAGE = "valrarix.eggs";
	static final String SHARED_PREFS_NAME = "WallpaperPrefs";
	static final String TAG = "eggs";
}
