/*
 * Builds a modal loading dialog from the library layout. The one-argument constructor applies the
 * loading_dialog style.
 */
package ui

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import com.example.ad_lib.R

/**
 * Non-cancelable loading dialog, centered with a dimmed background.
 */
class LoadingDialog : Dialog {

    constructor(activity: Activity, themeResId: Int) : super(activity, themeResId) {
        setCanceledOnTouchOutside(false)
        // The caller must dismiss it, since neither the back key nor outside taps can.
        setCancelable(false)
        setContentView(R.layout.wsdk_loading_dialog)
        window!!.attributes.gravity = Gravity.CENTER
        window!!.attributes.dimAmount = 0.5f
    }

    constructor(activity: Activity) : this(activity, R.style.loading_dialog)
}
