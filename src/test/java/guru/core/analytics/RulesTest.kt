/*
 * Checks the rules and helpers that work without an upload engine: event name and user property
 * key formats, the URL scheme check in initialize, preference reads through the cache and from
 * disk, and DNS lookups that record addresses and fall back to them. The only initialize call here
 * is expected to throw.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.local.PreferenceCache
import guru.core.analytics.data.local.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs; none of these starts the upload engine. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val analytics = GuruAnalytics.INSTANCE

    @Test
    fun eventNames_mustBe1To128LettersDigitsOrUnderscoresStartingWithALetterAndNotReserved() {
        // Each name breaks one rule: empty, blank, 129 characters, a leading digit or underscore,
        // a hyphen, a space, a non-ASCII letter, and "test", which is all letters yet still
        // refused.
        listOf("", " ", "a".repeat(129), "1st", "_a", "a-b", "a b", "é", "test").forEach { name ->
            assertThrows(name, IllegalArgumentException::class.java) { analytics.logEvent(name) }
        }
        // 128 characters passes, so the cap includes its bound.
        analytics.logEvent("a".repeat(128))
        analytics.logEvent("Level_2")
    }

    @Test
    fun userPropertyKeys_mustBe1To24LettersDigitsOrUnderscoresStartingWithALetter() {
        // Keys cap at 24, so 25 characters fails, and so do a leading digit and a dot.
        listOf("", "a".repeat(25), "9a", "a.b").forEach { key ->
            assertThrows(key, IllegalArgumentException::class.java) { analytics.setUserProperty(key, "v") }
        }
        analytics.setUserProperty("a".repeat(24), "v")
    }

    @Test
    fun initialize_rejectsAnUploadUrlThatIsNotHttp() {
        assertThrows(IllegalArgumentException::class.java) { analytics.initialize(context, uploadEventBaseUrl = "ftp://127.0.0.1/") }
    }

    @Test
    fun preferences_readBackFromCacheAndDiskWithDefaultsOnAMiss() {
        val preferences = PreferencesManager.getInstance(context)
        // A fresh test JVM has no stored preferences, so these are the defaults on a miss.
        assertEquals(true, preferences.isFirstOpen)
        assertEquals("", preferences.uploadEventBaseUrl)
        preferences.eventCountAll = 7
        assertEquals(7, preferences.eventCountAll)
        // The read above may be served before the disk write lands, so this polls the raw
        // SharedPreferences.
        waitUntil("the write") { preferences.getSharedPreferencesDirectly().getInt("event_count_all", 0) == 7 }
        // Emptying the cache makes the next read come from disk.
        PreferenceCache.evictAll()
        assertEquals(7, preferences.eventCountAll)
    }

    @Test
    fun customDns_cachesTheAddressesOfASystemLookup() {
        val addresses = CustomDns(context).lookup("localhost").map { it.hostAddress }
        assertTrue(addresses.toString(), "127.0.0.1" in addresses)
        // The lookup is stored as JSON that maps a host to its address list.
        assertTrue(PreferencesManager.getInstance(context).hostAddressJson!!.contains("\"localhost\":[\"127.0.0.1\""))
    }

    @Test
    fun customDns_fallsBackToTheCachedAddressesWhenTheOtherLookupsFail() {
        // The .invalid domain never resolves, so any answer must come from this seeded entry.
        PreferencesManager.getInstance(context).hostAddressJson = "{\"collector.invalid\":[\"127.0.0.1\",\"::1\"]}"
        // Order is kept, and InetAddress prints ::1 in full form.
        assertEquals(listOf("127.0.0.1", "0:0:0:0:0:0:0:1"), CustomDns(context).lookup("collector.invalid").map { it.hostAddress })
    }
}
