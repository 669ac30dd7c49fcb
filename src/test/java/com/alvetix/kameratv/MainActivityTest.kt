package com.alvetix.kameratv

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startShowsATilePerCameraAndOpensTheScreens() {
        CameraStore.add(app, "Dvoriste", "rtsp://10.0.0.1/a")
        CameraStore.add(app, "Ulaz", "rtsp://10.0.0.2/b")
        val main = launchFromLauncher<MainActivity>()
        val tiles = main.findViewById<LinearLayout>(R.id.camerasContainer)
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyLabel).visibility)
        assertEquals(listOf("Dvoriste", "Ulaz"), (0 until tiles.childCount).map {
            tiles.getChildAt(it).findViewById<TextView>(R.id.tileName).text.toString()
        })

        tiles.getChildAt(1).performClick()
        val player = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(1, player.getIntExtra(PlayerActivity.EXTRA_INDEX, -1))
        main.findViewById<View>(R.id.scanButton).performClick()
        assertEquals(ScanActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<View>(R.id.qrButton).performClick()
        assertEquals(QrPairActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutCamerasTheEmptyLabelShowsAndTheListIsFreshOnComingBack() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyLabel).visibility)
        assertEquals(0, main.findViewById<LinearLayout>(R.id.camerasContainer).childCount)

        CameraStore.add(app, "Garaza", "rtsp://10.0.0.3/c")
        controller.pause().stop().restart().start().resume()
        assertEquals(1, main.findViewById<LinearLayout>(R.id.camerasContainer).childCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyLabel).visibility)
    }

    @Test
    fun savedCamerasSurviveAFreshLoad() {
        CameraStore.add(app, "Dvoriste", "rtsp://admin:tajna@10.0.0.1:554/stream1")
        CameraStore.add(app, "Ulaz", "rtsp://10.0.0.2/b")
        assertEquals(
            listOf(Camera("Dvoriste", "rtsp://admin:tajna@10.0.0.1:554/stream1"), Camera("Ulaz", "rtsp://10.0.0.2/b")),
            CameraStore.load(RuntimeEnvironment.getApplication()),
        )
        assertEquals(0xFF3B82F6.toInt(), CameraStore.getAccentColor(app))
    }
}
