/*
 * Hosts a full-screen WebView that loads a local HTML page for the whole UI and exposes a
 * JavaScript bridge, NativeSiren, whose methods forward to a SirenEngine. onCreate keeps the
 * screen on and maps the volume keys to the alarm stream. It then applies immersive mode, creates
 * the engine, builds the WebView and finally asks for the microphone permission. Immersive mode is
 * reapplied on resume and whenever focus returns. Playback is stopped on pause, and the engine is
 * released on destroy, on exitApp or on the second of two quick back presses. Each back press is
 * offered to the page's window.onNativeBack first.
 */
package com.syvenix.siren

import android.Manifest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 全屏 WebView MainActivity
 *
 * - 启动时请求 RECORD_AUDIO 权限
 * - 全屏沉浸式：隐藏状态栏与导航栏
 * - 屏幕常亮
 * - 返回键：先交给 JS 的 window.onNativeBack 处理；
 *           只要 JS 返回的不是 'handled'，就走原生「再按一次退出」双击逻辑。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Request code sent with the RECORD_AUDIO permission request in ensureMicPermission.
     */
    private val REQ_MIC = 1001

    /**
     * Created in onCreate before the WebView and bridge exist, so every bridge, lifecycle and
     * back-press call finds it initialized.
     */
    private lateinit var engine: SirenEngine
    private lateinit var web: WebView
    /**
     * Set by the first back press that the page does not handle, and cleared by a delayed post
     * 2000 ms later; a second press while it is true exits.
     */
    private var backPressedOnce = false


    /**
     * Methods marked JavascriptInterface are callable from the page as NativeSiren.name(...);
     * WebView invokes them on a background thread rather than the UI thread.
     */
    inner class Bridge {
        /**
         * An empty string means stop, and any other string is handed to the engine as a mode id.
         */
        @JavascriptInterface fun playSiren(mode: String) { if (mode.isEmpty()) engine.stop() else engine.play(mode) }
        @JavascriptInterface fun setRumbler(on: Boolean) { engine.setRumbler(on) }
        @JavascriptInterface fun isRumblerOn(): Boolean = engine.isRumblerOn()

        @JavascriptInterface fun setLowPower(on: Boolean) { engine.setLowPower(on) }
        @JavascriptInterface fun isLowPower(): Boolean = engine.isLowPower()

        @JavascriptInterface fun setEq(low: Double, mid: Double, high: Double) { engine.setEq(low, mid, high) }

        /**
         * Stops playback and also switches the rumbler off, the same pair of calls onPause makes.
         */
        @JavascriptInterface fun stopAll() { engine.stop(); engine.setRumbler(false) }

        @JavascriptInterface fun level(): Double = engine.level()
        /**
         * A null mode is returned as "", the same value that playSiren treats as stop.
         */
        @JavascriptInterface fun currentMode(): String = engine.currentMode() ?: ""

        /**
         * The bridge returns a single string here, so the page must split it on commas, e.g.
         * "wail,yelp" for two modes.
         */
        @JavascriptInterface fun modes(): String = engine.modes().joinToString(",")

        @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface fun hasMicPermission(): Boolean = hasMic()

        /**
         * The engine is released first, then every activity in the task is finished, then the
         * process is killed; this is posted to the UI thread because bridge calls arrive off it.
         */
        @JavascriptInterface fun exitApp() {
            runOnUiThread {
                // 1. 立即停引擎，避免还在吐声音
                engine.release()
                // 2. 结束整个 Activity task
                finishAffinity()
                // 3. 强杀进程
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 音量键调节闹钟音量流
        volumeControlStream = AudioManager.STREAM_ALARM
        // Uses the same bg_deep color as the WebView and both system bars.
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_deep))

        // 沉浸式
        setupFullscreen()

        engine = SirenEngine()

        web = WebView(this).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.bg_deep))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets the page start audio without a user tap.
                mediaPlaybackRequiresUserGesture = false // 自动播放音效
                useWideViewPort = true
                loadWithOverviewMode = false
                // 不使用缓存
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowFileAccess = true
                // 关闭缩放及其控件
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            // 关 native scroll 条——垂直 + 水平都关
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            // 禁止过度滚动效果
            overScrollMode = WebView.OVER_SCROLL_NEVER

            // 不让 WebView 处理 system-window insets
            setFitsSystemWindows(false)

            // 网页请求麦克风等资源：已获麦克风权限则放行，否则拒绝
            webChromeClient = object : WebChromeClient() {
                // If RECORD_AUDIO is already held, every requested resource is granted; otherwise
                // the whole request is denied, with no prompt shown from here.
                override fun onPermissionRequest(request: PermissionRequest) {
                    runOnUiThread {
                        if (hasMic()) request.grant(request.resources)
                        else request.deny()
                    }
                }
            }
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            webViewClient = WebViewClient()

            // 注入 JS 桥——所有 UI 都是 H5 实现
            addJavascriptInterface(Bridge(), "NativeSiren")

            // 离线加载本地 assets/index.html
            loadUrl("file:///android_asset/index.html")
        }

        // 内容延伸到系统栏下方
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        }

        setContentView(web)
        // 麦克风权限
        ensureMicPermission()
    }

    /**
     * Safe to call repeatedly; it runs from onCreate, onResume and focus regain because the system
     * can show the bars again, e.g. after the permission dialog.
     */
    private fun setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ content may draw into the display cutout area along the short edges.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+
            window.setDecorFitsSystemWindows(false)
            // On API 30+ the status and navigation bars are hidden here; a swipe brings the bars
            // back for a moment.
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.systemBars())
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                )
            }
        } else {
            // <= API 29
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // 隐藏导航键
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY   // 上滑临时显示，松开自动消失
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
        }

        // API 29+ 关闭导航栏对比度强制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // 状态栏、导航栏与背景同色
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_deep)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_deep)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only on gaining focus, since focus is lost while dialogs such as the permission prompt
        // are on top.
        if (hasFocus) setupFullscreen()
    }

    override fun onResume() {
        super.onResume()
        setupFullscreen()
    }

    private fun hasMic(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Requests only when the permission is not yet held; the result is not read here, and hasMic
     * rechecks the permission at each use instead.
     */
    private fun ensureMicPermission() {
        if (!hasMic()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
        }
    }

    override fun onPause() {
        super.onPause()
        // 切后台：停止鸣笛并关掉 rumbler
        engine.stop()
        engine.setRumbler(false)
    }

    // 退出时释放引擎
    override fun onDestroy() {
        // The engine is released before the WebView is destroyed, and both run before
        // super.onDestroy.
        engine.release()
        web.destroy()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    // 物理返回键——交给 JS 拦截；JS 未返回 'handled' 才走原生「再按一次退出」双击
    override fun onBackPressed() {
        // Evaluation is asynchronous; the lambda receives the result later on the UI thread as a
        // JSON-encoded value.
        web.evaluateJavascript(
            "(function(){ try { return window.onNativeBack ? window.onNativeBack() : 'exit'; } catch(e){ return 'exit'; } })()"
        ) { raw ->
            // raw 是 JSON 字符串，形如 "\"exit\"" / "\"handled\""，去引号
            val r = raw?.trim('"') ?: "exit"
            // Any result other than "handled" takes the exit path; for example, if onNativeBack
            // returns undefined, raw is "null", which does not match.
            if (r == "handled") return@evaluateJavascript
            // exit：原生双击退出
            if (backPressedOnce) {
                engine.release()
                finish()
            } else {
                backPressedOnce = true
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
                web.postDelayed({ backPressedOnce = false }, 2000)
            }
        }
    }
}
