package com.alvetix.kameratv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Start screen: the saved cameras as tiles, and the ways to add more. */
class MainActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var emptyLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        container = findViewById(R.id.camerasContainer)
        emptyLabel = findViewById(R.id.emptyLabel)

        val accent = CameraStore.getAccentColor(this)
        val scan = findViewById<Button>(R.id.scanButton)
        val qr = findViewById<Button>(R.id.qrButton)
        Ui.makeInteractive(scan, accent)
        Ui.makeInteractive(qr, accent)
        scan.setOnClickListener { startActivity(Intent(this, ScanActivity::class.java)) }
        qr.setOnClickListener { startActivity(Intent(this, QrPairActivity::class.java)) }
    }

    // The list is rebuilt on every return, so cameras added by the scan or a phone show at once.
    override fun onResume() {
        super.onResume()
        val cameras = CameraStore.load(this)
        val accent = CameraStore.getAccentColor(this)
        container.removeAllViews()
        emptyLabel.visibility = if (cameras.isEmpty()) View.VISIBLE else View.GONE
        cameras.forEachIndexed { i, cam ->
            val tile = LayoutInflater.from(this).inflate(R.layout.item_camera, container, false)
            tile.findViewById<TextView>(R.id.tileName).text = cam.name
            Ui.makeTileInteractive(tile, accent)
            tile.setOnClickListener {
                startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, i))
            }
            container.addView(tile)
        }
    }
}
