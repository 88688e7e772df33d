package com.bravotix.nmp3000aed

// Stand-in: Google Play services is not on a Robolectric host. mockStatic gives
// LocationServices.getFusedLocationProviderClient a mock client whose lastLocation is a finished Task.

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun webViewOf(activity: MainActivity) = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
    private fun darkModeOf(activity: MainActivity) = (webViewOf(activity).getJavascriptInterface("DarkModeInterface") as DarkModeInterface).checkDarkMode()
    private val activity by lazy { start() }
    private val webView by lazy { webViewOf(activity) }
    private val locationInterface by lazy { webView.getJavascriptInterface("LocationInterface") as LocationInterface }
    private val known = Location("gps").apply { latitude = 52.5; longitude = 13.25; accuracy = 8f }
    private val knownCall = "window[\"cb\"](52.5,13.25,8.0)"

    private fun evaluatedWith(location: Location?, action: () -> Unit): String {
        val client = Mockito.mock(FusedLocationProviderClient::class.java)
        Mockito.`when`(client.lastLocation).thenReturn(Tasks.forResult(location))
        Mockito.mockStatic(LocationServices::class.java) { client }.use { action() }
        shadowOf(activity.mainLooper).idle()
        return webView.lastEvaluatedJavascript
    }

    @Test
    fun startsThePageAndAnswersDarkMode() {
        RuntimeEnvironment.setQualifiers("night")
        assertEquals("1", darkModeOf(activity))
        assertEquals("file:///android_asset/index.html", webView.lastLoadedUrl)
        RuntimeEnvironment.setQualifiers("notnight")
        assertEquals("0", darkModeOf(start()))
    }

    @Test
    fun grantedPermissionAnswersWithCoordinatesOrNone() {
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals(knownCall, evaluatedWith(known) { locationInterface.requestCoordinates("cb") })
        assertEquals("window[\"cb\"]()", evaluatedWith(null) { locationInterface.requestCoordinates("cb") })
    }

    @Test
    fun permissionResultAnswersQueuedCallers() {
        locationInterface.requestCoordinates("a\"b")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(11234353, request.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(11234353, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals("window[\"a\\\"b\"]()", webView.lastEvaluatedJavascript)
        locationInterface.requestCoordinates("cb")
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals(knownCall, evaluatedWith(known) {
            activity.onRequestPermissionsResult(11234353, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        })
    }
}
