/*
 * Shows the bundled index.html in a single full-screen WebView with JavaScript on, and exposes
 * DarkModeInterface and LocationInterface to the page. LocationInterface holds this activity and
 * answers the page through invokeJavascript. Permission results come back here and are passed on
 * only when their code matches LocationInterface's.
 */
package com.bravotix.nmp3000aed

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var locationInterface: LocationInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Kept in a field so that onRequestPermissionsResult reaches the same instance the page
        // calls.
        locationInterface = LocationInterface(this)
        webView.addJavascriptInterface(DarkModeInterface(this), "DarkModeInterface")
        webView.addJavascriptInterface(locationInterface, "LocationInterface")
        setContentView(webView)
        // The page is loaded after both bridges are added, because WebView injects added objects
        // only on the next page load.
        webView.loadUrl("file:///android_asset/index.html")
    }

    // LocationInterface calls this from the page's bridge thread.
    fun invokeJavascript(script: String) {
        runOnUiThread { webView.evaluateJavascript(script, null) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != locationInterface.getLocationInterfaceRequestCode()) {
            return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
        // If the request was cancelled, grantResults is empty and firstOrNull gives null, so it
        // counts as rejected.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            locationInterface.permissionGranted()
        } else {
            locationInterface.permissionRejected()
        }
    }
}
