/*
 * Shows a long toast centred on screen. The message sits inside a custom layout from the ad
 * library, and AdManager2.application serves as the context for both the toast and the inflater.
 */
package app.analytics

import app.ads.AdManager2

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

object ToastHelper {
    fun showToast(message: String) {
        val toast = Toast.makeText(
            AdManager2.application,
            message,
            Toast.LENGTH_LONG
        )

        val view = LayoutInflater.from(AdManager2.application)
            .inflate(com.example.ad_lib.R.layout.wsdk_layout_toast_custom, null, false)
        // The !! throws if the inflated layout has no tv_toast view.
        val messageView: TextView = view.findViewById<TextView>(com.example.ad_lib.R.id.tv_toast)!!
        messageView.text = message

        toast.view = view
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
