/*
 * Shows a preference screen whose entries are all declared in the prefs XML resource.
 */
package ba.app.belikebill.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ba.app.belikebill.R;

public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
