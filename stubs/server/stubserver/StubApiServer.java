/*
 * Stand-in for the app's API server, for runs and tests here. Answers the calls the app makes
 * under /api/v1/ on 127.0.0.1 from the data in StubStore, seeded from stubs/seed.json. Uses only the JDK's HTTP server and Gson.
 *
 * From a test:  StubApiServer server = StubApiServer.start(0, Path.of("stubs/seed.json"));
 *               ... server.getBaseUrl() ... server.findRow("acme", "Task", 1) ... server.stop();
 * From a shell: java -cp <classes>:gson-2.10.1.jar stubserver.StubApiServer [--port 8089] [--seed stubs/seed.json]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubApiServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String BASE_PATH = "/api/v1/";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern SYNCHRONIZATION = Pattern.compile("synchronization/(-?\\d+)");
    private static final Pattern TASK_PHOTO = Pattern.compile("tasks/(-?\\d+)/photo");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?[;\\s]name=\"([^\"]*)\"");

    /** A failed call: answered as {"status":"fail","message":..,"data":null,"code":code}. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private volatile HttpServer http;
    private final InetSocketAddress address;
    private final ExecutorService executor;
    private final Path seedFile;
    private volatile StubStore store;
    private final String baseUrl;
    private volatile boolean logging;

    private StubApiServer(HttpServer http, ExecutorService executor, Path seedFile, StubStore store, String baseUrl) {
        this.http = http;
        this.address = http.getAddress();
        this.executor = executor;
        this.seedFile = seedFile;
        this.store = store;
        this.baseUrl = baseUrl;
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1 (port 0: any free port) with the data of the seed file. */
    public static StubApiServer start(int port, Path seedFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        String baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + BASE_PATH;
        StubStore store;
        try {
            store = StubStore.load(seedFile, baseUrl);
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-api-server");
            thread.setDaemon(true);
            return thread;
        });
        StubApiServer server = new StubApiServer(http, executor, seedFile, store, baseUrl);
        server.serve(http);
        return server;
    }

    private void serve(HttpServer listening) {
        listening.createContext("/", this::handle);
        listening.setExecutor(executor);
        listening.start();
        http = listening;
    }

    /** "http://127.0.0.1:<port>/api/v1/" */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Drops every change and token: the data is the seed file's again. */
    public void reset() throws IOException {
        store = StubStore.load(seedFile, baseUrl);
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        executor.shutdownNow();
    }

    /**
     * false: stops listening, so connections are refused as by a server that is not running;
     * true: listens again on the same port, with the same data.
     */
    public synchronized void setAccepting(boolean accepting) throws IOException {
        if (!accepting && http != null) {
            http.stop(0);
            http = null;
        } else if (accepting && http == null) {
            serve(HttpServer.create(address, 0));
        }
    }

    /** Moves the company to another time zone, as a change the next pull reports. */
    public void setTimeZone(String company, String zoneId) {
        store.setTimeZone(company, ZoneId.of(zoneId));
    }

    /** A copy of the stored row with that id, or null. */
    public JsonObject findRow(String company, String collection, int id) {
        return store.findRow(company, collection, id);
    }

    /** Copies of the stored rows of the collection, by id. */
    public List<JsonObject> rows(String company, String collection) {
        return store.rows(company, collection);
    }

    /**
     * Sets one field of a stored row, as an edit on the server would, and bumps the version so the
     * next pull sends the row. Dates may be relative like in the seed ("now-1h", "today+3d 09:00").
     */
    public void updateRow(String company, String collection, int id, String field, Object value) {
        store.updateRow(company, collection, id, field, value);
    }

    /** The company's current sync version; it starts at the seconds since 2025 and each change adds 1. */
    public int getVersion(String company) {
        return store.version(company);
    }

    /** The push registration {"user_id","token","provider"} of the user, or null. */
    public JsonObject getPushToken(String company, int userId) {
        return store.pushToken(company, userId);
    }

    /** The bytes the server serves at that url (absolute, or relative to the base URL), or null. */
    public byte[] getFile(String company, String url) {
        return store.file(company, url);
    }

    /** Logs in as the user like GET authenticate does and answers the new token, or null. */
    public String createToken(String company, String username, String password) {
        StubStore.Company found = store.company(company);
        return found == null ? null : store.login(found, username, password);
    }

    /** Prints one line per call to stderr. */
    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        Path seed = Path.of("stubs/seed.json");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--seed") && i + 1 < args.length) {
                seed = Path.of(args[++i]);
            } else {
                System.err.println("usage: stubserver.StubApiServer [--port N (default 8089, 0 = any)] [--seed path (default stubs/seed.json)]");
                System.exit(2);
            }
        }
        StubApiServer server = start(port, seed);
        server.setLogging(true);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.getBaseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- calls

    private void handle(HttpExchange exchange) {
        int code;
        try {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!path.startsWith(BASE_PATH)) {
                    throw new ApiException(404, "no such call: " + exchange.getRequestMethod() + " " + path);
                }
                code = route(exchange, path.substring(BASE_PATH.length()));
            } catch (ApiException e) {
                code = sendJson(exchange, e.code, "fail", e.getMessage(), null);
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                code = sendJson(exchange, 400, "fail", "the body is not the JSON expected: " + e.getMessage(), null);
            } catch (Exception e) {
                code = sendJson(exchange, 500, "error", e.toString(), null);
            }
            if (logging) {
                System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
            }
        } catch (IOException e) {
            if (logging) {
                System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + e);
            }
        } finally {
            exchange.close();
        }
    }

    private int route(HttpExchange exchange, String path) throws IOException {
        Matcher synchronization = SYNCHRONIZATION.matcher(path);
        Matcher taskPhoto = TASK_PHOTO.matcher(path);
        if (path.equals("authenticate")) {
            return authenticate(exchange);
        } else if (path.equals("verifyToken")) {
            JsonObject data = new JsonObject();
            data.addProperty("user_id", session(exchange).userId());
            return sendJson(exchange, 200, "success", null, data);
        } else if (path.equals("logout")) {
            session(exchange);
            store.logout(token(exchange));
            return sendJson(exchange, 200, "success", null, null);
        } else if (path.equals("notification")) {
            StubStore.Session session = session(exchange);
            JsonObject body = jsonBody(exchange);
            String token = body.has("token") && !body.get("token").isJsonNull() ? body.get("token").getAsString() : "";
            if (token.isBlank()) {
                throw new ApiException(400, "token is missing");
            }
            String provider = body.has("provider") && !body.get("provider").isJsonNull() ? body.get("provider").getAsString() : null;
            return sendJson(exchange, 200, "success", null, store.registerPushToken(session, token, provider));
        } else if (path.equals("synchronization")) {
            StubStore.Session session = session(exchange);
            return sendJson(exchange, 200, "success", null, store.push(session.company(), jsonBody(exchange)));
        } else if (synchronization.matches()) {
            StubStore.Session session = session(exchange);
            int since = Math.max(0, parseInt(synchronization.group(1)));
            return sendJson(exchange, 200, "success", null, store.pull(session.company(), since));
        } else if (taskPhoto.matches()) {
            StubStore.Session session = session(exchange);
            byte[] jpeg = multipartPart(exchange, "attachment");
            if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
                throw new ApiException(400, "attachment is not a JPEG image");
            }
            JsonObject photo = store.addPhoto(session.company(), parseInt(taskPhoto.group(1)), jpeg);
            return sendJson(exchange, 200, "success", null, photo);
        } else if (path.startsWith("files/")) {
            StubStore.Session session = session(exchange);
            byte[] bytes = store.companyFile(session.company(), path);
            if (bytes == null) {
                throw new ApiException(404, "file not found");
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(path));
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return 200;
        }
        throw new ApiException(404, "no such call: " + exchange.getRequestMethod() + " " + BASE_PATH + path);
    }

    /** Basic credentials checked against the users of the company named by X-Company-Name. */
    private int authenticate(HttpExchange exchange) throws IOException {
        StubStore.Company company = store.company(exchange.getRequestHeaders().getFirst("X-Company-Name"));
        if (company == null) {
            throw new ApiException(401, StubStore.UNKNOWN_COMPANY);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = null;
            }
        }
        if (credentials == null || !credentials.contains(":")) {
            throw new ApiException(401, "username and password are required");
        }
        int colon = credentials.indexOf(':');
        String token = store.login(company, credentials.substring(0, colon), credentials.substring(colon + 1));
        if (token == null) {
            throw new ApiException(401, "username or password is incorrect");
        }
        JsonObject data = new JsonObject();
        data.addProperty("user_id", store.session(token).userId());
        data.addProperty("token", token);
        return sendJson(exchange, 200, "success", null, data);
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Token ", 0, 6)) {
            return null;
        }
        return authorization.substring(6).trim();
    }

    /** The session of the token in the Authorization header, within the company named (if any). */
    private StubStore.Session session(HttpExchange exchange) {
        String token = token(exchange);
        if (token == null || token.isEmpty()) {
            throw new ApiException(401, "token is missing");
        }
        StubStore.Session session = store.session(token);
        if (session == null) {
            throw new ApiException(401, "token is not valid");
        }
        String companyName = exchange.getRequestHeaders().getFirst("X-Company-Name");
        if (companyName != null && !companyName.isBlank() && !companyName.trim().equalsIgnoreCase(session.company().name)) {
            throw new ApiException(401, "token is not valid for company " + companyName.trim());
        }
        return session;
    }

    // ---------------------------------------------------------------- helpers

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiException(400, "not a number: " + value);
        }
    }

    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement json = JsonParser.parseString(body);
        if (!json.isJsonObject()) {
            throw new ApiException(400, "the body must be a JSON object");
        }
        return json.getAsJsonObject();
    }

    /** The content of the named part of a multipart/form-data body. */
    private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundaryMatcher = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")
                || !boundaryMatcher.find()) {
            throw new ApiException(400, "expected multipart/form-data with a boundary");
        }
        String boundary = boundaryMatcher.group(1) != null ? boundaryMatcher.group(1) : boundaryMatcher.group(2);
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            position += delimiter.length;
            if (startsWith(body, position, "--")) {
                break;
            }
            if (!startsWith(body, position, "\r\n")) {
                throw new ApiException(400, "malformed multipart body");
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), position);
            if (headersEnd < 0) {
                throw new ApiException(400, "malformed multipart body");
            }
            String headers = new String(body, position, headersEnd - position, StandardCharsets.ISO_8859_1);
            int contentStart = headersEnd + 4;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                throw new ApiException(400, "multipart body without closing boundary");
            }
            Matcher partName = PART_NAME.matcher(headers);
            if (partName.find() && partName.group(1).equals(name)) {
                return Arrays.copyOfRange(body, contentStart, contentEnd);
            }
            position = contentEnd + 2;
        }
        throw new ApiException(400, "part '" + name + "' is missing");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, int position, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return position + bytes.length <= data.length
                && Arrays.equals(data, position, position + bytes.length, bytes, 0, bytes.length);
    }

    private static String contentType(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".pdf")) {
            return "application/pdf";
        } else if (lower.endsWith(".doc")) {
            return "application/msword";
        }
        return "application/octet-stream";
    }

    /** One line, code last; the HTTP status equals the code. */
    private static int sendJson(HttpExchange exchange, int code, String status, String message, JsonElement data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        if (message != null) {
            body.addProperty("message", message);
        }
        body.add("data", data == null ? JsonNull.INSTANCE : data);
        body.addProperty("code", code);
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return code;
    }
}
