/*
 * Defines a siren preset, holding an id, display names, two frequencies, a period, a lowpass
 * value, a waveform, a level and a pattern, together with a fixed catalog of presets. Omitted
 * arguments default to a saw wave, level 0.5 and the SWEEP pattern. byId looks a preset up in the
 * catalog by its id string.
 */
package com.syvenix.siren

// 模式数据类
data class Siren(
    val id: String,
    val name: String,
    val sub: String,
    val f0: Double,
    val f1: Double,
    val period: Double,
    val lowpass: Double,
    val wave: Wave = Wave.SAW,
    val level: Double = 0.5,
    val pattern: SirenPattern = SirenPattern.SWEEP,
) {
    /**
     * Waveform choices; SAW is the default for presets that do not name one.
     */
    enum class Wave { SAW, SQUARE, SINE, NOISE }
    /**
     * Playback pattern per preset; presets that pass no pattern get SWEEP.
     */
    enum class SirenPattern {
        SWEEP,       // 扫频——默认
        HILO,        // Hi-Lo 高低切换
        SHAKE,       // 抖发
        NOISE_TONE,  // 噪声音色（airhorn / outside）
        STROBE,      // 爆射灯频闪
    }

    companion object {
        /**
         * Ids are distinct. The NOISE entries use f0=f1=0 with period 0, the SHAKE entries use
         * f0=f1 with period 0, and wail, wailslow and wailfast differ mainly in period (3.6, 5.2
         * and 1.8).
         */
        val ALL = listOf(
            // f0=f1=0：纯噪声模式；level 0.62 高于默认 0.5
            Siren("airhorn", "气笛号角", "Air Horn", 0.0, 0.0, 0.0, 1400.0, Wave.NOISE, 0.62, SirenPattern.NOISE_TONE),
            // 车外广播：纯噪声，lowpass 2600Hz
            Siren("outside", "车外广播", "PA Speaker", 0.0, 0.0, 0.0, 2600.0, Wave.NOISE, 0.42, SirenPattern.NOISE_TONE),
            Siren("link", "自动联动", "Auto Link", 437.0, 1214.0, 2.6, 2100.0, Wave.SAW, 0.5),
            // 式1/式2/式3
            Siren("mode1", "式1", "Mode 1", 520.0, 1080.0, 1.8, 2150.0, Wave.SAW, 0.46),
            Siren("mode2", "式2", "Mode 2", 480.0, 1180.0, 2.2, 2150.0, Wave.SAW, 0.46),
            // 高音电笛 LP 2200；低音电笛 LP 1400
            Siren("hitone", "高音电笛", "High Tone", 700.0, 1150.0, 3.4, 2200.0, Wave.SAW, 0.44),
            Siren("lotone", "低音电笛", "Low Tone", 380.0, 560.0, 3.8, 1400.0, Wave.SAW, 0.52),
            Siren("mode3", "式3", "Mode 3", 600.0, 1260.0, 1.4, 2200.0, Wave.SAW, 0.46),
            Siren("wail", "巡航Wail", "Cruise Wail", 437.0, 1214.0, 3.6, 2100.0, Wave.SAW, 0.52),
            Siren("wailslow", "慢速Wail", "Slow Wail", 437.0, 1214.0, 5.2, 2100.0, Wave.SAW, 0.52),
            Siren("wailfast", "快速Wail", "Fast Wail", 460.0, 1240.0, 1.8, 2200.0, Wave.SAW, 0.50),
            Siren("yelp", "急促Yelp", "Yelp", 620.0, 1150.0, 0.55, 2300.0, Wave.SAW, 0.48),
            Siren("pursuit", "追击变频", "Pursuit", 400.0, 1400.0, 2.2, 2300.0, Wave.SAW, 0.52),
            Siren("pierce", "极速穿透", "Pierce", 700.0, 1500.0, 0.9, 2500.0, Wave.SAW, 0.46),
            // 救护 Hi-Lo：560/900Hz 高低交替
            Siren("hilohi", "救护Hi-Lo", "Ambulance Hi-Lo", 560.0, 900.0, 0.9, 2000.0, Wave.SQUARE, 0.46, SirenPattern.HILO),
            // 自动抖发：固定频率 820Hz
            Siren("autoshake", "自动抖发", "Auto Shake", 820.0, 820.0, 0.0, 2300.0, Wave.SQUARE, 0.50, SirenPattern.SHAKE),
            // 抖发B：固定频率 1180Hz，锯齿波
            Siren("shakeb", "抖发B", "Shake B", 1180.0, 1180.0, 0.0, 2400.0, Wave.SAW, 0.44, SirenPattern.SHAKE),
            Siren("stopcar", "拦停车", "Block Car", 420.0, 660.0, 1.5, 1900.0, Wave.SQUARE, 0.44, SirenPattern.HILO),
            // 爆射灯：f0=f1=0，纯噪声频闪
            Siren("flashlight", "爆射灯", "Strobe Light", 0.0, 0.0, 0.0, 4200.0, Wave.NOISE, 0.36, SirenPattern.STROBE),
        )
        /**
         * Linear search returning the first match or null; for example, byId("wail") finds the
         * Cruise Wail entry and byId("unknown") gives null.
         */
        fun byId(id: String) = ALL.firstOrNull { it.id == id }
    }
}
