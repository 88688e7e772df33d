/*
 * Runs MainActivity under Robolectric and reads its WebView through the shadow. The lazy
 * properties build the activity once per test and take both bridge objects back out by name.
 * evaluatedWith makes lastLocation return a chosen Task and runs an action while LocationServices
 * is mocked. It then drains the main looper so that the queued runOnUiThread script has run before
 * the last evaluated one is read.
 */
package com.bravotix.nmp3000aed

// Stand-in: Google Play services is not on a Robolectric host; mockStatic gives LocationServices a
// mock client whose lastLocation is a given Task.

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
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

    /**
     * setup() runs onCreate through resume, so the page is already loaded and the bridges are
     * registered.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * The WebView is the content frame's only child because onCreate passes it straight to
     * setContentView.
     */
    private val webView by lazy { shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView) }
    private val darkMode by lazy { webView.getJavascriptInterface("DarkModeInterface") as DarkModeInterface }
    private val locationInterface by lazy { webView.getJavascriptInterface("LocationInterface") as LocationInterface }
    private val known = Location("gps").apply { latitude = 52.5; longitude = 13.25; accuracy = 8f }
    /**
     * Expected answer for known: the callback name looked up on window, then latitude, longitude
     * and accuracy, with 8f printed as 8.0.
     */
    private val knownCall = "window[\"cb\"](52.5,13.25,8.0)"

    private fun evaluatedWith(task: Task<Location?>, action: () -> Unit = { locationInterface.requestCoordinates("cb") }): String? {
        val client = Mockito.mock(FusedLocationProviderClient::class.java)
        Mockito.`when`(client.lastLocation).thenReturn(task)
        // The static mock is closed when use returns, so action must fetch the client while it
        // runs.
        Mockito.mockStatic(LocationServices::class.java) { client }.use { action() }
        shadowOf(activity.mainLooper).idle()
        return webView.lastEvaluatedJavascript
    }

    @Test
    fun startsThePageAndAnswersDarkMode() {
        RuntimeEnvironment.setQualifiers("night")
        assertEquals("1", darkMode.checkDarkMode())
        assertEquals("file:///android_asset/index.html", webView.lastLoadedUrl)
        RuntimeEnvironment.setQualifiers("notnight")
        assertEquals("0", darkMode.checkDarkMode())
    }

    @Test
    fun grantedPermissionAnswersWithCoordinatesOrNone() {
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        // A failed task and a null location both give a call with no arguments.
        assertEquals("window[\"cb\"]()", evaluatedWith(Tasks.forException(Exception())))
        assertEquals(knownCall, evaluatedWith(Tasks.forResult(known)))
        assertEquals("window[\"cb\"]()", evaluatedWith(Tasks.forResult(null)))
    }

    @Test
    fun permissionResultAnswersQueuedCallers() {
        // Permission is not granted yet, so the request waits for the permission result; the quote
        // in the name tests escaping.
        locationInterface.requestCoordinates("a\"b")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(11234353, request.requestCode)
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        // Denial answers the waiting caller with no arguments, and the quote is escaped as \".
        assertEquals("window[\"a\\\"b\"]()", webView.lastEvaluatedJavascript)
        locationInterface.requestCoordinates("cb")
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        // The waiting cb request is answered only when the granted result arrives inside the
        // mocked scope.
        assertEquals(knownCall, evaluatedWith(Tasks.forResult(known)) {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        })
    }
}
