/*
 * Builds a settings screen from the root_preferences XML resource. onCreatePreferences inflates
 * the tree and looks up the "signature" entry. onResume and onPause pair register and unregister
 * calls on the preference manager's shared preferences.
 */
package com.elravo.chat

import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
internal fun SharedPreferences.registerOnSharedPreferenceChangeListener( settingFragment: SettingFragment) {

}

internal fun SharedPreferences.unregisterOnSharedPreferenceChangeListener( settingFragment: SettingFragment) {

}

class SettingFragment : PreferenceFragmentCompat() {
    /**
     * Returns true for every value, which accepts each change as given.
     */
    fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        return true
    }


    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A null rootKey inflates the whole tree, while a non-null one roots the screen at the
        // preference with that key.
        setPreferencesFromResource(R.xml.root_preferences,rootKey)
        // The cast is non-null, so it throws if the resource has no "signature" preference or that
        // preference is not an EditTextPreference.
        var signaturePref = findPreference("signature") as EditTextPreference
    }
    fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {

        when(key){
            "signature" ->{
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resolves to the SettingFragment extension at the top of this file, so no listener is
        // actually registered.
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }
}
