package com.alvetix.kameratv

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInCamera

/**
 * The scan sweeps the whole local /24: it runs only in the private network namespace that the
 * README's test command makes, with stand-in cameras on its addresses.
 */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cameras = ArrayList<StandInCamera>()
    private var controller: ActivityController<ScanActivity>? = null

    @Before
    fun onlyInTheTestNamespace() {
        assertEquals("not in the test namespace", "10.77.0.", NetworkScanner.localSubnetPrefix())
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        cameras.forEach { it.close() }
    }

    private fun startCameras() {
        cameras += StandInCamera("10.77.0.20", "admin", "tajna", "Dvoriste", "onvif")
        cameras += StandInCamera("10.77.0.21", "admin", "tajna", "Ulaz", "plain")
        cameras += StandInCamera("10.77.0.22", "admin", "tajna", "Garaza", "xm")
    }

    private fun scan(): ScanActivity {
        val scan = Robolectric.buildActivity(ScanActivity::class.java).also { controller = it }.setup().get()
        waitFor(30) { scan.findViewById<Button>(R.id.rescanButton).isEnabled }
        return scan
    }

    private fun ScanActivity.status() = findViewById<TextView>(R.id.scanStatus).text.toString()

    private fun ScanActivity.rows(): Map<String, LinearLayout> {
        val container = findViewById<LinearLayout>(R.id.scanContainer)
        return (0 until container.childCount).map { container.getChildAt(it) as LinearLayout }
            .associateBy { it.findViewById<TextView>(R.id.resultIp).text.toString() }
    }

    @Test
    fun theScanFindsTheCamerasAndMarksOnvifOnes() {
        val scan = scan()
        assertEquals("Nije pronađena nijedna kamera.", scan.status())
        assertEquals(0, scan.rows().size)

        startCameras()
        scan.findViewById<Button>(R.id.rescanButton).performClick()
        waitFor(30) { scan.findViewById<Button>(R.id.rescanButton).isEnabled }
        assertEquals("Pronađeno: 3", scan.status())
        assertEquals(setOf("10.77.0.20  •  ONVIF  •  Dvoriste", "10.77.0.21", "10.77.0.22"), scan.rows().keys)
    }

    /** Opens the row's Add dialog, fills it and saves; gives the camera saved. */
    private fun ScanActivity.add(row: String, name: String?, user: String, pass: String, url: String = ""): Camera {
        val before = CameraStore.load(app).size
        rows().getValue(row).findViewById<Button>(R.id.resultAdd).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (name != null) dialog.findViewById<EditText>(R.id.scanName)!!.setText(name)
        dialog.findViewById<EditText>(R.id.scanUser)!!.setText(user)
        dialog.findViewById<EditText>(R.id.scanPass)!!.setText(pass)
        dialog.findViewById<EditText>(R.id.scanUrl)!!.setText(url)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { CameraStore.load(app).size > before }
        return CameraStore.load(app).last()
    }

    @Test
    fun addingAFoundCameraSavesTheRightUrl() {
        startCameras()
        val scan = scan()
        val onvif = "10.77.0.20  •  ONVIF  •  Dvoriste"

        assertEquals(Camera("Dvoriste", "rtsp://admin:tajna@10.77.0.20:554/main"), scan.add(onvif, null, "admin", "tajna"))
        assertEquals(Camera("Dvoriste", "rtsp://admin:kriva@10.77.0.20:554/stream1"), scan.add(onvif, null, "admin", "kriva"))
        assertEquals(app.getString(R.string.onvif_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertEquals(Camera("Dvoriste", "rtsp://x/y"), scan.add(onvif, null, "admin", "kriva", "rtsp://x/y"))
        assertEquals(
            Camera("Garaza", "rtsp://10.77.0.22:554/user=admin&password=tajna&channel=1&stream=0.sdp?real_stream"),
            scan.add("10.77.0.22", "Garaza", "admin", "tajna"),
        )
        assertEquals(Camera("Kamera 10.77.0.21", "rtsp://admin:tajna@10.77.0.21:554/stream1"), scan.add("10.77.0.21", "", "admin", "tajna"))
        assertEquals(Camera("Ulaz", "rtsp://admin:ta%40j%3Ana%2F1@10.77.0.21:554/stream1"), scan.add("10.77.0.21", "Ulaz", "admin", "ta@j:na/1"))
    }
}
