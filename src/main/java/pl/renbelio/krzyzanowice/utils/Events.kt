package pl.renbelio.krzyzanowice.utils

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/**
 * Hands the user's actions (links, navigation, sharing, calls, videos) on to other apps.
 */
object Events {

    fun openURL(url: String, context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * The destination is "lat, lng", e.g. "49.93507, 18.340734".
     */
    fun openGoogleNav(context: Context, destination: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$destination")))
    }

    fun shareContent(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Called after the CALL_PHONE request whatever its answer: without the permission the number
     * opens in the dialer instead.
     */
    fun makeCall(context: Context, number: String) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        context.startActivity(Intent(if (granted) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    /**
     * Opens the video in the YouTube app, or in the browser where that app is missing.
     */
    fun watchYoutubeVideo(context: Context, videoId: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$videoId")))
        }
    }
}
