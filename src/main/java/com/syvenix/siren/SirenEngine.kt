/*
 * Synthesizes sirens on a daemon render thread that starts when the engine is constructed and
 * loops while running. Each pass reads the volatile settings once, then builds one block:
 * oscillator, pattern gate, one-pole lowpass, optional sub-octave rumble, three-band EQ, drive and
 * clipping. It stores the block's RMS and writes it as little-endian 16-bit PCM to an alarm-stream
 * AudioTrack. Setters only swap fields, so a change is heard from the next block on. release must
 * be the last call, because it joins the thread before freeing the track.
 */
package com.syvenix.siren

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * 警笛合成器：渲染线程把当前 Siren 逐块合成为 16-bit PCM，写入闹钟流的 AudioTrack。
 * Settings are volatile fields, so the UI thread and the bridge thread can change them while it renders.
 */
class SirenEngine {
    /**
     * Null renders silent blocks; the loop compares this by reference with the siren it last
     * played, so a different instance restarts time, phase and filter state.
     */
    @Volatile private var siren: Siren? = null
    @Volatile private var rumbler = false
    @Volatile private var lowPower = false
    /**
     * Linear amplitude gains for low, mid and high; setEq replaces the whole array, so a block
     * never mixes old and new bands.
     */
    @Volatile private var eqGains = doubleArrayOf(1.0, 1.0, 1.0)
    @Volatile private var lastLevel = 0.0
    /**
     * Cleared only by release, under the monitor; the loop tests it once per block.
     */
    @Volatile private var running = true

    /**
     * The buffer is at least BLOCK*4 bytes, i.e. two blocks of 1024 two-byte samples.
     */
    private val track = AudioTrack(
        AudioManager.STREAM_ALARM, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(BLOCK * 4),
        AudioTrack.MODE_STREAM,
    ).apply { play() }

    /**
     * Declared after track, so track is already built and playing when render first runs.
     */
    private val thread = Thread(::render, "SirenEngine").apply { isDaemon = true; start() }

    /** An unknown id changes nothing. */
    fun play(id: String) { Siren.byId(id)?.let { siren = it } }
    fun stop() { siren = null }
    fun setRumbler(on: Boolean) { rumbler = on }
    fun isRumblerOn(): Boolean = rumbler
    fun setLowPower(on: Boolean) { lowPower = on }
    fun isLowPower(): Boolean = lowPower

    /** Band gains in dB; 0 is flat. */
    fun setEq(low: Double, mid: Double, high: Double) {
        // dB to linear amplitude, 10^(dB/20): -12 gives about 0.251, 0 gives 1.0 and +6 about 2.0.
        eqGains = doubleArrayOf(10.0.pow(low / 20), 10.0.pow(mid / 20), 10.0.pow(high / 20))
    }

    /** RMS of the block rendered last, 0..1. */
    fun level(): Double = lastLevel
    fun currentMode(): String? = siren?.id
    fun modes(): List<String> = Siren.ALL.map { it.id }

    /** Ends the render thread, then the track; later calls do nothing. */
    fun release() {
        // The check and the clear happen together, so two concurrent calls cannot both join and
        // release the track.
        synchronized(this) {
            if (!running) return
            running = false
        }
        siren = null
        // Joining first means the track is never written to after it is released.
        thread.join()
        track.release()
        // Reset after the join, since the loop's final block may have stored a non-zero level.
        lastLevel = 0.0
    }

