/*
 * Checks AfEventMapper under Robolectric by reading back the last event name and payload from the
 * w2a_attribution preferences and from the AppsFlyer log tag. It covers three rules: fields are
 * copied without nulls, revenue or amount becomes af_revenue with af_currency, and blank names are
 * refused before anything is logged.
 */
package com.dorrivex.app

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AfEventMapperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("w2a_attribution", Context.MODE_PRIVATE)

    /**
     * Fails the test with a JSONException if no payload was stored.
     */
    private fun lastValues() = JSONObject(prefs.getString("last_event_payload", "")!!)

    @Test
    fun h5EventLogsItsJsonFields() {
        val result = AfEventMapper.trackFromH5(app, " register ", """{"method":"email","none":null}""")
        assertTrue(result.message, result.success)
        assertEquals("register", prefs.getString("last_event", ""))
        assertEquals("email", lastValues().getString("method"))
        assertFalse(lastValues().has("none"))
        // The leading and trailing spaces of " register " are trimmed before both the AppsFlyer
        // log and the stored event name.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").last().msg.startsWith("logEvent register {"))
    }

    @Test
    fun duoliEventTakesCbParamsAsValuesAndRevenuesAsAfRevenue() {
        val result = AfEventMapper.trackDuoliEvent(
            app, "tok1", JSONObject("""{"order":"o1"}"""), JSONObject("""{"revenue":"9.99","currency":"USD"}"""),
        )
        assertTrue(result.success)
        val values = lastValues()
        assertEquals("o1", values.getString("order"))
        assertEquals(9.99, values.getDouble("af_revenue"), 0.0)
        assertEquals("USD", values.getString("af_currency"))
        // Only af_revenue is added. The revenue field itself is not copied, because cbParams, not
        // revenues, supplies the event values.
        assertFalse(values.has("revenue"))
    }

    @Test
    fun tianchengEventTakesAmountAsRevenue() {
        assertTrue(AfEventMapper.trackTianchengEvent(app, "purchase", """{"amount":5,"currency":"BRL"}""").success)
        assertEquals(5.0, lastValues().getDouble("af_revenue"), 0.0)
        assertEquals("BRL", lastValues().getString("af_currency"))
        // With a single JSON payload, the amount appears both as af_revenue 5.0 and as the
        // original integer field.
        assertEquals(5, lastValues().getInt("amount"))
    }

    @Test
    fun blankNameIsRefusedAndNothingLogged() {
        val results = listOf(
            AfEventMapper.trackFromH5(app, " ", "{}"),
            AfEventMapper.trackDuoliEvent(app, "", null, null),
            AfEventMapper.trackTianchengEvent(app, "", "{}"),
        )
        results.forEach { assertFalse(it.success); assertTrue(it.message.isNotBlank()) }
        // Robolectric resets the preferences and the log for each test, so any entry here could
        // only come from the three calls above.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").isEmpty())
        assertEquals("", prefs.getString("last_event", ""))
    }
}
