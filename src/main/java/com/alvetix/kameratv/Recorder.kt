package com.alvetix.kameratv

import android.content.Context
import android.os.Environment
import android.util.Base64
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import kotlin.concurrent.thread

/**
 * Records one camera at a time with its own small RTSP client: DESCRIBE, SETUP and PLAY over TCP
 * interleaved, then the H.264 it receives written as Annex-B to a .h264 file in the app's movies
 * folder, SPS and PPS from the SDP first.
 */
object Recorder {
    private val START_CODE = byteArrayOf(0, 0, 0, 1)

    @Volatile private var current: Session? = null

    fun isRecording(): Boolean = current != null

    /** Starts recording [url]; gives null, or the error when the camera can't be recorded. */
    fun start(ctx: Context, url: String): String? {
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: ctx.filesDir
        val file = File(dir, "kamera_${System.currentTimeMillis()}.h264")
        // The network runs on the recording thread; the caller waits only for the handshake.
        val result = ArrayBlockingQueue<Any>(1)
        thread(name = "Recorder") {
            val session = try {
                Session(url, file)
            } catch (e: Exception) {
                result.put(e.message ?: e.toString())
                return@thread
            }
            result.put(session)
            session.pump()
        }
        return when (val r = result.take()) {
            is Session -> { current = r; null }
            else -> r as String
        }
    }

    /** Stops the recording (TEARDOWN); gives the saved file's path, or null when nothing was written. */
    fun stop(ctx: Context): String? {
        val s = current ?: return null
        current = null
        s.close()
        return s.file.takeIf { it.length() > 0 }?.absolutePath
    }

    private class Session(url: String, val file: File) {
        private val uri = URI(url)
        private val user = uri.userInfo?.substringBefore(':').orEmpty()
        private val pass = uri.userInfo?.substringAfter(':', "").orEmpty()
        // Requests name the stream without the credentials.
        private val base = if (uri.rawUserInfo == null) url else url.replaceFirst("${uri.rawUserInfo}@", "")
        private val socket = Socket()
        private val input: DataInputStream
        private val out: OutputStream
        private var cseq = 0
        private var session: String? = null
        private var challenge: String? = null
        private val worker = Thread.currentThread()

