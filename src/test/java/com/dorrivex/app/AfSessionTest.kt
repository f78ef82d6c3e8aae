/*
 * Pins down AfSession's UID handling and URL tagging. updateUid trims its input and ignores
 * blanks, and refreshUid takes the SDK's UID. Listeners receive UIDs delivered through the main
 * looper. appendAdid and urlHasAdid work with the adid and appsflyer_id query parameters.
 */
package com.dorrivex.app

import android.os.Looper
import com.appsflyer.AppsFlyerLib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AfSessionTest {

    @Test
    fun uidIsTrimmedKeptAndRefreshedFromTheSdk() {
        AfSession.updateUid("  uid-1 ")
        AfSession.updateUid(" ")
        assertEquals("uid-1", AfSession.afUid)

        val app = RuntimeEnvironment.getApplication()
        val sdkUid = AppsFlyerLib.getInstance().getAppsFlyerUID(app)
        assertEquals(sdkUid, AfSession.refreshUid(app))
        assertEquals(sdkUid, AfSession.afUid)
    }

    @Test
    fun listenersHearTheKnownAndEachNewUidUntilRemoved() {
        val heard = mutableListOf<String>()
        val listener: (String) -> Unit = { heard.add(it) }
        AfSession.updateUid("uid-a")
        // Idling runs the deliveries posted to the main looper. uid-a is set before the listener
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        AfSession.addUidListener(listener)
        AfSession.updateUid("uid-a")
        AfSession.updateUid("uid-b")
        shadowOf(Looper.getMainLooper()).idle()
        AfSession.removeUidListener(listener)
        AfSession.updateUid("uid-c")
        shadowOf(Looper.getMainLooper()).idle()
        // uid-a is heard only once, even though it was set again after registering. uid-c, set
        // after removal, never arrives.
        assertEquals(listOf("uid-a", "uid-b"), heard)
    }

    @Test
    fun appendAdidReplacesOldIdsKeepsTheRestAndSkipsWhatItCannotTag() {
        assertEquals(
            "https://h.example/p?a=1&a=2&adid=u%201&appsflyer_id=u%201",
            AfSession.appendAdid("https://h.example/p?adid=old&a=1&a=2&appsflyer_id=old", " u 1 "),
        )
        // A URL without a hierarchical query, or a blank id, comes back unchanged.
        assertEquals("about:blank", AfSession.appendAdid("about:blank", "u"))
        assertEquals("https://h.example/", AfSession.appendAdid("https://h.example/", " "))
    }

    @Test
    fun urlHasAdidReadsEitherParameter() {
        assertTrue(AfSession.urlHasAdid("https://h.example/?appsflyer_id=u"))
        assertTrue(AfSession.urlHasAdid("https://h.example/?x=1&adid=u"))
        // A parameter that is present but empty does not count as an id.
        assertFalse(AfSession.urlHasAdid("https://h.example/?adid="))
        assertFalse(AfSession.urlHasAdid(""))
    }
}
