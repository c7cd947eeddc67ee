// Stand-in for the Facebook SDK core (com.facebook:facebook-core): Facebook can't be reached here.
// As in a real app, dialog and login answers come back as activity results through a CallbackManager;
// the stand-in's share dialog and login manager post those results themselves on the main looper
// (see ShareDialog.resultCode, LoginManager.result).
package com.facebook

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

object FacebookSdk {
    @Volatile private var initialized = false
    fun isInitialized() = initialized
    fun sdkInitialize(context: Context) { initialized = true }
}

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    object Factory { @JvmStatic fun create(): CallbackManager = CallbackManagerImpl() }
}

/** Routes an activity result to the handler registered for its request code. */
class CallbackManagerImpl : CallbackManager {
    private val handlers = HashMap<Int, (Int, Intent?) -> Unit>()
    fun registerCallback(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Unit) { handlers[requestCode] = handler }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = handlers[requestCode] ?: return false
        handler(resultCode, data)
        return true
    }
    /** Stand-in for the Facebook activity finishing: delivers its result on the main looper. */
    fun postResult(requestCode: Int, resultCode: Int) {
        Handler(Looper.getMainLooper()).post { onActivityResult(requestCode, resultCode, null) }
    }
}

class AccessToken(val token: String, val userId: String)

class Profile(val id: String?, val name: String?) {
    fun getProfilePictureUri(width: Int, height: Int): Uri =
        Uri.parse("https://graph.facebook.com/").buildUpon().appendPath(id ?: "").appendPath("picture")
            .appendQueryParameter("width", width.toString()).appendQueryParameter("height", height.toString()).build()

    companion object {
        @Volatile private var current: Profile? = null
        @JvmStatic fun getCurrentProfile(): Profile? = current
        @JvmStatic fun setCurrentProfile(profile: Profile?) { current = profile }
    }
}
