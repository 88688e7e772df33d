package com.bravotix.nmp3000aed

import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.content.res.Configuration.UI_MODE_NIGHT_UNDEFINED
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.webkit.JavascriptInterface

class DarkModeInterface(private val mainActivity: MainActivity) {

    private val LocationInterfaceRequestCode = 11234353
    private var callbackNames = mutableListOf<String>()

    fun getLocationInterfaceRequestCode(): Int{
        return LocationInterfaceRequestCode
    }

    @JavascriptInterface
    fun checkDarkMode(): String{
        // Only the night bits of uiMode decide the answer: "1" means dark, "0" means light, and an
        // empty string covers both unspecified and any other value.
        return when (mainActivity.resources.configuration.uiMode and UI_MODE_NIGHT_MASK) {
            UI_MODE_NIGHT_UNDEFINED -> ""  // Night mode is not specified
            UI_MODE_NIGHT_NO -> "0"  // Night mode is not active, we're using the light theme
            UI_MODE_NIGHT_YES -> "1"  // Night mode is active, we're using dark theme
            else -> ""
        }
    }
}
