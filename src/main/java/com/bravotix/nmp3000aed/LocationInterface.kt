/*
 * Lets a WebView page ask for the device location. The page passes the name of a global JavaScript
 * function, and that function is later called with latitude, longitude and accuracy, or with no
 * arguments when no location can be given. If fine location permission is missing, the name is
 * queued in callbackNames and permission is requested. permissionGranted or permissionRejected
 * must then be called so that the queued names get answered.
 */
package com.bravotix.nmp3000aed

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationServices

import org.json.JSONObject

class LocationInterface(private val mainActivity: MainActivity) {

    private val LocationInterfaceRequestCode = 11234353
    private var callbackNames = mutableListOf<String>()

    fun getLocationInterfaceRequestCode():Int{
        return LocationInterfaceRequestCode
    }

    @JavascriptInterface
    fun requestCoordinates(callbackName: String){

        if (ContextCompat.checkSelfPermission(mainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // You can use the API that requires the permission.
            startLocationRequest(callbackName)
        } else {
            // Ask for the permission; the callback is answered once the result arrives.
            ActivityCompat.requestPermissions(
                mainActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LocationInterfaceRequestCode
            )
            // Each waiting call adds its name, so a name given twice is answered twice.
            callbackNames.add(callbackName)
        }

    }

    fun permissionGranted(){
        // The list is swapped out before the loop, so each queued name is answered once and names
        // added during the loop go to the new list.
        val callbackNamesOld = callbackNames
        callbackNames = mutableListOf()
        for (c in callbackNamesOld){
            startLocationRequest(c)
        }
    }

    private fun startLocationRequest(callbackName: String){

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(mainActivity)

        // Either fine or coarse permission is enough to go on and read the last location.
        if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mainActivity.invokeJavascript("${callbackReference(callbackName)}()")
            return
        }
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null){
                mainActivity.invokeJavascript("${callbackReference(callbackName)}(${location.latitude},${location.longitude},${location.accuracy})")
            } else {
                // lastLocation can succeed with no location, for example when none is cached, so
                // the page gets an empty call.
                mainActivity.invokeJavascript("${callbackReference(callbackName)}()")
            }
        }.addOnFailureListener { mainActivity.invokeJavascript("${callbackReference(callbackName)}()") }
    }

    fun permissionRejected(){
        val callbackNamesOld = callbackNames
        callbackNames = mutableListOf()
        for (c in callbackNamesOld){
            mainActivity.invokeJavascript("${callbackReference(c)}()")
        }
    }

    private fun callbackReference(callbackName: String): String {
        // quote turns the name into a JavaScript string literal, so "cb" becomes window["cb"] and
        // quotes inside a name cannot end the expression.
        return "window[${JSONObject.quote(callbackName)}]"
    }

}
