/*
 * Robolectric tests of MainActivity as Launched builds it. They cover the page load and window
 * setup, the WebView microphone grant tied to RECORD_AUDIO, the two-press back exit decided by the
 * page's answer, exit through the bridge, and pausing.
 */
package com.syvenix.siren

import android.Manifest
import android.media.AudioManager
import android.net.Uri
import android.os.Process
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.PermissionRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and audio
     * listener.
     */
    private val app = Launched()

    /**
     * Launched.close skips destroying an activity that is already destroyed, so tests that destroy
     * it themselves still close cleanly.
     */
    @After fun close() = app.close()

    @Test fun startLoadsThePageWithTheBridge() {
        val web = shadowOf(app.web)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertTrue(app.web.settings.javaScriptEnabled && app.web.settings.domStorageEnabled)
        assertTrue(app.activity.assets.open("index.html").reader().readText().contains("NativeSiren"))
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(AudioManager.STREAM_ALARM, app.activity.volumeControlStream)
        val insets = app.activity.window.decorView.rootWindowInsets
        // Both the status bar and the navigation bar are expected to be hidden.
        assertFalse(insets.isVisible(WindowInsets.Type.statusBars()) || insets.isVisible(WindowInsets.Type.navigationBars()))
        assertArrayEquals(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(app.activity).lastRequestedPermission.requestedPermissions
        )
    }

    /**
     * Records what the chrome client does with a request for both audio and video capture.
     */
    private class Request : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.EMPTY
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test fun pageGetsTheMicrophoneOnlyWhileItIsHeld() {
        val chrome = shadowOf(app.web).webChromeClient
        // Before RECORD_AUDIO is granted, the page's request is expected to be denied outright.
        val denied = Request().also { chrome.onPermissionRequest(it) }
        assertFalse(app.bridge.hasMicPermission())
        assertTrue(denied.denied)
        assertNull(denied.granted)

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val granted = Request().also { chrome.onPermissionRequest(it) }
        assertTrue(app.bridge.hasMicPermission())
        // Once the permission is held, every requested resource is expected to be granted, video
        // included.
        assertArrayEquals(granted.resources, granted.granted)
        assertFalse(granted.denied)
    }

    /**
     * Answers the activity's latest evaluateJavascript call; results arrive JSON-encoded, hence
     * the quotes in the answers.
     */
    private fun back(answer: String) {
        app.activity.onBackPressed()
        shadowOf(app.web).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
    }

    @Test fun backKeyAsksThePageThenNeedsASecondPress() {
        back("\"handled\"")
        assertEquals(0, ShadowToast.shownToastCount())
        back("\"exit\"")
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(app.activity.isFinishing)

        // Advancing the main looper 2 s lets the first press lapse, so the next "exit" shows a
        // second toast instead of finishing.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        back("\"exit\"")
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(app.activity.isFinishing)
        back("\"exit\"")
        assertTrue(app.activity.isFinishing)
    }

    @Test fun exitReleasesTheEngineAndEndsTheProcess() {
        app.bridge.playSiren("wail")
        // Non-zero samples show the engine is rendering before exit.
        assertTrue(app.capture(100).any { it != 0.toShort() })
        app.bridge.exitApp()
        assertTrue(app.activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // Nothing is written after exit, so the engine has stopped.
        assertTrue(app.capture(100).isEmpty())
        assertEquals(0.0, app.bridge.level(), 0.0)
    }

    @Test fun pauseSilencesAndDestroyAfterExitIsHarmless() {
        app.bridge.playSiren("wail")
        app.bridge.setRumbler(true)
        app.controller.pause()
        // Pausing is expected to stop the siren and switch the rumbler off.
        assertEquals("", app.bridge.currentMode())
        assertFalse(app.bridge.isRumblerOn())
        app.controller.resume()
        app.bridge.exitApp()
        // Destroying after exitApp must not throw.
        app.controller.pause().stop().destroy()
    }
}
