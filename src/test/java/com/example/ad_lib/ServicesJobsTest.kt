/*
 * Covers the service jobs behind the facade: system, Facebook and app shares, in-app review, push
 * messages and FCM tokens, Facebook login, vibration and network monitoring. The Facebook, review,
 * messaging and advertising-id classes here expose static switches, and setUp resets them before
 * init and callback registration. A proxy logs each callback as name(args) into calls, which
 * taken() returns and clears. Some jobs throw NullPointerException, and the tests covering them
 * assert the throw.
 */
package com.example.ad_lib

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.ads.AdManager2
import app.analytics.ShareHelper
import com.example.ad_lib.firebase.MyFirebaseMessagingService
import com.example.ad_lib.firebase.MyWorker
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.FaceBookInfo
import com.example.ad_lib.sdk.enums.ShareMethod
import com.facebook.AccessToken
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import network.NetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ServicesJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()
    private lateinit var act: Activity
    private val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WCommercialSDKCallBack::class.java)) { _, m, a ->
        calls += "${m.name}(${a?.joinToString() ?: ""})"; null
    } as WCommercialSDKCallBack

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Returns a snapshot and clears it, so each assertion sees only the callbacks since the
     * previous call.
     */
    private fun taken(): List<String> = calls.toList().also { calls.clear() }

    @Before
    fun setUp() {
        AdvertisingIdClient.failure = Exception("no ad id") // no async write of the ad id under the shared key ""
        ShareDialog.resultCode = null; ShareDialog.shown.clear()
        ReviewManager.requestFailure = null; ReviewManager.launchCount = 0
        FirebaseMessaging.tokenFailure = null
        LoginManager.result = null; Profile.setCurrentProfile(null)
        WCommercialSDK.init(app)
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        WCommercialSDK.registerSDKCallBack(act, host)
        idle(); calls.clear()
    }

    /**
     * The system share is started for result with request code 999999, with text and link joined
     * by a newline. Only a result for that code is reported, and even RESULT_CANCELED arrives as
     * true with a null id.
     */
    @Test
    fun systemShareIsStartedAndReportedOnItsActivityResult() {
        WCommercialSDK.shareMessage("hi", "https://x.test", ShareMethod.Type_System)
        val started = shadowOf(act).nextStartedActivityForResult
        assertEquals(999999, started.requestCode)
        assertEquals("", started.intent.action)
        assertEquals("hi\nhttps://x.test", started.intent.getStringExtra(""))
        WCommercialSDK.onActivityResult(1, RESULT_OK, null)
        assertEquals(listOf<String>(), taken())
        WCommercialSDK.onActivityResult(999999, RESULT_CANCELED, null)
        assertEquals(listOf("onShareCallBack(true, null)"), taken())
    }

    /**
     * The five ShareMethod values map to indices 0 to 4 in declaration order.
     */
    @Test
    fun shareMethodCodes() {
        assertEquals(listOf(0, 1, 2, 3, 4), ShareMethod.values().map { ShareHelper.shareMethod = it; ShareHelper.getShareMethodIndex() })
    }

    /**
     * With no result set, the Facebook dialog shows the quote and then falls back to the system
     * share. With RESULT_OK or RESULT_CANCELED, the outcome is reported as true or false and no
     * fallback starts. WhatsApp, absent here, goes through a chooser wrapping an intent with the
     * system share's action.
     */
    @Test
    fun facebookShareAnswersOrFallsBackToSystemShare() {
        WCommercialSDK.shareMessage("hi", "https://x.test", ShareMethod.Type_FaceBook); idle()
        assertEquals("hi", ShareDialog.shown.single().quote)
        val fallback = shadowOf(act).nextStartedActivityForResult
        assertEquals(999999 to "", fallback.requestCode to fallback.intent.action)
        ShareDialog.resultCode = RESULT_OK
        WCommercialSDK.shareMessage("hi", "https://x.test", ShareMethod.Type_FaceBook); idle()
        ShareDialog.resultCode = RESULT_CANCELED
        WCommercialSDK.shareMessage("hi", "https://x.test", ShareMethod.Type_FaceBook); idle()
        assertEquals(listOf("onShareCallBack(true, null)", "onShareCallBack(false, null)"), taken())
        assertNull(shadowOf(act).nextStartedActivityForResult)
        // an app share whose package is not installed goes through the chooser
        WCommercialSDK.shareMessage("hi", "https://x.test", ShareMethod.Type_WhatsApp)
        val chooser = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    /**
     * A successful review flow launches once and starts nothing else. A failed request opens the
     * store page for this package without any callback. Only when starting that page throws does
     * onReviewTriggerFail fire, and the launch count stays at 1.
     */
    @Test
    fun reviewLaunchesFlowOrFallsBackToStorePage() {
        WCommercialSDK.requestReview(act); idle()
        assertEquals(1, ReviewManager.launchCount)
        assertNull(shadowOf(act).nextStartedActivity)
        ReviewManager.requestFailure = Exception("no review")
        WCommercialSDK.requestReview(act); idle()
        val store = shadowOf(act).nextStartedActivity
        assertEquals(listOf("", app.packageName, ""), listOf(store.action, store.dataString, store.`package`))
        assertEquals(listOf<String>(), taken())
        shadowOf(app).checkActivities(true) // nothing handles the store intent: starting it throws
        WCommercialSDK.requestReview(act); idle()
        assertEquals(listOf("onReviewTriggerFail()"), taken())
        assertEquals(1, ReviewManager.launchCount)
    }

    /**
     * androidx startup runs first because WorkManager is initialised through it. A notification
     * message throws and posts nothing. A data-only message enqueues MyWorker, which may already
     * have run or finished by the time it is checked.
     */
    @Test
    fun pushNotificationThrowsOnHiddenServiceNameAndDataMessageEnqueuesWorker() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.ad_lib.androidx-startup")
        WCommercialSDK.initFirebaseMessage(act, Intent(act, Activity::class.java))
        val svc = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        assertThrows(NullPointerException::class.java) {
            svc.onMessageReceived(RemoteMessage("f", notification = RemoteMessage.Notification("T", "B")))
        }
        assertEquals(0, shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).size())
        svc.onMessageReceived(RemoteMessage("f", data = mapOf("k" to "v"))); idle()
        val work = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get().single()
        assertTrue(work.state.toString(), work.state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.SUCCEEDED))
    }

    /**
     * A token success reports the token with no error, and a failure reports a null token with the
     * exception's message. onNewToken reports "t2" but not the empty token.
     */
    @Test
    fun fcmTokenIsReported() {
        val token = FirebaseMessaging.getInstance().token.result
        WCommercialSDK.requestFCMToken(); idle()
        FirebaseMessaging.tokenFailure = Exception("boom")
        WCommercialSDK.requestFCMToken(); idle()
        val svc = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        svc.onNewToken("t2"); svc.onNewToken("")
        assertEquals(listOf("onFCMTokenCallBack(true, $token, null)", "onFCMTokenCallBack(false, null, boom)", "onFCMTokenCallBack(true, t2, null)"), taken())
    }

    /**
     * With no result set, login reports a cancel. With a result and a current profile, it reports
     * success with the id, the name and a 300 × 300 Graph picture URL, and keeps that info for
     * getFaceBookInfo.
     */
    @Test
    fun facebookLoginCancelsByDefaultAndStoresProfileOnSuccess() {
        WCommercialSDK.loginFB(); idle()
        assertEquals(listOf("onFbCancel()"), taken())
        LoginManager.result = LoginResult(AccessToken("tok", "42"))
        Profile.setCurrentProfile(Profile("42", "Ann"))
        WCommercialSDK.loginFB(); idle()
        val info = FaceBookInfo("42", "Ann", "https://graph.facebook.com/42/picture?width=300&height=300")
        assertEquals(listOf("onFbSuccess($info)"), taken())
        assertEquals(info, WCommercialSDK.getFaceBookInfo())
    }

    /**
     * Before init, all three vibrate calls return without effect. After init, the single vibration
     * and the cancel throw, while the pattern call returns normally.
     */
    @Test
    fun vibrateSkipsBeforeInitAndHiddenServiceNameThrowsAfter() {
        AdManager2.isInitialized = false
        WCommercialSDK.vibrate(5); WCommercialSDK.vibrate(longArrayOf(0, 5), -1); WCommercialSDK.vibrateCancel()
        WCommercialSDK.init(app)
        assertThrows(NullPointerException::class.java) { WCommercialSDK.vibrate(5) }
        WCommercialSDK.vibrate(longArrayOf(0, 5), -1) // AdManager2 catches
        assertThrows(NullPointerException::class.java) { WCommercialSDK.vibrateCancel() }
    }

    /**
     * Starting throws. Stopping with no registered callback returns quietly, and onDestroy
     * afterwards doesn't throw.
     */
    @Test
    fun networkMonitorThrowsOnHiddenServiceNameAndStopWithoutCallbackDoesNothing() {
        assertThrows(NullPointerException::class.java) { NetworkMonitor.startMonitoring() }
        NetworkMonitor.stopMonitoring()
        WCommercialSDK.onDestroy()
    }
}
