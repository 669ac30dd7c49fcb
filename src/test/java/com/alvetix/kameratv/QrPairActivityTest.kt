package com.alvetix.kameratv

import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class QrPairActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<QrPairActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun open(): QrPairActivity = Robolectric.buildActivity(QrPairActivity::class.java).also { controller = it }.setup().get()

    private fun get(port: Int, path: String) = URL("http://127.0.0.1:$port$path").readText()

    @Test
    fun aPhoneAddsACameraThroughThePairingPage() {
        val pair = open()
        assertEquals("http://${NetworkScanner.localIp()}:8766/", pair.findViewById<TextView>(R.id.qrUrl).text.toString())
        assertNotNull(pair.findViewById<ImageView>(R.id.qrImage).drawable)
        val form = get(8766, "/")
        assertTrue(form.contains("<form action=\"/add\""))
        assertEquals("192.168.1.103", formatIp(form, "192.168.1.103"))
        assertEquals("10.0.1.", formatIp(form, "10.0.1."))

        val page = get(8766, "/add?name=Dvoriste&ip=10.0.0.5&user=admin&pass=tajna&port=8554&path=live")
        assertTrue(page.contains("Kamera \"Dvoriste\" je dodana"))
        waitFor { CameraStore.load(app).isNotEmpty() }
        assertEquals(listOf(Camera("Dvoriste", "rtsp://admin:tajna@10.0.0.5:8554/live")), CameraStore.load(app))
        assertEquals("Dodano kamera: 1", pair.findViewById<TextView>(R.id.qrStatus).text.toString())
        assertEquals("Kamera \"Dvoriste\" dodana", ShadowToast.getTextOfLatestToast())
    }

    /** Runs the form's IP field formatter on what the user typed or pasted. */
    private fun formatIp(form: String, typed: String): String {
        val cx = Context.enter().apply { optimizationLevel = -1 }
        try {
            val fmt = form.substring(form.indexOf("function fmt"), form.indexOf("ip.addEventListener"))
            return cx.evaluateString(cx.initStandardObjects(), "$fmt fmt('$typed')", "fmt", 1, null).toString()
        } finally {
            Context.exit()
        }
    }

    @Test
    fun anEmptyIpAnswersTheFormAndDefaultsFillPortAndPath() {
        open()
        val form = get(8766, "/add?name=X&ip=&user=admin")
        assertTrue(form.contains("IP adresa je obavezna.") && form.contains("<form"))
        get(8766, "/add?ip=10.0.0.6&port=&path=")
        waitFor { CameraStore.load(app).isNotEmpty() }
        assertEquals(listOf(Camera("Kamera 10.0.0.6", "rtsp://10.0.0.6:554/stream1")), CameraStore.load(app))
    }

    @Test
    fun withTheFirstPortTakenTheServerUsesTheNext() {
        ServerSocket(8766).use {
            val pair = open()
            assertTrue(pair.findViewById<TextView>(R.id.qrUrl).text.endsWith(":8777/"))
            assertTrue(get(8777, "/").contains("<form"))
        }
    }
}
