/*
 * Drives the engine through the bridge and judges the PCM that Launched captures. Pitch comes from
 * counting upward zero crossings in each 50 ms window, and loudness from level() averaged over
 * time. A 100-sample moving average stands in for the low band. Noise is recognised by low
 * normalized autocorrelation.
 */
package com.syvenix.siren

import com.syvenix.siren.Launched.Companion.RATE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.sqrt

/** The engine as the page drives it through the bridge, judged by the PCM it writes. */
@RunWith(RobolectricTestRunner::class)
class SirenEngineTest {
    private val app = Launched()
    private val bridge = app.bridge

    @After fun close() = app.close()

    /** Pitch of each 50 ms window, from its upward zero crossings. */
    private fun pitches(pcm: ShortArray): List<Double> = pcm.toList().chunked(RATE / 20).filter { it.size == RATE / 20 }
        .map { w -> w.zipWithNext().count { (a, b) -> a < 0 && b >= 0 } * 20.0 }

    /**
     * Root mean square of the values.
     */
    private fun rms(x: List<Double>) = sqrt(x.sumOf { it * it } / x.size)

    @Test fun playsEachModesPatternAndIgnoresUnknownIds() {
        bridge.playSiren("wail")
        val wail = pitches(app.capture(500))
        assertEquals("wail", bridge.currentMode())
        // A window with 30 upward crossings reads as 600 Hz; wail must stay in range and rise by
        // more than 80 Hz over the 500 ms.
        assertTrue(wail.toString(), wail.all { it in 420.0..1230.0 } && wail.last() - wail.first() > 80)
        bridge.playSiren("no-such-mode")
        assertEquals("wail", bridge.currentMode())

        bridge.playSiren("hilohi")
        val hilo = pitches(app.capture(1000))
        // Over one second, hilohi is expected to show both a low tone near 560 Hz and a high one
        // near 900 Hz.
        assertTrue(hilo.toString(), hilo.any { it in 530.0..590.0 } && hilo.any { it in 860.0..940.0 })

        bridge.playSiren("airhorn")
        val noise = app.capture(300).map { it.toDouble() }
        val energy = noise.sumOf { it * it }
        // Normalized autocorrelation at lags of 20 to 600 samples; a periodic tone would come
        // close to 1 at its period, while noise stays below 0.5.
        val correlation = (20..600 step 10).maxOf { lag -> (lag until noise.size).sumOf { noise[it] * noise[it - lag] } / energy }
        assertTrue(energy > 0 && correlation < 0.5)
    }

    @Test fun stopAndStopAllSilenceAndLevelFollows() {
        bridge.playSiren("yelp")
        assertTrue(app.averageLevel() > 0.05)
        // An empty id is expected to stop the siren, leaving all-zero PCM and a level of 0.
        bridge.playSiren("")
        assertEquals("", bridge.currentMode())
        assertTrue(app.capture(200).all { it == 0.toShort() })
        assertEquals(0.0, bridge.level(), 0.0)

        bridge.playSiren("yelp")
        bridge.setRumbler(true)
        bridge.stopAll()
        assertEquals("", bridge.currentMode())
        assertFalse(bridge.isRumblerOn())
    }

    @Test fun rumblerAddsALowVoice() {
        // A 100-sample moving average keeps the rumbler's 110..300 Hz and drops most of the siren's.
        fun lowPart(pcm: ShortArray) = rms(pcm.toList().windowed(100, 10) { w -> w.sumOf { it.toDouble() } / 100 })
        bridge.playSiren("wail")
        val without = lowPart(app.capture(300))
        bridge.setRumbler(true)
        assertTrue(bridge.isRumblerOn())
        // The rumble must more than triple the low band's RMS.
        assertTrue(lowPart(app.capture(300)) > 3 * without)
    }

    @Test fun lowPowerLowersTheDrive() {
        bridge.playSiren("airhorn")
        val full = app.averageLevel()
        bridge.setLowPower(true)
        assertTrue(bridge.isLowPower())
        // A drive of 0.5 halves the output when nothing clips, so the level should halve, within
        // 10% of full.
        assertEquals(full / 2, app.averageLevel(), full / 10)
    }

    @Test fun eqCutsTheBandThatHoldsTheSiren() {
        bridge.playSiren("hitone")
        val flat = app.averageLevel()
        // -12 dB is a gain of about 0.251 on the mid band.
        bridge.setEq(0.0, -12.0, 0.0)
        val midCut = app.averageLevel()
        bridge.setEq(-12.0, 0.0, 0.0)
        val lowCut = app.averageLevel()
        // hitone sits mostly in the 250–2500 Hz mid band, so cutting mid should drop the level far
        // more than cutting low.
        assertTrue("$flat $midCut $lowCut", midCut < flat / 2 && lowCut > 1.5 * midCut)
    }

    @Test fun listsModesAndVersion() {
        assertEquals(Siren.ALL.joinToString(",") { it.id }, bridge.modes())
        assertEquals("", bridge.currentMode())
        // The bridge is expected to report version "2.0".
        assertEquals("2.0", bridge.version())
    }
}
