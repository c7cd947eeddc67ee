// Stand-in for Facebook Login (com.facebook:facebook-login): there is no Facebook app or server here.
// A login answers through the registered CallbackManager on the main looper: cancelled, unless a test
// has set LoginManager.result (then success with it; the test sets Profile.setCurrentProfile too).
package com.facebook.login

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    companion object {
        const val REQUEST_CODE = 0xfb10
        private val instance = LoginManager()
        @JvmField @Volatile var result: LoginResult? = null
        @JvmStatic fun getInstance() = instance
    }

    private var manager: CallbackManagerImpl? = null
    var permissions: List<String> = emptyList(); private set

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        manager = (callbackManager as CallbackManagerImpl).apply {
            registerCallback(REQUEST_CODE) { code, _ ->
                val answer = result
                if (code == Activity.RESULT_OK && answer != null) callback.onSuccess(answer) else callback.onCancel()
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        this.permissions = permissions.toList()
        manager?.postResult(REQUEST_CODE, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED)
    }
}
