/*
 * Checks config parsing, the choice between online and asset config, the fetch throttle, the level
 * and event statistics and the ad-revenue counter. Each test works on static singletons, with
 * AdManager2.application set but no init. Events are read from the analytics test instances and
 * counters from CounterStore.
 */
package ads.config

import app.ads.AdManager2
import app.analytics.AnalyticsHelper
import app.analytics.CounterStore
import com.example.ad_lib.sdk.StatisticsUtils
import com.example.ad_lib.sdk.WCommercialSDK
import com.google.android.gms.ads.AdValue
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ads.appopen.AdManager as GmaManager

@RunWith(RobolectricTestRunner::class)
class ConfigAndAnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { AdManager2.application = app } // no init: its ad-id fetch writes the shared key "" later

    /**
     * trackLevelWin(3) is logged with 100003 under its property, and an event whose JSON fails to
     * parse is dropped. After init with a null config there is no SDK, so later events add
     * nothing.
     */
    @Test fun statisticsTracksAndIsOffWithoutThinkingConfig() {
        val events = AnalyticsHelper.getSdk()!!.events
        events.clear()
        StatisticsUtils.trackLevelWin(3)
        StatisticsUtils.trackEvent("e1", "{\"k\":1}")
        StatisticsUtils.trackEvent("e2", "{bad")
        assertEquals(listOf("", "e1"), events.map { it.name })
        assertEquals(100003, events[0].properties.getInt(""))
        assertEquals(1, events[1].properties.getInt("k"))
        AnalyticsHelper.init(app, null)
        assertNull(AnalyticsHelper.getSdk())
        StatisticsUtils.trackEvent("e3", "{}")
        StatisticsUtils.trackLevelEnter(1)
        assertEquals(2, events.size)
    }

    /**
     * With no stored config, getOnlineConfig returns the asset config; a stored JSON string is
     * returned unchanged. The store is cleared again at the end because it outlives the test.
     */
    @Test fun onlineConfigElseAssetConfig() {
        AdConfigFetcher.setConfigJson(null)
        assertEquals(AdConfigFetcher.readAssetConfig(), WCommercialSDK.getOnlineConfig())
        assertEquals("", WCommercialSDK.getOnlineConfig()) // the asset's name is hidden
        AdConfigFetcher.setConfigJson("{\"a\":1}")
        assertEquals("{\"a\":1}", WCommercialSDK.getOnlineConfig())
        AdConfigFetcher.setConfigJson(null)
    }

    /**
     * Bad JSON and wrong element types leave earlier results in place. [1,2] survives both later
     * calls, and [3] survives a bare array. The splash entry with a non-numeric floor price
     * doesn't replace the 0.5 entry.
     */
    @Test fun parsersKeepWhatTheyReadAndIgnoreBadInput() {
        AdConfigFetcher.applyInterstitialIds("{\"\":[1,2]}")
        AdConfigFetcher.applyInterstitialIds("{bad")
        AdConfigFetcher.applyInterstitialIds("{\"\":[\"x\"]}")
        assertEquals(listOf(1, 2), AdConfigFetcher.getInterstitialIds())
        AdConfigFetcher.loadRewardVideoIds("{\"\":[3]}")
        AdConfigFetcher.loadRewardVideoIds("[]")
        assertEquals(listOf(3), AdConfigFetcher.getRewardVideoIds())
        AdConfigFetcher.parseSplashIds("{\"\":[[\"0.5\",\"id1\"]]}")
        AdConfigFetcher.parseSplashIds("{\"\":[[\"zz\",\"id2\"]]}")
        val s = AdConfigFetcher.splashIds!!.single()
        assertEquals(0.5f, s.floorPrice)
        assertEquals("id1", s.splashId)
    }

    /**
     * A fetch 31 minutes after the last one goes ahead and throws on its URL. One right after a
     * fetch is skipped without throwing. Resetting the time to 0 lets the next fetch through, so a
     * skip leaves nothing behind that blocks it.
     */
    @Test fun fetchConfigThrowsOnHiddenUrlAndSkipsWithin30Minutes() {
        AdConfigFetcher.endFetch()
        AdConfigFetcher.setLastFetchTime(System.currentTimeMillis() - 31 * 60_000L)
        assertThrows(IllegalArgumentException::class.java) { AdConfigFetcher.fetchConfig() }
        AdConfigFetcher.endFetch()
        AdConfigFetcher.setLastFetchTime(System.currentTimeMillis())
        AdConfigFetcher.fetchConfig()
        AdConfigFetcher.setLastFetchTime(0) // a skipped fetch doesn't block the next one
        assertThrows(IllegalArgumentException::class.java) { AdConfigFetcher.fetchConfig() }
    }

    /**
     * 4000 micros adds 0.004 to the stored total and logs one event. Another 7000 micros brings
     * the total to 0.011, which crosses the threshold: two more events are logged and the total
     * resets to 0.
     */
    @Test fun revenueAccumulatesUntilThreshold() {
        val store = CounterStore.getInstance()
        val clear = { store.prefs.edit().remove("").commit() } // the key "" is shared with the ad id
        clear()
        val events = Firebase.analytics.events
        events.clear()
        GmaManager.logAdRevenue(AdValue(4000, "USD", AdValue.PrecisionType.PRECISE))
        assertEquals(1, events.size)
        assertEquals(0.004f, store.getFloat(""), 1e-6f)
        GmaManager.logAdRevenue(AdValue(7000, "USD", AdValue.PrecisionType.PRECISE))
        assertEquals(3, events.size)
        assertEquals(0f, store.getFloat(""))
        clear()
    }
}
