// Stand-in for Facebook's ShareDialog (com.facebook:facebook-share): there is no Facebook app or server
// here. show() keeps the content (ShareDialog.shown) and answers through the registered CallbackManager
// on the main looper with ShareDialog.resultCode: null (default) = error "no Facebook app",
// Activity.RESULT_OK = success, Activity.RESULT_CANCELED = cancel.
package com.facebook.share.widget

import android.app.Activity
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import java.util.Collections

class ShareDialog(activity: Activity) {
    companion object {
        const val REQUEST_CODE = 0xface
        @JvmField @Volatile var resultCode: Int? = null
        @JvmField val shown: MutableList<ShareLinkContent> = Collections.synchronizedList(ArrayList())
    }

    private var manager: CallbackManagerImpl? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        manager = (callbackManager as CallbackManagerImpl).apply {
            registerCallback(REQUEST_CODE) { code, _ ->
                when (code) {
                    Activity.RESULT_OK -> callback.onSuccess(Sharer.Result(null))
                    Activity.RESULT_CANCELED -> callback.onCancel()
                    else -> callback.onError(FacebookException("no Facebook app"))
                }
            }
        }
    }

    fun show(content: ShareLinkContent) {
        shown += content
        manager?.postResult(REQUEST_CODE, resultCode ?: Activity.RESULT_FIRST_USER)
    }
}
