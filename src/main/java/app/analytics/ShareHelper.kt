/*
 * Shares a quote and a URL through either the Facebook ShareDialog or a send intent aimed at a
 * chosen app, and reports each attempt and outcome to AnalyticsHelper. share stores the method in
 * shared state and tracks it. It then either hands off to shareViaFacebook or builds the intent;
 * Facebook errors retry as Type_System. The host activity must forward its results to
 * onActivityResult, which feeds the Facebook callback manager and treats request code 999999 as a
 * finished intent share. shareMethod and callbackManager are single fields, so a newer share
 * replaces the state of an older one.
 */
package app.analytics

import app.strings.StringDecoder
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import app.ads.AdManager2
import com.example.ad_lib.sdk.enums.ShareMethod
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

object ShareHelper {

    /**
     * Holds the method of the most recent share call; the callbacks and onActivityResult read it
     * after share has returned.
     */
    @JvmField
    var shareMethod: ShareMethod = ShareMethod.Type_System

    @JvmField
    var callbackManager: CallbackManager? = null

    // 分享方式上报code
    @JvmStatic
    fun getShareMethodCode(): Int = getShareMethodIndex()

    @JvmStatic
    fun getShareMethodIndex(): Int {
        // Maps the method to its reporting index, for example Type_Twitter gives 3; the when has
        // no else branch, so a new ShareMethod value must be added here.
        return when (shareMethod) {
            ShareMethod.Type_Messenger -> 0
            ShareMethod.Type_WhatsApp -> 1
            ShareMethod.Type_FaceBook -> 2
            ShareMethod.Type_Twitter -> 3
            ShareMethod.Type_System -> 4
        }
    }

    @JvmStatic
    fun share(activity: Activity, quote: String, url: String, shareMethod: ShareMethod) {
        // Set before anything else so that later callbacks report this method; a Type_System
        // fallback overwrites it.
        this.shareMethod = shareMethod
        AnalyticsHelper.trackCode(getShareMethodIndex())

        if (shareMethod == ShareMethod.Type_FaceBook) {
            shareViaFacebook(activity, quote, url)
            return
        }

        val intent = Intent()
        intent.action = StringDecoder.decode("", "")
        // The quote and URL are joined by a newline, for example quote "Hi" and url "x" give
        // "Hi\nx".
        val shareText = "$quote\n$url"
        intent.putExtra(StringDecoder.decode("", ""), shareText)
        intent.type = StringDecoder.decode("", "")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val targetPackage: String? = when (shareMethod) {
            ShareMethod.Type_Messenger -> StringDecoder.decode("", "")
            ShareMethod.Type_WhatsApp -> StringDecoder.decode("", "")
            ShareMethod.Type_Twitter -> StringDecoder.decode("", "")
            ShareMethod.Type_FaceBook -> StringDecoder.decode("", "")
            ShareMethod.Type_System -> null
        }

        // Without a target package the intent is started directly; a missing app falls back to the chooser
        val packageManager = activity.packageManager
        // Short-circuits, so Type_System needs no lookup; for the other methods a
        // NameNotFoundException from getPackageInfo marks the app as not installed.
        val packageValid = targetPackage == null || try {
            packageManager.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        if (packageValid) {
            try {
                // For Type_System, setPackage(null) leaves the intent without a target; if the
                // start throws, for example because no activity matches, the chooser is used
                // instead.
                intent.setPackage(targetPackage)
                // 999999 is the request code that onActivityResult looks for.
                activity.startActivityForResult(intent, 999999)
            } catch (e: Exception) {
                activity.startActivityForResult(
                    Intent.createChooser(
                        intent,
                        StringDecoder.decode("", "")
                    ), 999999
                )
            }
        } else {
            activity.startActivityForResult(
                Intent.createChooser(intent, StringDecoder.decode("", "")),
                999999
            )
        }
    }

    @JvmStatic
    fun shareViaFacebook(activity: Activity, quote: String, url: String) {
        // Any exception during SDK setup or while showing the dialog falls back to a system share.
        try {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(activity)
            }
            // A new manager is created for each Facebook share; onActivityResult forwards the
            // result to it and then clears it.
            callbackManager = CallbackManager.Factory.create()
            val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setQuote(quote)
                .build()
            val dialog = ShareDialog(activity)
            dialog.registerCallback(
                callbackManager!!,
                object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result) {
                        DebugLog.logMessage(
                            StringDecoder.decode("", "")
                        )
                        AdManager2.callBack?.onShareCallBack(true, null)
                        AnalyticsHelper.trackCount(getShareMethodCode())
                    }

                    override fun onCancel() {
                        DebugLog.logWithTag(
                            DebugLog.TAG,
                            StringDecoder.decode("", "")
                        )
                        AdManager2.callBack?.onShareCallBack(false, null)
                        AnalyticsHelper.trackCodeMessage(
                            getShareMethodIndex(),
                            StringDecoder.decode("", "")
                        )
                    }

                    override fun onError(error: FacebookException) {
                        DebugLog.logMessage(
                            StringDecoder.decode("", "") + error.message
                        )
                        // Retries as a system share, which tracks the new method a second time and
                        // changes shareMethod.
                        share(activity, quote, url, ShareMethod.Type_System)
                    }
                })
            dialog.show(content)
        } catch (e: Exception) {
            e.printStackTrace()
            share(activity, quote, url, ShareMethod.Type_System)
        }
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded before clearing so that the Facebook dialog result reaches its callback; when
        // no Facebook share is pending, the manager is null and nothing is forwarded.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        callbackManager = null

        // resultCode is only logged, so any result with this code, including a cancel, is reported
        // as success and counted.
        if (requestCode == 999999) {
            DebugLog.logMessage(
                StringDecoder.decode(
                    "",
                    ""
                ) + resultCode
            )
            AdManager2.callBack?.onShareCallBack(true, null)
            AnalyticsHelper.trackCount(getShareMethodIndex())
        }
    }
}
