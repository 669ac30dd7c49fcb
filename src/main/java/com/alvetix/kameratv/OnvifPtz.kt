package com.alvetix.kameratv

import android.net.Uri
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread

/**
 * ONVIF over SOAP: the stream URI of a found camera and short PTZ moves. Each call runs on its
 * own thread and signs with a WS-Security UsernameToken (PasswordDigest) when a user is given.
 */
object OnvifPtz {
    private const val MEDIA = "http://www.onvif.org/ver10/media/wsdl"
    private const val PTZ = "http://www.onvif.org/ver20/ptz/wsdl"
    private const val SCHEMA = "http://www.onvif.org/ver10/schema"
    private const val WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
    private const val WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
    private const val DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest"

    /** A camera's ONVIF device service and the credentials from its saved URL. */
    data class Cam(val host: String, val user: String, val pass: String) {
        val service: String get() = "http://$host/onvif/device_service"
    }

    /** Host and credentials from a camera URL; null when it has no host. */
    fun parse(url: String): Cam? = try {
        val uri = URI(url)
        val info = uri.userInfo.orEmpty()
        uri.host?.let { Cam(it, info.substringBefore(':'), info.substringAfter(':', "")) }
    } catch (e: Exception) {
        null
    }

    /** GetProfiles, then GetStreamUri of the first profile; the URI gets the credentials put in. */
    fun fetchStreamUri(xAddr: String, user: String, pass: String, cb: (String?, String?) -> Unit) {
        thread {
            try {
                val token = profileToken(xAddr, user, pass)
                val resp = soap(xAddr, user, pass, "<GetStreamUri xmlns=\"$MEDIA\"><StreamSetup>" +
                    "<Stream xmlns=\"$SCHEMA\">RTP-Unicast</Stream><Transport xmlns=\"$SCHEMA\"><Protocol>RTSP</Protocol>" +
                    "</Transport></StreamSetup><ProfileToken>$token</ProfileToken></GetStreamUri>")
                val uri = Regex("<(?:\\w+:)?Uri>([^<]+)<").find(resp)?.groupValues?.get(1)?.replace("&amp;", "&")
                    ?: throw IOException("no stream URI")
                val creds = if (user.isNotEmpty()) "${Uri.encode(user)}:${Uri.encode(pass)}@" else ""
                cb(uri.replaceFirst("://", "://$creds"), null)
            } catch (e: Exception) {
                cb(null, e.message ?: e.toString())
            }
        }
    }

    /** ContinuousMove at the given speeds (-1..1), then Stop after [ms]; cb gets null or the error. */
    fun nudge(cam: Cam, pan: Float, tilt: Float, zoom: Float, ms: Long, cb: (String?) -> Unit) {
        thread {
            try {
                val token = profileToken(cam.service, cam.user, cam.pass)
                soap(cam.service, cam.user, cam.pass, "<ContinuousMove xmlns=\"$PTZ\"><ProfileToken>$token</ProfileToken>" +
                    "<Velocity><PanTilt xmlns=\"$SCHEMA\" x=\"$pan\" y=\"$tilt\"/><Zoom xmlns=\"$SCHEMA\" x=\"$zoom\"/>" +
                    "</Velocity></ContinuousMove>")
                Thread.sleep(ms)
                soap(cam.service, cam.user, cam.pass, "<Stop xmlns=\"$PTZ\"><ProfileToken>$token</ProfileToken>" +
                    "<PanTilt>true</PanTilt><Zoom>true</Zoom></Stop>")
                cb(null)
            } catch (e: Exception) {
                cb(e.message ?: e.toString())
            }
        }
    }

    private fun profileToken(service: String, user: String, pass: String): String {
        val resp = soap(service, user, pass, "<GetProfiles xmlns=\"$MEDIA\"/>")
        return Regex("Profiles[^>]*token=\"([^\"]+)\"").find(resp)?.groupValues?.get(1)
            ?: throw IOException("no media profile")
    }

    private fun soap(service: String, user: String, pass: String, body: String): String {
        val conn = URL(service).openConnection() as HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 6000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
        val envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">" +
            "${security(user, pass)}<s:Body>$body</s:Body></s:Envelope>"
        try {
            conn.outputStream.use { it.write(envelope.toByteArray()) }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A SOAP fault carries its reason in a Text element.
            if (code >= 400) throw IOException(Regex("<(?:\\w+:)?Text[^>]*>([^<]+)<").find(text)?.groupValues?.get(1) ?: "HTTP $code")
            return text
        } finally {
            conn.disconnect()
        }
    }

    private fun security(user: String, pass: String): String {
        if (user.isEmpty()) return ""
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        // PasswordDigest = Base64(SHA-1(nonce + created + password))
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + pass.toByteArray())
        return "<s:Header><Security s:mustUnderstand=\"1\" xmlns=\"$WSSE\"><UsernameToken><Username>$user</Username>" +
            "<Password Type=\"$DIGEST\">${b64(digest)}</Password><Nonce>${b64(nonce)}</Nonce>" +
            "<Created xmlns=\"$WSU\">$created</Created></UsernameToken></Security></s:Header>"
    }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
}