    private fun render() {
        val pcm = ByteArray(BLOCK * 2)
        var playing: Siren? = null
        var t = 0L
        var phase = 0.0
        var rumblePhase = 0.0
        var lowpass = 0.0
        var eqLow = 0.0
        var eqBelowHigh = 0.0
        val start = System.nanoTime()
        var written = 0L
        while (running) {
            val s = siren
            // A new siren starts at t = 0, so a sweep begins at f0 and every filter starts from
            // rest.
            if (s !== playing) {
                playing = s
                t = 0; phase = 0.0; rumblePhase = 0.0; lowpass = 0.0; eqLow = 0.0; eqBelowHigh = 0.0
            }
            var sum = 0.0
            if (s == null) {
                pcm.fill(0)
            } else {
                val a = coefficient(s.lowpass)
                val gains = eqGains
                val drive = if (lowPower) 0.5 else 1.0
                // NOISE waves never get the rumble.
                val rumble = rumbler && s.wave != Siren.Wave.NOISE
                for (i in 0 until BLOCK) {
                    val time = t++ / RATE.toDouble()
                    val f = frequency(s, time)
                    // Phase is the fraction of one cycle, in [0,1); at 441 Hz each sample adds
                    // 0.01.
                    phase = (phase + f / RATE) % 1.0
                    val x = when (s.wave) {
                        Siren.Wave.SAW -> 2 * phase - 1
                        Siren.Wave.SQUARE -> if (phase < 0.5) 1.0 else -1.0
                        Siren.Wave.SINE -> sin(2 * PI * phase)
                        Siren.Wave.NOISE -> Random.nextDouble(-1.0, 1.0)
                    }
                    // The gate multiplies the raw wave, then the filter moves a fraction a of the
                    // way toward it on each sample.
                    lowpass += (x * gate(s.pattern, time) - lowpass) * a
                    var y = lowpass * s.level
                    if (rumble) {
                        // A quarter of the siren frequency, two octaves down: 600 Hz gives 150 Hz.
                        rumblePhase = (rumblePhase + f / 4 / RATE) % 1.0
                        y += RUMBLE * sin(2 * PI * rumblePhase)
                    }
                    // 三段 EQ：low 与 high 由两个一阶低通分出，mid 是其间的部分
                    eqLow += (y - eqLow) * EQ_LOW
                    eqBelowHigh += (y - eqBelowHigh) * EQ_HIGH
                    // With every gain at 1 the three bands add back to y exactly, since eqLow +
                    // (eqBelowHigh - eqLow) + (y - eqBelowHigh) = y.
                    val out = ((gains[0] * eqLow + gains[1] * (eqBelowHigh - eqLow) + gains[2] * (y - eqBelowHigh)) * drive)
                        .coerceIn(-1.0, 1.0)
                    sum += out * out
                    // Scaled so that ±1.0 maps to ±32767.
                    val v = (out * Short.MAX_VALUE).toInt()
                    // Low byte first; toByte keeps the low 8 bits and shr 8 supplies the signed
                    // high byte.
                    pcm[2 * i] = v.toByte()
                    pcm[2 * i + 1] = (v shr 8).toByte()
                }
            }
            // A silent block leaves sum at 0, so level reads 0.
            lastLevel = sqrt(sum / BLOCK)
            track.write(pcm, 0, pcm.size)
            // A blocking write paces a device; elsewhere the clock does, keeping at most LEAD_MS ahead.
            written += BLOCK
            // Milliseconds of audio written minus milliseconds elapsed: after 10 blocks (10240
            // samples, 232 ms) at 50 ms elapsed, ahead is 182 and the thread sleeps 82 ms.
            val ahead = written * 1000 / RATE - (System.nanoTime() - start) / 1_000_000
            if (ahead > LEAD_MS) Thread.sleep(ahead - LEAD_MS)
        }
    }

    companion object {
        private const val RATE = 44100
        private const val BLOCK = 1024
        private const val LEAD_MS = 100L
        private const val RUMBLE = 0.3
        private const val SHAKE_HZ = 12.0
        private const val STROBE_HZ = 8.0
        private val EQ_LOW = coefficient(250.0)
        private val EQ_HIGH = coefficient(2500.0)

        /**
         * One-pole coefficient 1 - e^(-2π·hz/RATE); 250 Hz gives about 0.035.
         */
        private fun coefficient(hz: Double) = 1 - exp(-2 * PI * hz / RATE)

        private fun frequency(s: Siren, time: Double): Double = when (s.pattern) {
            // f0 -> f1 -> f0 一个周期
            Siren.SirenPattern.SWEEP -> s.f0 + (s.f1 - s.f0) * (1 - abs(2 * (time % s.period) / s.period - 1))
            // f0 for the first half of each period, f1 for the second.
            Siren.SirenPattern.HILO -> if (time % s.period < s.period / 2) s.f0 else s.f1
            else -> s.f0
        }

        /** SHAKE chops the tone half on, half off; STROBE lets a quarter of each cycle through. */
        private fun gate(pattern: Siren.SirenPattern, time: Double): Double = when (pattern) {
            // At 12 Hz each cycle lasts about 83 ms, about 41.7 ms on.
            Siren.SirenPattern.SHAKE -> if (time * SHAKE_HZ % 1.0 < 0.5) 1.0 else 0.0
            // At 8 Hz each 125 ms cycle passes sound for 31.25 ms.
            Siren.SirenPattern.STROBE -> if (time * STROBE_HZ % 1.0 < 0.25) 1.0 else 0.0
            else -> 1.0
        }
    }
}
