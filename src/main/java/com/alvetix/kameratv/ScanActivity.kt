/*
 * Runs a network scan and shows each reported device as a row with an Add button, then saves a
 * chosen device as a camera with a name and stream URL. Scanner callbacks are handed to the UI
 * thread, where they update the progress bar, add or refresh rows, and finally restore the idle
 * state. The `scanning` flag and the `rows` map are shared across these callbacks and are reset at
 * the start of each scan. In the Add dialog, the stream URL comes first from the typed URL, then
 * from an ONVIF lookup, and otherwise from a guessed RTSP path.
 */
package com.alvetix.kameratv

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Scans the network for IP cameras. For each found device the user can hit "Add" – a dialog
 * lets them enter a name, credentials and optionally a stream URL; for ONVIF cameras without a
 * typed URL the real stream URI is fetched automatically.
 */
class ScanActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var container: LinearLayout
    private lateinit var rescan: Button
    /**
     * Rows are keyed by device IP, so a device reported more than once refreshes its existing row
     * instead of adding a duplicate.
     */
    private val rows = HashMap<String, View>()
    /**
     * This is set when a scan starts and cleared only in onComplete, so a scan that never
     * completes leaves Rescan disabled.
     */
    private var scanning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        status = findViewById(R.id.scanStatus)
        progress = findViewById(R.id.scanProgress)
        container = findViewById(R.id.scanContainer)
        rescan = findViewById(R.id.rescanButton)

        Ui.makeInteractive(rescan, CameraStore.getAccentColor(this))
        rescan.text = getString(R.string.rescan); rescan.setOnClickListener { startScan() }

        startScan()
    }

    private fun startScan() {
        // Stops a second scan from overlapping the first, even if startScan is reached while the
        // button is still enabled.
        if (scanning) return
        scanning = true
        // The map and the container are cleared together so that no entry in `rows` points to a
        // view that has been removed.
        rows.clear(); container.removeAllViews()
        progress.visibility = View.VISIBLE
        progress.progress = 0
        rescan.isEnabled = false
        status.text = getString(R.string.scanning)

        NetworkScanner.scan(this, object : NetworkScanner.Callback {
            override fun onProgress(done: Int, total: Int) {
                // The max is reapplied on every update, so the bar follows whatever total the
                // scanner reports; for example, done 50 of total 200 fills a quarter of the bar.
                runOnUiThread { progress.max = total; progress.progress = done }
            }
            override fun onFound(dev: NetworkScanner.Device) {
                runOnUiThread { upsertRow(dev) }
            }
            override fun onComplete(found: List<NetworkScanner.Device>) {
                runOnUiThread {
                    scanning = false
                    progress.visibility = View.GONE
                    rescan.isEnabled = true
                    status.text = if (found.isEmpty()) getString(R.string.scan_none)
                        else getString(R.string.scan_found, found.size)
                }
            }
        })
    }

    private fun upsertRow(dev: NetworkScanner.Device) {
        // Reuses the row already stored for this IP, or inflates a new one and registers it in
        // both the map and the container.
        val row = rows[dev.ip] ?: run {
            val v = LayoutInflater.from(this).inflate(R.layout.item_scan_result, container, false)
            rows[dev.ip] = v; container.addView(v); v
        }
        val proto = if (dev.onvifXAddr != null) "  •  ONVIF" else ""
        val label = if (!dev.label.isNullOrBlank()) "  •  ${dev.label}" else ""
        row.findViewById<TextView>(R.id.resultIp).text = "${dev.ip}$proto$label"

        val add = row.findViewById<Button>(R.id.resultAdd)
        Ui.makeInteractive(add, CameraStore.getAccentColor(this))
        add.text = getString(R.string.add)
        // The listener is replaced on each update, so Add always opens with the most recently
        // reported Device for this IP.
        add.setOnClickListener { showAddDialog(dev) }
    }

    private fun showAddDialog(dev: NetworkScanner.Device) {
        val layout = LayoutInflater.from(this).inflate(R.layout.dialog_scan_add, null)
        val nameEdit = layout.findViewById<EditText>(R.id.scanName)
        val userEdit = layout.findViewById<EditText>(R.id.scanUser)
        val passEdit = layout.findViewById<EditText>(R.id.scanPass)
        val urlEdit = layout.findViewById<EditText>(R.id.scanUrl)
        nameEdit.setText(if (dev.label.isNullOrBlank()) "Kamera ${dev.ip}" else dev.label)

        AlertDialog.Builder(this)
            .setTitle(R.string.add_camera)
            .setView(layout)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = nameEdit.text.toString().trim().ifEmpty { "Kamera ${dev.ip}" }
                val user = userEdit.text.toString().trim()
                val pass = passEdit.text.toString().trim()
                val manualUrl = urlEdit.text.toString().trim()
                // Order of precedence: a typed URL wins over ONVIF, and ONVIF wins over the
                // guessed path.
                when {
                    // User pasted a URL manually → use it as-is
                    manualUrl.isNotEmpty() -> {
                        CameraStore.add(this, name, manualUrl)
                        Toast.makeText(this, R.string.camera_added, Toast.LENGTH_SHORT).show()
                    }
                    // ONVIF camera → fetch the real media URI
                    dev.onvifXAddr != null -> {
                        Toast.makeText(this, R.string.fetching_onvif, Toast.LENGTH_SHORT).show()
                        // The lookup is asynchronous and the dialog has already closed, so the
                        // camera is saved later, on the UI thread, when the result arrives.
                        OnvifPtz.fetchStreamUri(dev.onvifXAddr, user, pass) { uri, err ->
                            runOnUiThread {
                                if (uri != null) {
                                    CameraStore.add(this, name, uri)
                                    Toast.makeText(this, R.string.camera_added, Toast.LENGTH_SHORT).show()
                                } else {
                                    // Fall back to a common RTSP path guess
                                    val guess = fallbackUrl(dev, user, pass)
                                    // The camera is still added on ONVIF failure, using the
                                    // guessed URL, and a longer toast reports the failure.
                                    CameraStore.add(this, name, guess)
                                    Toast.makeText(this, R.string.onvif_failed, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                    // Plain RTSP camera → guess a common stream path
                    else -> {
                        CameraStore.add(this, name, fallbackUrl(dev, user, pass))
                        Toast.makeText(this, R.string.camera_added, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Best-effort RTSP URL when we don't have an ONVIF-provided one. */
    private fun fallbackUrl(dev: NetworkScanner.Device, user: String, pass: String): String {
        // XM cameras: port 34567 open or "xm"/"xvv" in the label
        val isXm = dev.ports.contains(34567) || (dev.label?.lowercase()?.contains("xm") ?: false)
                || (dev.label?.lowercase()?.contains("xvv") ?: false)
        return if (isXm) {
            "rtsp://${dev.ip}:554/user=${Uri.encode(user)}&password=${Uri.encode(pass)}&channel=1&stream=0.sdp?real_stream"
        } else {
            val creds = if (user.isNotEmpty()) "${Uri.encode(user)}:${Uri.encode(pass)}@" else ""
            "rtsp://$creds${dev.ip}:554/stream1"
        }
    }

    /**
     * Cancels the running scan when the screen is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); NetworkScanner.cancel() }
}
