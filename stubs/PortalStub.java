/*
 * Stand-in for the portal at ServerConfig.baseUrl, which can't be had here: a small working
 * replacement on the JDK's HTTP server, on loopback, serving only what the app calls. Its users
 * come from stubs/users.txt; its SMS gateway is its console, where it prints each code.
 * Start: java -cp <android-all jar, for org.json> stubs/PortalStub.java [port]   (the README has it)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalStub {
    static final int FAILURES_BEFORE_CAPTCHA = 3;
    /** Digits 0-9 on a 3x5 grid, read row by row. */
    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
            "111101111001111"};

    static class Session {
        String user;
        String smsCode;
        boolean signedIn;
    }

    final HttpServer server;
    final PrintStream console;
    final SecureRandom random = new SecureRandom();
    final Map<String, String[]> users = new HashMap<>();
    final Map<String, Integer> failures = new HashMap<>();
    final Map<String, String> lastLogin = new HashMap<>();
    final Map<String, String> lastFailure = new HashMap<>();
    final Map<String, String> captchaOf = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** csId to the captcha's text. */
    public final Map<String, String> captchas = new HashMap<>();
    /** Username to the device token its last login sent. */
    public final Map<String, String> pushTokens = new HashMap<>();

    public PortalStub(int port, PrintStream console) throws IOException {
        this.console = console;
        for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 5 && !f[0].startsWith("#")) {
                users.put(f[0], new String[]{f[1], f[2], f[3], f[4]});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mFaturaGUI/NewNativeHandler", this::handle);
        server.createContext("/yonetim/captchaImg", this::captchaImage);
        server.createContext("/mobil-side/", this::page);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Charset charset = type != null && type.contains("charset=")
                ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
        Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), charset), charset);
        try {
            JSONObject parameters = new JSONObject(form.getOrDefault("parameters", "{}"));
            if ("login".equals(form.get("operation"))) {
                login(exchange, parameters);
            } else if ("checkSms".equals(form.get("operation"))) {
                checkSms(exchange, parameters);
            } else {
                send(exchange, 400, "text/plain", "unknown operation");
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", "bad parameters");
        }
    }

    void login(HttpExchange exchange, JSONObject parameters) throws IOException, JSONException {
        String username = parameters.optString("username");
        String[] user = users.get(username);
        String csId = captchaOf.get(username);
        String msg = null;
        if (csId != null && !captchas.get(csId).equals(parameters.optString("userCaptchaText"))) {
            msg = "Doğrulama kodu hatalı.";
        } else if (user == null || !user[0].equals(parameters.optString("password"))) {
            msg = "Kullanıcı kodu veya şifre hatalı.";
        }
        JSONObject data = new JSONObject();
        if (msg != null) {
            if (user != null) {
                lastFailure.put(username, now());
            }
            if (failures.merge(username, 1, Integer::sum) >= FAILURES_BEFORE_CAPTCHA && csId == null) {
                csId = UUID.randomUUID().toString();
                captchas.put(csId, digits(5));
                captchaOf.put(username, csId);
            }
            data.put("captchaRequired", csId != null);
            if (csId != null) {
                data.put("csId", csId);
            }
            reply(exchange, false, msg, data);
            return;
        }
        failures.remove(username);
        captchas.remove(captchaOf.remove(username));
        pushTokens.put(username, parameters.optString("pushNotificationToken"));
        Session session = new Session();
        session.user = username;
        boolean sms = user[3].equals("on");
        if (sms) {
            session.smsCode = digits(6);
            console.println("SMS to " + username + ": " + session.smsCode);
        } else {
            signIn(session);
        }
        String cookie = UUID.randomUUID().toString();
        sessions.put(cookie, session);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + cookie + "; Path=/");
        reply(exchange, true, "", data.put("captchaRequired", false).put("twoFactorAuth", sms));
    }

    void checkSms(HttpExchange exchange, JSONObject parameters) throws IOException, JSONException {
        Session session = session(exchange);
        if (session == null || session.smsCode == null) {
            reply(exchange, false, "Oturum bulunamadı, lütfen yeniden giriş yapın.", new JSONObject());
        } else if (!session.smsCode.equals(parameters.optString("smsActivationKey"))) {
            lastFailure.put(session.user, now());
            reply(exchange, false, "SMS kodu hatalı.", new JSONObject());
        } else {
            session.smsCode = null;
            String previousLogin = signIn(session);
            String[] user = users.get(session.user);
            reply(exchange, true, "", new JSONObject().put("lastSuccessfullLoginTime", previousLogin)
                    .put("lastUnsuccessfullAccessTime", lastFailure.getOrDefault(session.user, "-"))
                    .put("name", user[1]).put("surname", user[2]));
        }
    }

    /** Signs the session in and gives the user's previous successful login time. */
    String signIn(Session session) {
        session.signedIn = true;
        String previous = lastLogin.put(session.user, now());
        return previous == null ? "-" : previous;
    }

    synchronized void captchaImage(HttpExchange exchange) throws IOException {
        Map<String, String> query = fields(String.valueOf(exchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8);
        String csId = query.get("cid");
        if (!captchas.containsKey(csId)) {
            send(exchange, 404, "text/plain", "no such captcha");
            return;
        }
        if ("refresh".equals(query.get("cmd"))) {
            captchas.put(csId, digits(5));
        }
        String text = captchas.get(csId);
        int scale = 6;
        BufferedImage image = new BufferedImage((text.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int column = x / scale - 1, row = y / scale - 1;
                String glyph = DIGITS[text.charAt(Math.max(0, column / 4)) - '0'];
                boolean ink = column >= 0 && column % 4 < 3 && row >= 0 && row < 5
                        && glyph.charAt(row * 3 + column % 4) == '1';
                image.setRGB(x, y, ink ? 0x1A237E : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    synchronized void page(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        if (session == null || !session.signedIn) {
            send(exchange, 401, "text/plain; charset=utf-8", "Oturum açılmamış.");
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Portal</title></head><body><h1>Portal</h1><p>Cihaz: <span id=\"token\">-</span></p>"
                + "<ul id=\"notifications\"></ul><button onclick=\"JSInterface.logoutApp()\">Çıkış</button><script>"
                + "function setDeviceToken(token) { document.getElementById('token').textContent = token; }"
                + "var libEfp_handleNotification = { handlePushNotification: function (body) {"
                + " var item = document.createElement('li'); item.textContent = body;"
                + " document.getElementById('notifications').appendChild(item); } };</script></body></html>");
    }

    Session session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : String.valueOf(cookies).split(";\\s*")) {
            if (cookie.startsWith("JSESSIONID=")) {
                return sessions.get(cookie.substring(11));
            }
        }
        return null;
    }

    void reply(HttpExchange exchange, boolean success, String msg, JSONObject data) throws IOException, JSONException {
        JSONObject answer = new JSONObject().put("success", success).put("msg", msg).put("data", data);
        send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    /** The fields of a form body or a query: name=value pairs joined by &, URL-encoded. */
    static Map<String, String> fields(String text, Charset charset) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
        }
        return fields;
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    String digits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
    }

    public static void main(String[] args) throws IOException {
        PortalStub portal = new PortalStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080, System.out);
        System.out.println("Portal stand-in at " + portal.url());
    }
}
