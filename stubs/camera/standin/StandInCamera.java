/*
 * Stand-in IP camera: a plain replacement of the device for KameraTV's tests and tries, not a real
 * camera. On the address it is given it serves
 *  - RTSP on 554: OPTIONS, DESCRIBE (SDP with one H.264 track and its sprop-parameter-sets), SETUP
 *    (TCP interleaved), PLAY (made-up H.264 NAL units over RTP: single NAL units and FU-A),
 *    TEARDOWN; with a user set, Digest authentication on every request;
 *  - ONVIF SOAP on 80 at /onvif/device_service: GetProfiles, GetStreamUri, ContinuousMove and Stop,
 *    with the WS-Security UsernameToken digest checked; each PTZ move is printed;
 *  - WS-Discovery: answers a Probe to 239.255.255.250:3702 with its XAddrs and name scope.
 * Mode "plain" has no ONVIF; mode "xm" has no ONVIF and the XM port 34567 open.
 *
 * Run: java stubs/camera/standin/StandInCamera.java <address> <user> <password> <name> [onvif|plain|xm]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInCamera implements Closeable {
    /** The camera's H.264 parameter sets, given in the SDP. */
    public static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xd9, 0x00, (byte) 0xa0, 0x47, (byte) 0xfe, (byte) 0xc8};
    public static final byte[] PPS = {0x68, (byte) 0xce, 0x38, (byte) 0x80};
    private static final String PROFILE = "main";
    private static final int MTU = 1400;

    public final String address, user, password, name, mode;
    /** Each PTZ request, as printed: "ContinuousMove pan=.. tilt=.. zoom=.." or "Stop". */
    public final List<String> moves = new CopyOnWriteArrayList<>();
    /** NAL units sent so far by PLAY, over all sessions. */
    public volatile int nalsSent;

    private final List<Closeable> open = new ArrayList<>();
    private final Random random = new Random();
    private volatile boolean closed;

    public StandInCamera(String address, String user, String password, String name, String mode) throws IOException {
        this.address = address;
        this.user = user;
        this.password = password;
        this.name = name;
        this.mode = mode;
        InetAddress addr = InetAddress.getByName(address);
        ServerSocket rtsp = new ServerSocket(554, 50, addr);
        open.add(rtsp);
        accept(rtsp, true);
        if (mode.equals("xm")) {
            ServerSocket xm = new ServerSocket(34567, 50, addr);
            open.add(xm);
            accept(xm, false);
        }
        if (mode.equals("onvif")) {
            HttpServer http = HttpServer.create(new InetSocketAddress(addr, 80), 0);
            http.createContext("/onvif/device_service", this::serveOnvif);
            http.start();
            open.add(() -> http.stop(0));
            NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
            // Discovery only where the address stands on an interface, the multicast group's way in.
            if (ni != null) {
                MulticastSocket ms = new MulticastSocket(3702);
                ms.joinGroup(new InetSocketAddress("239.255.255.250", 3702), ni);
                open.add(ms);
                new Thread(() -> serveDiscovery(ms)).start();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: StandInCamera <address> <user> <password> <name> [onvif|plain|xm]");
            System.exit(2);
        }
        StandInCamera cam = new StandInCamera(args[0], args[1], args[2], args[3], args.length > 4 ? args[4] : "onvif");
        System.out.println("Stand-in camera \"" + cam.name + "\" (" + cam.mode + "): rtsp://" + cam.address + ":554/"
            + PROFILE + (cam.mode.equals("onvif") ? ", ONVIF http://" + cam.address + "/onvif/device_service" : ""));
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        for (Closeable c : open) c.close();
    }

    private void accept(ServerSocket server, boolean rtsp) {
        new Thread(() -> {
            while (!closed) {
                try {
                    Socket s = server.accept();
                    if (rtsp) new Thread(() -> serveRtsp(s)).start();
                    else s.close();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    // ---- RTSP ----

    private void serveRtsp(Socket socket) {
        String nonce = Long.toHexString(random.nextLong());
        String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        Thread sender = null;
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = line(in)) != null) {
                Map<String, String> h = new HashMap<>();
                for (String l = line(in); l != null && !l.isEmpty(); l = line(in))
                    h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
                String[] req = requestLine.split(" ");
                String method = req[0], url = req[1], cseq = h.get("cseq");
                if (!user.isEmpty() && !digestValid(h.get("authorization"), method, nonce)) {
                    reply(out, cseq, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + name + "\", nonce=\"" + nonce + "\"\r\n", "");
                    continue;
                }
                switch (method) {
                    case "OPTIONS":
                        reply(out, cseq, "200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
                        break;
                    case "DESCRIBE":
                        reply(out, cseq, "200 OK", "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n", sdp(session));
                        break;
                    case "SETUP":
                        reply(out, cseq, "200 OK", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + ";timeout=60\r\n", "");
                        break;
                    case "PLAY":
                        reply(out, cseq, "200 OK", "Session: " + session + "\r\n", "");
                        if (sender == null) {
                            sender = new Thread(() -> stream(out));
                            sender.start();
                        }
                        break;
                    case "TEARDOWN":
                        reply(out, cseq, "200 OK", "Session: " + session + "\r\n", "");
                        return;
                    default:
                        reply(out, cseq, "405 Method Not Allowed", "", "");
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage
        } finally {
            if (sender != null) sender.interrupt();
        }
    }

    private String sdp(String session) {
        String profileLevel = String.format("%02X%02X%02X", SPS[1], SPS[2], SPS[3]);
        Base64.Encoder b64 = Base64.getEncoder();
        return "v=0\r\no=- " + session + " 1 IN IP4 " + address + "\r\ns=" + name + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id="
            + profileLevel + ";sprop-parameter-sets=" + b64.encodeToString(SPS) + "," + b64.encodeToString(PPS)
            + "\r\na=control:track1\r\n";
    }

    /** The n-th NAL unit of the stream: every tenth an IDR slice too big for one packet. */
    public static byte[] nal(int n) {
        byte[] b = new byte[n % 10 == 0 ? 3000 : 200 + n % 50];
        b[0] = (byte) (n % 10 == 0 ? 0x65 : 0x41);
        for (int i = 1; i < b.length; i++) b[i] = (byte) (n * 31 + i * 7 + 1);
        return b;
    }

    /** Sends NAL units over RTP on interleaved channel 0, 25 a second, until the connection ends. */
    private void stream(OutputStream out) {
        int seq = random.nextInt(0x10000), ssrc = random.nextInt();
        try {
            for (int n = 0; !closed && !Thread.currentThread().isInterrupted(); n++) {
                byte[] nal = nal(n);
                int ts = n * 3600;
                if (nal.length <= MTU) {
                    rtp(out, seq++, ts, ssrc, true, nal, 0, nal.length, null);
                } else {
                    // FU-A: indicator (F/NRI + type 28), header (start/end bits + NAL type).
                    for (int off = 1; off < nal.length; off += MTU) {
                        int len = Math.min(MTU, nal.length - off);
                        boolean first = off == 1, last = off + len == nal.length;
                        byte[] fu = {(byte) ((nal[0] & 0xE0) | 28), (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | (nal[0] & 0x1F))};
                        rtp(out, seq++, ts, ssrc, last, nal, off, len, fu);
                    }
                }
                nalsSent++;
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException e) {
            // TEARDOWN or the client closed
        }
    }

    private void rtp(OutputStream out, int seq, int ts, int ssrc, boolean marker, byte[] data, int off, int len, byte[] prefix)
            throws IOException {
        int pre = prefix == null ? 0 : prefix.length, size = 12 + pre + len;
        byte[] p = new byte[4 + size];
        p[0] = '$';
        p[1] = 0;
        p[2] = (byte) (size >> 8);
        p[3] = (byte) size;
        p[4] = (byte) 0x80;
        p[5] = (byte) ((marker ? 0x80 : 0) | 96);
        p[6] = (byte) (seq >> 8);
        p[7] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            p[8 + i] = (byte) (ts >> (24 - 8 * i));
            p[12 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        if (prefix != null) System.arraycopy(prefix, 0, p, 16, pre);
        System.arraycopy(data, off, p, 16 + pre, len);
        synchronized (out) {
            out.write(p);
        }
    }

    private void reply(OutputStream out, String cseq, String status, String headers, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers
            + (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n";
        synchronized (out) {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(b);
        }
    }

    private boolean digestValid(String auth, String method, String nonce) {
        if (auth == null || !auth.startsWith("Digest ")) return false;
        String ha1 = md5(user + ":" + name + ":" + password), ha2 = md5(method + ":" + param(auth, "uri"));
        return user.equals(param(auth, "username")) && nonce.equals(param(auth, "nonce"))
            && md5(ha1 + ":" + nonce + ":" + ha2).equals(param(auth, "response"));
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String param(String header, String key) {
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    // ---- ONVIF ----

    private void serveOnvif(HttpExchange ex) throws IOException {
        String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String body;
        if (!tokenValid(req)) {
            code = 400;
            body = fault("ter:NotAuthorized", "Sender not authorized");
        } else if (req.contains("GetProfiles")) {
            body = "<trt:GetProfilesResponse><trt:Profiles token=\"" + PROFILE + "\" fixed=\"true\"><tt:Name>" + name
                + "</tt:Name></trt:Profiles></trt:GetProfilesResponse>";
        } else if (req.contains("GetStreamUri") && PROFILE.equals(element(req, "ProfileToken"))) {
            body = "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://" + address + ":554/" + PROFILE
                + "</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse>";
        } else if (req.contains("ContinuousMove")) {
            move("ContinuousMove pan=" + attr(req, "PanTilt", "x") + " tilt=" + attr(req, "PanTilt", "y") + " zoom=" + attr(req, "Zoom", "x"));
            body = "<tptz:ContinuousMoveResponse/>";
        } else if (req.contains("Stop")) {
            move("Stop");
            body = "<tptz:StopResponse/>";
        } else {
            code = 400;
            body = fault("ter:ActionNotSupported", "Not supported here");
        }
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" "
            + "xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" "
            + "xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>"
            + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private void move(String move) {
        moves.add(move);
        System.out.println(name + ": PTZ " + move);
    }

    private static String fault(String subcode, String reason) {
        return "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode + "</s:Value></s:Subcode></s:Code>"
            + "<s:Reason><s:Text xml:lang=\"en\">" + reason + "</s:Text></s:Reason></s:Fault>";
    }

    /** PasswordDigest = Base64(SHA-1(nonce + created + password)), for this camera's user. */
    private boolean tokenValid(String req) {
        if (user.isEmpty()) return true;
        String nonce = element(req, "Nonce"), created = element(req, "Created"), digest = element(req, "Password");
        if (!user.equals(element(req, "Username")) || nonce == null || created == null || digest == null) return false;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(nonce));
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(digest);
        } catch (Exception e) {
            return false;
        }
    }

    private static String element(String xml, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String attr(String xml, String tag, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "\\s[^>]*\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "0";
    }

    // ---- WS-Discovery ----

    private void serveDiscovery(MulticastSocket ms) {
        byte[] buf = new byte[16384];
        try (DatagramSocket reply = new DatagramSocket(0, InetAddress.getByName(address))) {
            while (!closed) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ms.receive(p);
                String probe = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!probe.contains("Probe") || probe.contains("ProbeMatch")) continue;
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" "
                    + "xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" "
                    + "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header><w:MessageID>uuid:" + UUID.randomUUID()
                    + "</w:MessageID><w:RelatesTo>" + element(probe, "MessageID") + "</w:RelatesTo>"
                    + "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</w:Action></e:Header>"
                    + "<e:Body><d:ProbeMatches><d:ProbeMatch><d:Types>dn:NetworkVideoTransmitter</d:Types>"
                    + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8) + "</d:Scopes><d:XAddrs>http://" + address
                    + "/onvif/device_service</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch>"
                    + "</d:ProbeMatches></e:Body></e:Envelope>";
                byte[] b = xml.getBytes(StandardCharsets.UTF_8);
                reply.send(new DatagramPacket(b, b.length, p.getAddress(), p.getPort()));
            }
        } catch (IOException e) {
            // closed
        }
    }
}
