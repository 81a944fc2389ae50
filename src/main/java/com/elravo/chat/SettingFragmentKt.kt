@file:JvmName("SettingFragmentKt")

package com.elravo.chat

import android.content.SharedPreferences

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
/**
 * Has an empty body: calls from SettingFragment register nothing.
 */
internal fun SharedPreferences.registerOnSharedPreferenceChangeListener( settingFragment: SettingFragment) {

}

/**
 * Has an empty body, to match the register extension.
 */
internal fun SharedPreferences.unregisterOnSharedPreferenceChangeListener( settingFragment: SettingFragment) {

}
