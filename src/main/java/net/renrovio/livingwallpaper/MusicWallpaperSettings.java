package net.renrovio.livingwallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen. It stores every choice in the file that the engine reads and
 * listens to, so a running engine applies it on its next frames.
 */
public class MusicWallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getPreferenceManager().setSharedPreferencesName(MusicWallpaper.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.livingwallpaper_settings);
    }
}