        init {
            try {
                socket.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 554), 5000)
                socket.soTimeout = 10000
                input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                val describe = request("DESCRIBE", base, "Accept: application/sdp\r\n")
                // The H.264 video section of the SDP: its control URL and SPS/PPS.
                val video = describe.body.split("\nm=").firstOrNull { it.startsWith("video") && it.contains("H264") }
                    ?: throw IOException("no H.264 track")
                val control = Regex("a=control:(\\S+)").find(video)?.groupValues?.get(1)
                val contentBase = describe.headers["content-base"] ?: base
                val track = when {
                    control == null || control == "*" -> contentBase
                    control.startsWith("rtsp://") -> control
                    else -> contentBase.trimEnd('/') + "/" + control
                }
                val setup = request("SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n")
                session = setup.headers["session"]?.substringBefore(';')
                request("PLAY", base, "Range: npt=0.000-\r\n")
                socket.soTimeout = 0
                out = FileOutputStream(file)
                Regex("sprop-parameter-sets=([^;\\s]+)").find(video)?.groupValues?.get(1)?.split(',')?.forEach {
                    out.write(START_CODE)
                    out.write(Base64.decode(it, Base64.DEFAULT))
                }
            } catch (e: Exception) {
                socket.close()
                throw e
            }
        }

        private class Response(val status: Int, val headers: Map<String, String>, val body: String)

        /** Sends a request; a 401 with a Digest challenge is answered once. Throws unless 200. */
        private fun request(method: String, url: String, extra: String): Response {
            var resp: Response
            do {
                send(method, url, extra)
                resp = read()
                val retry = resp.status == 401 && challenge == null && user.isNotEmpty()
                if (retry) challenge = resp.headers["www-authenticate"]
            } while (retry)
            if (resp.status != 200) throw IOException("$method: RTSP ${resp.status}")
            return resp
        }

        private fun send(method: String, url: String, extra: String) {
            val sb = StringBuilder("$method $url RTSP/1.0\r\nCSeq: ${++cseq}\r\nUser-Agent: KameraTV\r\n")
            session?.let { sb.append("Session: $it\r\n") }
            challenge?.let { sb.append("Authorization: ${digest(it, method, url)}\r\n") }
            socket.getOutputStream().write("$sb$extra\r\n".toByteArray())
        }

        private fun digest(challenge: String, method: String, url: String): String {
            fun param(name: String) = Regex("$name=\"([^\"]*)\"").find(challenge)?.groupValues?.get(1).orEmpty()
            fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
            val realm = param("realm")
            val nonce = param("nonce")
            val response = md5("${md5("$user:$realm:$pass")}:$nonce:${md5("$method:$url")}")
            return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$url\", response=\"$response\""
        }

        /** Reads an RTSP message whose first byte may already have been read. */
        private fun read(first: Int = input.read()): Response {
            // A request from the camera has no status: -1.
            val status = line(first).split(' ').getOrNull(1)?.toIntOrNull() ?: -1
            val headers = HashMap<String, String>()
            while (true) {
                val l = line(input.read())
                if (l.isEmpty()) break
                headers[l.substringBefore(':').trim().lowercase()] = l.substringAfter(':').trim()
            }
            val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0)
            input.readFully(body)
            return Response(status, headers, String(body))
        }

        private fun line(first: Int): String {
            val sb = StringBuilder()
            var c = first
            while (c >= 0 && c != '\n'.code) {
                if (c != '\r'.code) sb.append(c.toChar())
                c = input.read()
            }
            if (c < 0 && sb.isEmpty()) throw IOException("connection closed")
            return sb.toString()
        }

        /** Writes what arrives on the video channel until the connection ends. */
        fun pump() {
            try {
                while (true) {
                    val b = input.read()
                    if (b < 0) break
                    if (b != '$'.code) { read(b); continue } // an RTSP answer, e.g. to TEARDOWN
                    val channel = input.readUnsignedByte()
                    val packet = ByteArray(input.readUnsignedShort())
                    input.readFully(packet)
                    if (channel == 0) writeRtp(packet)
                }
            } catch (_: Exception) {
                // closed by stop() or by the camera, or a broken packet
            } finally {
                out.close()
            }
        }

        /** Unpacks H.264 from one RTP packet: single NAL unit, STAP-A or FU-A. */
        private fun writeRtp(p: ByteArray) {
            var off = 12 + 4 * (p[0].toInt() and 0x0F)
            if (p[0].toInt() and 0x10 != 0) off += 4 + 4 * (((p[off + 2].toInt() and 0xFF) shl 8) or (p[off + 3].toInt() and 0xFF))
            if (off >= p.size) return
            val nal = p[off].toInt() and 0xFF
            when (nal and 0x1F) {
                in 1..23 -> { out.write(START_CODE); out.write(p, off, p.size - off) }
                24 -> {
                    var i = off + 1
                    while (i + 2 <= p.size) {
                        val size = ((p[i].toInt() and 0xFF) shl 8) or (p[i + 1].toInt() and 0xFF)
                        out.write(START_CODE); out.write(p, i + 2, size)
                        i += 2 + size
                    }
                }
                28 -> {
                    val fu = p[off + 1].toInt() and 0xFF
                    // The start fragment carries the NAL header: the indicator's F/NRI with the type.
                    if (fu and 0x80 != 0) { out.write(START_CODE); out.write((nal and 0xE0) or (fu and 0x1F)) }
                    out.write(p, off + 2, p.size - off - 2)
                }
            }
        }

        /** TEARDOWN, then closes the connection and waits until the file is complete. */
        fun close() {
            thread { try { send("TEARDOWN", base, "") } catch (_: IOException) {} }.join(3000)
            socket.close()
            worker.join(3000)
        }
    }
}
