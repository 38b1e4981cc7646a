package com.syvenix.siren

import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** MainActivity started as Robolectric starts it, its bridge as the page reaches it, and the PCM its engine writes. */
class Launched {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    /**
     * The WebView is the first child of the content view.
     */
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(web).getJavascriptInterface("NativeSiren") as MainActivity.Bridge
    private val pcm = ByteArrayOutputStream()
    /**
     * This listener receives every AudioTrack write in the process, on the engine's thread. The
     * test thread reads the same stream, so both sides lock on it.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        synchronized(pcm) { pcm.write(data) }
    }

    init { ShadowAudioTrack.addAudioDataListener(listener) }

    /** The samples written during [ms] milliseconds, once the block being rendered is past. */
    fun capture(ms: Long): ShortArray {
        // One block lasts about 23 ms. Waiting 60 ms lets the block from before the latest bridge
        // call drain out.
        Thread.sleep(60)
        synchronized(pcm) { pcm.reset() }
        Thread.sleep(ms)
        val bytes = synchronized(pcm) { pcm.toByteArray() }
        val samples = ShortArray(bytes.size / 2)
        // The byte order matches the way the engine packs its samples.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
        return samples
    }

    /** level() averaged over [ms] milliseconds. */
    fun averageLevel(ms: Long = 300): Double {
        Thread.sleep(60)
        // With the default of 300 ms, this averages 15 readings taken 20 ms apart.
        return (1..ms / 20).map { Thread.sleep(20); bridge.level() }.average()
    }

    fun close() {
        // The listener is registered statically, so it would otherwise keep collecting into the
        // next test.
        ShadowAudioTrack.removeAudioDataListener(listener)
        // A test that already destroyed the activity must not destroy it again.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    companion object {
        /**
         * This must equal the engine's sample rate, or the pitch and time checks scale wrongly.
         */
        const val RATE = 44100
    }
}
