/*
 * Full-screen viewer for one camera stream out of the list that CameraStore loads, with the other
 * cameras reachable by Previous and Next buttons. onCreate builds a button bar in code, and each
 * button's lambda calls one of the private actions. onStart creates a fresh ExoPlayer and onStop
 * releases it, so each start/stop cycle has its own player. Recording state lives in Recorder,
 * outside the activity, so the indicator and button label are read from it and reset whenever
 * recording stops. Zoom is not a stream feature: it scales the TextureView around its centre.
 */
package com.alvetix.kameratv

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.io.FileOutputStream

/**
 * Ekran gledanja jedne kamere preko ExoPlayera, s PTZ upravljanjem,
 * zoomom, slikanjem i snimanjem.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var title: TextView
    private lateinit var recIndicator: TextView
    private lateinit var bar: LinearLayout
    private var recBtn: Button? = null

    private var player: ExoPlayer? = null
    private var cameras: List<Camera> = emptyList()
    private var index = 0
    private var zoom = 1f
    /**
     * Default colour used only until onCreate reads the stored accent, which styles every button.
     */
    private var accent = 0xFF3B82F6.toInt()

    companion object { const val EXTRA_INDEX = "index" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        accent = CameraStore.getAccentColor(this)

        playerView = findViewById(R.id.fullPlayer)
        title = findViewById(R.id.fullTitle)
        bar = findViewById(R.id.controlsBar)
        recIndicator = findViewById(R.id.recIndicator)
        // Recorder keeps its own state, so a recording started elsewhere shows the indicator here.
        recIndicator.visibility = if (Recorder.isRecording()) View.VISIBLE else View.GONE

        playerView.useController = false
        playerView.isFocusable = false

        cameras = CameraStore.load(this)
        // The upper bound is kept at 0 or more because coerceIn throws when max is below min; an
        // empty list gives index 0, and onStart then finishes the activity.
        index = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, (cameras.size - 1).coerceAtLeast(0))

        buildControls()
    }

    private fun buildControls() {
        addBtn("Pret.") { switchCamera(-1) }
        addBtn("\u25c0") { ptz(-0.6f, 0f) }   // pan lijevo
        addBtn("\u25b2") { ptz(0f, 0.6f) }    // tilt gore
        addBtn("\u25bc") { ptz(0f, -0.6f) }   // tilt dolje
        addBtn("\u25b6") { ptz(0.6f, 0f) }    // pan desno
        // Each press multiplies by 1.3: 1 → 1.3 → 1.69 → 2.20 → 2.86 → 3.71, then 4.83 is clamped
        // to 4 by setZoom.
        addBtn("Zoom +") { setZoom(zoom * 1.3f) }
        addBtn("Zoom -") { setZoom(zoom / 1.3f) }
        addBtn("Slika") { saveSnapshot() }
        // The reference is kept so the label can switch between start and stop from the other
        // methods.
        recBtn = addBtn(if (Recorder.isRecording()) "Zaustavi" else "Snimaj") { toggleRecord() }
        addBtn("Sljed.") { switchCamera(+1) }
    }

    private fun addBtn(label: String, onClick: () -> Unit): Button {
        val b = Button(this)
        b.text = label
        b.textSize = 16f
        Ui.makeInteractive(b, accent)
        b.setPadding(28, 16, 28, 16)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(8, 4, 8, 4)
        b.layoutParams = lp
        b.isFocusable = true
        b.setOnClickListener { onClick() }
        bar.addView(b)
        return b
    }

    // ---- Snimanje ----
    private fun toggleRecord() {
        // With no cameras there is no URL to record.
        if (cameras.isEmpty()) return
        if (Recorder.isRecording()) {
            val saved = Recorder.stop(this)
            recIndicator.visibility = View.GONE
            recBtn?.text = "Snimaj"
            toast(if (saved != null) "Snimak spremljen: $saved" else "Snimanje zaustavljeno")
        } else {
            val err = Recorder.start(this, cameras[index].url)
            if (err == null) {
                recIndicator.visibility = View.VISIBLE
                recBtn?.text = "Zaustavi"
                toast("Snimanje pokrenuto")
            } else {
                toast("Greska pri snimanju: $err")
            }
        }
    }

    // ---- Zoom ----
    private fun setZoom(z: Float) {
        // Zoom is stored even when the surface below is not a TextureView, and is then only
        // applied on a later call.
        zoom = z.coerceIn(1f, 4f)
        val surface = playerView.videoSurfaceView as? TextureView ?: return
        // Centring the pivot keeps the middle of the frame fixed; off-centre zoom is not
        // supported.
        surface.pivotX = surface.width / 2f
        surface.pivotY = surface.height / 2f
        surface.scaleX = zoom
        surface.scaleY = zoom
    }

    // ---- Promjena kamere ----
    private fun switchCamera(delta: Int) {
        // With one camera, switching would only restart the same stream.
        if (cameras.size <= 1) return
        // Pri promjeni kamere zaustavi snimanje
        if (Recorder.isRecording()) {
            val saved = Recorder.stop(this)
            recIndicator.visibility = View.GONE
            recBtn?.text = "Snimaj"
            if (saved != null) toast("Snimak spremljen: $saved")
        }
        // Resetting here makes the posted setZoom in playAt scale the new surface back to 1.
        zoom = 1f
        // playAt wraps the index, so moving past either end loops around.
        playAt(index + delta)
    }

    // ---- PTZ ----
    private fun ptz(panX: Float, tiltY: Float) {
        if (cameras.isEmpty()) return
        // A null result is treated as the camera not supporting PTZ.
        val cam = OnvifPtz.parse(cameras[index].url)
        if (cam == null) {
            toast("PTZ ne radi za ovu kameru")
            return
        }
        // Kratki pomak kamere; greška se prikazuje na UI niti
        OnvifPtz.nudge(cam, panX, tiltY, 0f, 500L) { err ->
            if (err != null) runOnUiThread { toast("PTZ: $err") }
        }
    }

    // ---- Slika ----
    private fun saveSnapshot() {
        val tv = playerView.videoSurfaceView as? TextureView
        // The bitmap is null when the surface has no frame yet, for example before playback
        // starts.
        val bmp: Bitmap? = tv?.bitmap
        if (bmp == null) {
            toast("Slika trenutno nije dostupna")
            return
        }
        val name = "kamera_${System.currentTimeMillis()}.jpg"
        try {
            // RELATIVE_PATH exists only from Android Q, so older versions go straight to the app
            // folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MojeKamere")
                }
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                // A null insert falls through to the app-folder path below.
                if (uri != null) {
                    contentResolver.openOutputStream(uri)?.use {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 92, it)
                    }
                    toast("Slika spremljena u Galeriju")
                    return
                }
            }
            // Fallback (stariji Android ili neuspio MediaStore unos): app folder
            val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: cacheDir
            val f = File(dir, name)
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            toast("Slika spremljena")
        } catch (e: Exception) {
            // Any exception from insert, open or compress ends here; a null message shows an empty
            // suffix.
            toast("Greska pri slikanju: ${e.message ?: ""}")
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    override fun onStart() {
        super.onStart()
        // There is nothing to play, so the activity closes instead of creating a player.
        if (cameras.isEmpty()) { finish(); return }
        // A new player is needed each time because onStop releases the previous one.
        val exo = ExoPlayer.Builder(this).build()
        playerView.player = exo
        player = exo
        playAt(index)
    }

    private fun playAt(i: Int) {
        if (cameras.isEmpty()) return
        // Double modulo keeps negatives in range: with 3 cameras, (-1 % 3 + 3) % 3 = 2.
        index = ((i % cameras.size) + cameras.size) % cameras.size
        val cam = cameras[index]
        title.text = cam.name
        player?.apply {
            setMediaItem(MediaItem.fromUri(cam.url))
            prepare()
            playWhenReady = true
        }
        // Posting waits for layout, so the surface width and height are known when the pivot is
        // set.
        bar.post { setZoom(zoom) } // primijeni postojeći zoom na novi stream
    }

    override fun onStop() {
        super.onStop()
        // Snimanje u tijeku se spašava pri izlasku iz playera
        if (Recorder.isRecording()) {
            // The saved path is ignored because the screen is leaving and no toast is shown.
            Recorder.stop(this)
            recIndicator.visibility = View.GONE
            recBtn?.text = "Snimaj"
        }
        player?.release()
        player = null
        // Detaching the view drops the last reference to the released player.
        playerView.player = null
    }
}
