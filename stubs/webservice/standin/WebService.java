/*
 * Stand-in for the SDK's web service, which cannot be had here: a plain HTTP server on a loopback
 * port. It answers what the SDK asks under /api from the request it gets and from the apps in
 * data.properties beside it, and keeps the analytics that it receives.
 * Start it from the project root: java stubs/webservice/standin/WebService.java [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebService {

    static final String DIR = "stubs/webservice/standin/";
    private static final String JSON = "application/json";

    private final Properties data = new Properties();
    private final HttpServer server;
    private final Set<String> clients = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, List<String>> kept = new ConcurrentHashMap<>();

    public WebService(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(DIR + "data.properties"))) {
            data.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8089"));
        System.out.println("stand-in web service on " + new WebService(port).start().url());
    }

    public WebService start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies posted to an analytics path, such as /api/analyticsEvents/<cid>/, oldest first. */
    public List<String> kept(String path) {
        return kept.getOrDefault(path, Collections.<String>emptyList());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("stand-in web service: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        Matcher m;
        try {
            if (path.equals("/api/syncClient/") && ex.getRequestMethod().equals("POST")) {
                syncClient(ex, body);
            } else if (match("/api/analytics(Clients|Sessions|Events)/[^/]+/", path) != null) {
                analytics(ex, path, body);
            } else if ((m = match("/api/_sdk/videoAd/([^/]+)/settings/", path)) != null) {
                adSettings(ex, appById(m.group(1)));
            } else if ((m = match("/api/_sdk/videoAd/([^/]+)/videoUrl/", path)) != null) {
                videoUrl(ex, appById(m.group(1)));
            } else if ((m = match("/media/([\\w.-]+)", path)) != null) {
                file(ex, m.group(1), "video/mp4");
            } else if ((m = match("/api/apps/([^/]+)/(crossPromotionGroups|videoGalleries)/Android/buttonIcon/.*", path)) != null
                    && appById(m.group(1)) != null) {
                file(ex, m.group(2) + ".png", "image/png");
            } else if ((m = match("/api/apps/([^/]+)/(crossPromotionGroups/Android|videoGalleries/[^/]+|videoAdsPostPlay/.+)/view/(.*)", path)) != null
                    && appById(m.group(1)) != null) {
                page(ex, m.group(2), m.group(3));
            } else {
                send(ex, 404, JSON, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** A known key gets the publisher, app and client records; the client keeps its ID or gets one. */
    private void syncClient(HttpExchange ex, String body) throws IOException {
        String clientID = ex.getRequestHeaders().getFirst("FP-ClientID");
        if (clientID != null && !clients.contains(clientID)) {
            send(ex, 445, "text/plain", "unknown client " + clientID);
            return;
        }
        Matcher key = Pattern.compile("\"appKey\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        String app = key.find() ? appByKey(key.group(1)) : null;
        if (app == null) {
            send(ex, 447, JSON, "{\"error\":\"wrong app key\"}");
            return;
        }
        if (clientID == null) {
            clientID = UUID.randomUUID().toString();
            clients.add(clientID);
        }
        send(ex, 200, JSON, "[[\"/publishers\",{\"services\":" + list(get(app, "services")) + "}],"
                + "[\"/apps\",{\"name\":" + quote(get(app, "name"))
                + ",\"analytics_block\":" + get(app, "analytics_block")
                + ",\"useParentalGate\":" + get(app, "useParentalGate") + "}],"
                + "[\"/apiClients\",{\"uid\":" + quote(clientID) + ",\"appID\":" + quote(get(app, "appID")) + "}]]");
    }

    /** A POST is kept; a GET lists what the path kept. */
    private void analytics(HttpExchange ex, String path, String body) throws IOException {
        if (ex.getRequestMethod().equals("GET")) {
            send(ex, 200, JSON, "[" + String.join(",", kept(path)) + "]");
            return;
        }
        List<String> bodies = kept.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<String>()));
        bodies.add(body);
        send(ex, 200, JSON, "{\"received\":" + bodies.size() + "}");
    }

    private void adSettings(HttpExchange ex, String app) throws IOException {
        if (app == null || get(app, "ad.interaction") == null) {
            send(ex, 404, JSON, "{\"error\":\"no video ad settings\"}");
            return;
        }
        send(ex, 200, JSON, "{\"app_id\":" + quote(get(app, "appID"))
                + ",\"app_store\":" + quote(get(app, "ad.app_store"))
                + ",\"interaction\":" + quote(get(app, "ad.interaction"))
                + ",\"enabled\":" + get(app, "ad.enabled")
                + ",\"use_age_mediation\":" + get(app, "ad.use_age_mediation")
                + ",\"default_age\":" + list(get(app, "ad.default_age")) + "}");
    }

    /** The video at the request's counter; the answer's counter names the next one, 0 after the last. */
    private void videoUrl(HttpExchange ex, String app) throws IOException {
        if (app == null || get(app, "videos") == null) {
            send(ex, 404, JSON, "{\"error\":\"no video\"}");
            return;
        }
        String[] videos = get(app, "videos").split(";");
        Matcher counter = Pattern.compile("(^|&)counter=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
        int index = counter.find() ? Integer.parseInt(counter.group(2)) % videos.length : 0;
        String[] video = videos[index].trim().split(" ");
        StringBuilder json = new StringBuilder("{\"url\":" + quote("http://" + ex.getRequestHeaders().getFirst("Host") + "/media/" + video[3])
                + ",\"counter\":" + (index + 1) % videos.length
                + ",\"video_provider_id\":" + quote(video[0])
                + ",\"selected_entity_uid\":" + quote(video[1])
                + ",\"source\":" + quote(video[2]));
        if (get(app, "ab.scheduler") != null) {
            String[] scheduler = get(app, "ab.scheduler").split(" ");
            json.append(",\"is_ab_testing_enabled\":true,\"scheduler\":{\"start_delay\":").append(quote(scheduler[0]))
                    .append(",\"video_interval\":").append(quote(scheduler[1]))
                    .append(",\"loop_interval\":").append(quote(scheduler[2])).append("}")
                    .append(",\"interaction\":").append(quote(get(app, "ab.interaction")))
                    .append(",\"skippable_duration\":").append(quote(get(app, "ab.skippable_duration")))
                    .append(",\"replay_enabled\":").append(quote(get(app, "ab.replay_enabled")));
        }
        send(ex, 200, JSON, json.append("}").toString());
    }

    /** The post-play page's buttons call the SDK's JavaScript interface. */
    private void page(HttpExchange ex, String feature, String rest) throws IOException {
        String html = "<html><body><h1>" + feature + "</h1><p>" + rest + "</p>";
        if (feature.startsWith("videoAdsPostPlay/")) {
            html += "<button onclick=\"NativeApp.onLeftButtonClicked()\">Replay</button>"
                    + "<button onclick=\"NativeApp.onRightButtonTapped()\">Continue</button>";
        }
        send(ex, 200, "text/html", html + "</body></html>");
    }

    private void file(HttpExchange ex, String name, String type) throws IOException {
        send(ex, 200, type, Files.readAllBytes(Paths.get(DIR + name)));
    }

    private String appByKey(String appKey) {
        return appWhere("appKey", appKey);
    }

    private String appById(String appID) {
        return appWhere("appID", appID);
    }

    private String appWhere(String field, String value) {
        for (String app : data.getProperty("apps").split(",")) {
            if (value.equals(get(app, field))) {
                return app;
            }
        }
        return null;
    }

    private String get(String app, String field) {
        return data.getProperty(app + "." + field);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String list(String values) {
        List<String> quoted = new ArrayList<>();
        for (String v : values.split(",")) {
            quoted.add(quote(v.trim()));
        }
        return "[" + String.join(",", quoted) + "]";
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
