/*
 * Starts activities in other apps through implicit intents, all routed through start. start adds
 * the new-task flag for non-activity contexts and logs instead of crashing when no app handles the
 * intent.
 */
package pl.renbelio.lublinlrot.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat

/** Hands actions to other apps: navigation, browser, share sheet, phone. */
object Events {
    private const val TAG = "Events"

    fun openGoogleNav(context: Context, locations: String) {
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$locations")))
    }

    fun openURL(url: String, context: Context) {
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun shareContent(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_TEXT, text)
        // The chooser lets the user pick the sharing app each time; a null title keeps the
        // system's default title.
        start(context, Intent.createChooser(send, null))
    }

    /** Calls straight away when CALL_PHONE is granted, otherwise opens the dialer. */
    fun makeCall(context: Context, number: String) {
        val uri = Uri.parse("tel:$number")
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED
        // A SecurityException from ACTION_CALL falls through to the dialer below rather than
        // ending the attempt.
        if (granted) {
            try {
                start(context, Intent(Intent.ACTION_CALL, uri))
                return
            } catch (e: SecurityException) {
                Log.e(TAG, "call not allowed", e)
            }
        }
        start(context, Intent(Intent.ACTION_DIAL, uri))
    }

    private fun start(context: Context, intent: Intent) {
        // Starting an activity from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "no app for ${intent.action} ${intent.data}", e)
        }
    }
}
