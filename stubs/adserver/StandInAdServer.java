// Stand-in for the ad server and the measurement server: one small HTTP server on 127.0.0.1, on a
// free port. It starts sessions for the SDK keys it is given, builds ads from the ad requests,
// serves placeholder media, and records the ad events it receives.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The constructor binds four paths on a free port, and every handler except media first checks the
 * sdk-key header through knownKey, which sends the 401 reply itself, so a handler that gets false
 * must return without sending again; sessionRequests counts every start-session call, whether its
 * key is known or not.
 */
public final class StandInAdServer {
    private static final String TEMPLATE = "<!DOCTYPE html><html><head>"
        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
        + "<title><%= titleText %></title><style>html, body { margin: 0; height: 100%; }</style></head>"
        + "<body class=\"{orientation} {adType}\" data-ad-unit=\"<%= adUnitID %>\" data-ctrl-only=\"{ctrlOnly}\">"
        + "<video id=\"adVideo\" src=\"<%= videoSrc %>\" playsinline></video>"
        + "<img src=\"<%= iconSrc %>\" width=\"64\" height=\"64\">"
        + "<h1><%= titleText %></h1><p><%= subtitleText %></p><p>Bundle: <%= bundleID %></p>"
        + "<button onclick=\"AdBridge.adClicked();AdBridge.openUrl('')\"><%= callToActionText %></button>"
        + "<button onclick=\"AdBridge.adDismissed()\">Close</button>"
        + "<script>"
        + "var video = document.getElementById('adVideo');"
        + "var quartile = 0, twoSeconds = false;"
        + "video.addEventListener('timeupdate', function () {"
        + " if (!twoSeconds && video.currentTime >= 2) { twoSeconds = true; AdBridge.adTwoSeconds(); }"
        + " var done = video.currentTime / video.duration;"
        + " if (quartile < 1 && done >= 0.25) { quartile = 1; AdBridge.adFirstQuartile(); }"
        + " if (quartile < 2 && done >= 0.5) { quartile = 2; AdBridge.adMidpoint(); }"
        + " if (quartile < 3 && done >= 0.75) { quartile = 3; AdBridge.adThirdQuartile(); }"
        + "});"
        + "video.addEventListener('ended', function () { AdBridge.adCompleted(); });"
        + "video.addEventListener('error', function () { AdBridge.adError('The video could not be played.'); });"
        + "document.body.addEventListener('dblclick', function () {"
        + " if (!video.ended) { if (video.paused) { video.play(); } else { video.pause(); } } });"
        + "video.muted = true;"
        + "video.play();"
        + "</script></body></html>";

    /** SDK keys whose sessions start; a test may change them. */
    public final Set<String> sdkKeys = ConcurrentHashMap.newKeySet();
    /** Ad unit IDs that get a "no fill" answer. */
    public final Set<String> noFillUnits = ConcurrentHashMap.newKeySet();
    public final AtomicInteger sessionRequests = new AtomicInteger();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger adCount = new AtomicInteger();
    private final HttpServer server;

    public StandInAdServer(String... sdkKeys) throws IOException {
        this.sdkKeys.addAll(List.of(sdkKeys));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/ads/startads", this::startSession);
        server.createContext("/api/ads/crosspromo", this::ad);
        server.createContext("/api/ads/event", this::event);
        server.createContext("/media/", this::media);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The names of the ad events received, in order. */
    public List<String> eventNames() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
    }

    private boolean knownKey(HttpExchange exchange) throws IOException {
        if (sdkKeys.contains(String.valueOf(exchange.getRequestHeaders().getFirst("sdk-key")))) {
            return true;
        }
        send(exchange, 401, "{\"reason\":\"Unknown SDK key.\"}");
        return false;
    }

    private void startSession(HttpExchange exchange) throws IOException {
        sessionRequests.incrementAndGet();
        if (knownKey(exchange)) {
            send(exchange, 200, "{}");
        }
    }

    private void ad(HttpExchange exchange) throws IOException {
        if (!knownKey(exchange)) {
            return;
        }
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            String unit = request.getString("adUnitID");
            if (noFillUnits.contains(unit)) {
                send(exchange, 404, new JSONObject().put("reason", "No fill for ad unit " + unit + ".").toString());
                return;
            }
            String adType = request.getString("adType");
            String media = url() + "/media/" + unit + "-";
            JSONObject reply = new JSONObject()
                .put("adID", "ad-" + adCount.incrementAndGet())
                .put("adUnitID", unit)
                .put("adType", adType)
                .put("isCTRLOnly", request.getBoolean("isCTRLOnly"))
                .put("template", TEMPLATE.replace("{orientation}", request.getString("orientation"))
                    .replace("{adType}", adType)
                    .replace("{ctrlOnly}", String.valueOf(request.getBoolean("isCTRLOnly"))))
                .put("media", new JSONObject().put("portrait", media + "portrait.mp4").put("landscape", media + "landscape.mp4"))
                .put("appIcon", url() + "/media/icon.png")
                .put("appName", "Fish & Reel <" + adType + ">")
                .put("appSubtitle", "Catch \"big\" ones")
                .put("cta", "Install")
                .put("bundle", "com.example.fishreel")
                .put("appStore", "https://play.google.com/store/apps/details?id=com.example.fishreel");
            send(exchange, 200, reply.toString());
        } catch (Exception e) {
            send(exchange, 400, "{}");
        }
    }

    private void event(HttpExchange exchange) throws IOException {
        if (!knownKey(exchange)) {
            return;
        }
        try {
            events.add(new JSONObject(read(exchange.getRequestBody())).getString("event"));
            send(exchange, 200, "{}");
        } catch (Exception e) {
            send(exchange, 400, "{}");
        }
    }

    private void media(HttpExchange exchange) throws IOException {
        send(exchange, 200, "placeholder media " + exchange.getRequestURI().getPath());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
