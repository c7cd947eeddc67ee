/*
 * Starts a Facebook login that asks only for public_profile read permission and turns its outcome
 * into the host's onFb callbacks.
 */
package app.facebook

import app.ads.AdManager2
import app.analytics.CounterStore
import app.analytics.DebugLog
import app.analytics.JsonParser
import app.analytics.ShareHelper
import app.strings.StringDecoder

import android.app.Activity

import com.example.ad_lib.sdk.bean.FaceBookInfo
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

// Facebook login for WCommercialSDK.loginFB. The answer comes back as an activity result through
// ShareHelper's callbackManager (AdManager2.onActivityResult forwards there); the profile is kept
// as JSON in preferences, where WCommercialSDK.getFaceBookInfo reads it.
object FacebookLogin {

    fun login(activity: Activity) {
        try {
            // The Facebook SDK is initialised with the activity on first use.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(activity)
            }
            // Reusing or storing the manager in ShareHelper is what lets the activity result reach
            // the callback registered below.
            val callbackManager = ShareHelper.callbackManager
                ?: CallbackManager.Factory.create().also { ShareHelper.callbackManager = it }
            val loginManager = LoginManager.getInstance()
            loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    val profile = Profile.getCurrentProfile()
                    // Without a current profile the id falls back to the access token's user id,
                    // and name and picture to empty strings; the picture is 300 by 300.
                    val info = FaceBookInfo(
                        profile?.id ?: result.accessToken.userId,
                        profile?.name ?: "",
                        profile?.getProfilePictureUri(300, 300)?.toString() ?: ""
                    )
                    // Stored before the host is told, so a getFaceBookInfo call from onFbSuccess
                    // already sees it.
                    CounterStore.getInstance().putString(StringDecoder.decode("", ""), JsonParser.toJson(info))
                    DebugLog.logMessage("Facebook login success: " + info.id)
                    AdManager2.callBack?.onFbSuccess(info)
                }

                override fun onCancel() {
                    DebugLog.logMessage("Facebook login cancelled")
                    AdManager2.callBack?.onFbCancel()
                }

                override fun onError(error: FacebookException) {
                    DebugLog.logMessage("Facebook login error: " + error.message)
                    AdManager2.callBack?.onFbError(error.message)
                }
            })
            loginManager.logInWithReadPermissions(activity, listOf("public_profile"))
        } catch (e: Exception) {
            e.printStackTrace()
            AdManager2.callBack?.onFbError(e.message)
        }
    }
}
