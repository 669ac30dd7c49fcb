package com.alvetix.kameratv

import android.content.Intent
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.StandInCamera
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var camera: StandInCamera
    private var controller: ActivityController<PlayerActivity>? = null

    @Before
    fun startCamera() {
        camera = StandInCamera("127.0.0.21", "admin", "tajna", "Dvoriste", "onvif")
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        camera.close()
    }

    private fun open(index: Int = 0): PlayerActivity {
        val intent = Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, index)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).also { controller = it }.setup().get()
    }

    private fun PlayerActivity.click(label: String) {
        val bar = findViewById<LinearLayout>(R.id.controlsBar)
        (0 until bar.childCount).map { bar.getChildAt(it) as Button }.first { it.text == label }.performClick()
    }

    private fun PlayerActivity.title() = findViewById<TextView>(R.id.fullTitle).text.toString()

    @Test
    fun playsTheSavedCameraSwitchesAroundAndZoomsWithinOneToFour() {
        for (name in listOf("A", "B", "C")) CameraStore.add(app, name, "rtsp://127.0.0.21:554/main")
        val player = open(1)
        assertEquals("B", player.title())
        val view = player.findViewById<PlayerView>(R.id.fullPlayer)
        assertEquals("rtsp://127.0.0.21:554/main", view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        player.click("Sljed.")
        player.click("Sljed.")
        assertEquals("A", player.title())
        player.click("Pret.")
        assertEquals("C", player.title())

        val surface = view.videoSurfaceView as TextureView
        repeat(7) { player.click("Zoom +") }
        assertEquals(4f, surface.scaleX, 0f)
        player.click("Zoom -")
        assertEquals(4f / 1.3f, surface.scaleY, 0.001f)
        repeat(7) { player.click("Zoom -") }
        assertEquals(1f, surface.scaleX, 0f)
    }

    @Test
    fun withoutCamerasThePlayerFinishes() {
        assertTrue(open().isFinishing)
    }

    @Test
    fun anArrowMovesTheCameraThenStopsIt() {
        CameraStore.add(app, "Dvoriste", "rtsp://admin:tajna@127.0.0.21:554/main")
        CameraStore.add(app, "Bez hosta", "rtsp:///main")
        val player = open()
        player.click("\u25c0")
        waitFor { camera.moves.size == 2 }
        assertEquals(listOf("ContinuousMove pan=-0.6 tilt=0.0 zoom=0.0", "Stop"), camera.moves)
        player.click("\u25b2")
        waitFor { camera.moves.size == 4 }
        assertEquals("ContinuousMove pan=0.0 tilt=0.6 zoom=0.0", camera.moves[2])

        player.click("Sljed.")
        player.click("\u25b6")
        assertEquals("PTZ ne radi za ovu kameru", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aWrongPasswordGivesThePtzError() {
        CameraStore.add(app, "Dvoriste", "rtsp://admin:kriva@127.0.0.21:554/main")
        open().click("\u25bc")
        waitFor { ShadowToast.getTextOfLatestToast() == "PTZ: Sender not authorized" }
        assertTrue(camera.moves.isEmpty())
    }

    @Test
    fun withoutAFrameTheSnapshotIsNotAvailable() {
        CameraStore.add(app, "Dvoriste", "rtsp://127.0.0.21:554/main")
        open().click("Slika")
        assertEquals("Slika trenutno nije dostupna", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordingWritesTheSdpParameterSetsAndTheNalUnitsSent() {
        CameraStore.add(app, "Dvoriste", "rtsp://admin:tajna@127.0.0.21:554/main")
        val player = open()
        player.click("Snimaj")
        assertEquals("Snimanje pokrenuto", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.recIndicator).visibility)
        waitFor { camera.nalsSent >= 12 }
        player.click("Zaustavi")
        assertFalse(Recorder.isRecording())
        val path = ShadowToast.getTextOfLatestToast().removePrefix("Snimak spremljen: ")
        val bytes = File(path).readBytes()
        val start = byteArrayOf(0, 0, 0, 1)
        assertTrue(bytes.startsWith(start + StandInCamera.SPS + start + StandInCamera.PPS))
        for (n in listOf(0, 1, 10)) assertTrue("NAL $n", bytes.contains(start + StandInCamera.nal(n)))
    }

    @Test
    fun aRefusedPasswordGivesTheRecordingError() {
        CameraStore.add(app, "Dvoriste", "rtsp://admin:kriva@127.0.0.21:554/main")
        val player = open()
        player.click("Snimaj")
        assertEquals("Greska pri snimanju: DESCRIBE: RTSP 401", ShadowToast.getTextOfLatestToast())
        assertFalse(Recorder.isRecording())
        assertEquals(View.GONE, player.findViewById<View>(R.id.recIndicator).visibility)
    }

    @Test
    fun switchingCameraOrLeavingStopsTheRecording() {
        CameraStore.add(app, "Dvoriste", "rtsp://admin:tajna@127.0.0.21:554/main")
        CameraStore.add(app, "Ulaz", "rtsp://admin:tajna@127.0.0.21:554/main")
        val player = open()
        player.click("Snimaj")
        player.click("Sljed.")
        assertFalse(Recorder.isRecording())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Snimak spremljen: "))

        player.click("Snimaj")
        assertTrue(Recorder.isRecording())
        controller!!.pause().stop()
        assertFalse(Recorder.isRecording())
        controller!!.restart().resume()
        assertEquals(View.GONE, player.findViewById<View>(R.id.recIndicator).visibility)
        player.click("Snimaj")
        assertTrue(Recorder.isRecording())
    }

    private fun ByteArray.startsWith(prefix: ByteArray) = size >= prefix.size && copyOf(prefix.size).contentEquals(prefix)

    private fun ByteArray.contains(part: ByteArray) =
        (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }
}
