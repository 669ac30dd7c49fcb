/*
 * Runs a small HTTP server on the TV so a phone on the same network can add a camera from a
 * browser form, and shows that server's address as text and as a QR code. onCreate finds the local
 * IP, tries a fixed list of ports until one starts, then displays the URL. PairServer answers
 * `/add` by building an rtsp URL from the query parameters and saving it through CameraStore;
 * every other path gets the form page. The server runs from onCreate until onDestroy, and the view
 * and counter updates are posted to the UI thread.
 */
package com.alvetix.kameratv

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import fi.iki.elonen.NanoHTTPD

/**
 * Prikazuje QR kod + lokalni URL na kojem telefon na istoj Wi-Fi mrezi moze
 * dodati kameru bez tipkanja na TV-u. Telefon otvori URL u browseru, popuni
 * formu (IP/korisnik/lozinka/put) i kamera se doda na TV listu.
 */
class QrPairActivity : AppCompatActivity() {

    /**
     * Null until a port starts successfully, and set back to null after onDestroy stops it.
     */
    private var server: PairServer? = null
    private lateinit var statusView: TextView
    /**
     * Counts cameras added while this screen is open; it changes only inside runOnUiThread, never
     * directly on a server thread.
     */
    private var addedCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_pair)

        // Without a local address nothing is started, and only the no-network message is shown.
        val ip = NetworkScanner.localIp()
        val urlView = findViewById<TextView>(R.id.qrUrl)
        val qrImage = findViewById<ImageView>(R.id.qrImage)
        statusView = findViewById(R.id.qrStatus)

        if (ip == null) {
            urlView.text = getString(R.string.qr_no_network)
            return
        }

        // Pokusaj nekoliko portova - ako je jedan zauzet, probaj sljedeci
        var port = 8766
        var started = false
        // Ports are tried in order, and the first one whose start does not throw is kept. For
        // example, if 8766 is taken, start throws, server is cleared and 8777 is tried next.
        for (p in intArrayOf(8766, 8777, 8080, 8888)) {
            try {
                server = PairServer(p)
                // The false argument makes NanoHTTPD's listener a non-daemon thread.
                server!!.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
                port = p
                started = true
                break
            } catch (e: Exception) {
                // Cleared so that onDestroy never calls stop on a server that failed to start.
                server = null
            }
        }
        if (!started) {
            urlView.text = getString(R.string.qr_server_fail)
            return
        }

        // The trailing slash leads to the form page, because any URI other than `/add` serves the
        // form.
        val url = "http://$ip:$port/"
        urlView.text = url
        statusView.text = getString(R.string.qr_instructions)
        try {
            qrImage.setImageBitmap(makeQr(url, 600))
        } catch (e: Exception) {
            // QR neuspjesan - URL tekst je svakako vidljiv
        }
    }

    private fun onCameraAdded(name: String) {
        runOnUiThread {
            addedCount++
            statusView.text = getString(R.string.qr_added_count, addedCount)
            Toast.makeText(this, getString(R.string.qr_added, name), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * ZXing returns a size×size bit matrix, and each set bit becomes a black pixel. With size 600
     * the loop makes 360,000 setPixel calls on the UI thread.
     */
    private fun makeQr(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) for (y in 0 until size) {
            bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        return bmp
    }

    override fun onDestroy() {
        super.onDestroy()
        // Errors while stopping are ignored so that destruction always completes.
        try { server?.stop() } catch (_: Exception) {}
        server = null
    }

    /**
     * & is replaced first; otherwise the entities produced by the later replacements would be
     * escaped again, so "<" would end up as "&amp;lt;".
     */
    private fun esc(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun formPage(error: String?): String {
        val errHtml = if (error != null) "<p class='err'>${esc(error)}</p>" else ""
        return """<!doctype html><html lang="bs"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Dodaj kameru</title>
<style>
  body{font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif;background:#0E0F13;color:#fff;margin:0;padding:22px}
  .card{max-width:420px;margin:0 auto}
  h1{font-size:20px;margin:0 0 4px}
  p.sub{color:#9AA0AA;margin:0 0 18px;font-size:14px}
  label{display:block;margin:14px 0 6px;font-size:14px;color:#cfd4dc}
  input{width:100%;box-sizing:border-box;padding:13px;border-radius:10px;border:1px solid #2A2E38;background:#1C1F27;color:#fff;font-size:16px}
  button{width:100%;margin-top:22px;padding:15px;border:0;border-radius:10px;background:#3B82F6;color:#fff;font-size:17px;font-weight:700}
  .err{background:#3a1414;border:1px solid #7f1d1d;color:#fecaca;padding:10px;border-radius:8px;font-size:14px}
  .row{display:flex;gap:10px}.row>div{flex:1}
  small{color:#9AA0AA}
</style></head><body><div class="card">
<h1>Dodaj kameru</h1>
<p class="sub">Unesi podatke kamere - spremit ce se na TV.</p>
$errHtml
<form action="/add" method="get">
  <label>Ime kamere</label>
  <input name="name" placeholder="npr. Dvoriste" autocomplete="off">
  <label>IP adresa kamere</label>
  <input id="ip" name="ip" placeholder="192.168.0.103" inputmode="numeric" autocomplete="off" required>
  <label>Korisnik</label>
  <input name="user" placeholder="npr. admin" autocomplete="off">
  <label>Lozinka</label>
  <input name="pass" type="text" placeholder="lozinka kamere" autocomplete="off">
  <div class="row">
    <div><label>Port</label><input name="port" value="554" inputmode="numeric"></div>
    <div><label>Putanja</label><input name="path" value="/stream1"></div>
  </div>
  <button type="submit">Dodaj kameru na TV</button>
  <p><small>Samo kucaj brojeve - tacke se dodaju same.</small></p>
</form></div>
<script>
(function(){
  var ip=document.getElementById('ip');
  if(!ip) return;
  function fmt(s){
    var d=s.replace(/[^0-9.]/g,'').slice(0,15);
    var oct=[], cur='';
    for(var i=0;i<d.length;i++){
      var ch=d.charAt(i);
      if(ch==='.'){ if(cur!==''){ oct.push(cur); cur=''; } }
      else if(cur==='0'){ oct.push('0'); cur=ch; }
      else{
        var nd=cur+ch;
        if(parseInt(nd,10)>255 || cur.length===3){ oct.push(cur); cur=ch; }
        else cur=nd;
      }
      if(oct.length===4){ cur=''; break; }
    }
    if(cur!=='' && oct.length<4) oct.push(cur);
    return oct.slice(0,4).join('.')+(cur===''&&d.slice(-1)==='.'&&oct.length&&oct.length<4?'.':'');
  }
  ip.addEventListener('input',function(){
    this.value=fmt(this.value);
  });
})();
</script>
</body></html>""".trimIndent()
    }

    /**
     * The name is escaped before it goes into the page, and the link back to "/" serves a fresh
     * form.
     */
    private fun successPage(name: String): String = """<!doctype html><html lang="bs"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Dodano</title>
<style>body{font-family:system-ui,sans-serif;background:#0E0F13;color:#fff;margin:0;padding:30px;text-align:center}
.ok{font-size:64px;color:#22c55e}h1{font-size:22px}p{color:#9AA0AA}
a{display:inline-block;margin-top:22px;padding:13px 20px;background:#3B82F6;color:#fff;border-radius:10px;text-decoration:none;font-weight:700}</style>
</head><body>
<div class="ok">&#10003;</div>
<h1>Kamera "${esc(name)}" je dodana na TV!</h1>
<p>Spremljeno. Pogledaj TV - kamera je na listi.</p>
<a href="/">+ Dodaj jos jednu</a>
</body></html>""".trimIndent()

    /**
     * Declared inner so that serve, which runs on NanoHTTPD's worker threads, can reach the
     * activity's runOnUiThread, onCameraAdded and page builders.
     */
    inner class PairServer(port: Int) : NanoHTTPD(port) {
        override fun serve(session: IHTTPSession): Response {
            return try {
                when (session.uri) {
                    "/add" -> {
                        val p = session.parameters
                        // Each field takes the first value of its parameter, trimmed, or an empty
                        // string if it is missing.
                        val name = p["name"]?.firstOrNull()?.trim().orEmpty()
                        val ip = p["ip"]?.firstOrNull()?.trim().orEmpty()
                        val user = p["user"]?.firstOrNull()?.trim().orEmpty()
                        val pass = p["pass"]?.firstOrNull()?.trim().orEmpty()
                        var port = p["port"]?.firstOrNull()?.trim().orEmpty()
                        var path = p["path"]?.firstOrNull()?.trim().orEmpty()
                        if (port.isEmpty()) port = "554"
                        if (path.isEmpty()) path = "/stream1"
                        // A path such as "stream1" becomes "/stream1".
                        if (!path.startsWith("/")) path = "/$path"

                        // Only the IP is required; without it the form is shown again with an
                        // error and status OK.
                        if (ip.isEmpty()) {
                            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8",
                                formPage("IP adresa je obavezna."))
                        }

                        // The user and password are percent-encoded, so characters such as @ or :
                        // cannot split the URL. A password is used only when a user is given. For
                        // example, user "admin" with password "a@b" gives "admin:a%40b@".
                        val auth = if (user.isNotEmpty()) "${Uri.encode(user)}:${Uri.encode(pass)}@" else ""
                        val url = "rtsp://$auth$ip:$port$path"
                        val finalName = if (name.isNotEmpty()) name else "Kamera $ip"

                        // The save and the status update are queued on the main thread in this
                        // order, and the response is returned without waiting for either.
                        runOnUiThread { CameraStore.add(this@QrPairActivity, finalName, url) }
                        onCameraAdded(finalName)

                        newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8",
                            successPage(finalName))
                    }
                    else -> newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8",
                        formPage(null))
                }
            } catch (e: Exception) {
                // Any exception while handling a request becomes a plain-text 500 response
                // carrying its message.
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error: ${e.message}")
            }
        }
    }
}
