/*
 * Stand-in for the app's API server, for runs and tests here: the in-memory data behind
 * StubApiServer. Each company has its users' passwords, sessions, the entity collections the app
 * syncs, uploaded and seeded files and a sync version. Every row remembers the version that last
 * changed it, every deletion the version that removed it, so a pull can send what changed after a
 * given version. Loaded from the seed file at start; nothing is written back.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubStore {

    /** Collection -> its id field followed by its other NOT NULL fields (the app's tables). */
    static final Map<String, List<String>> COLLECTIONS = new LinkedHashMap<>();

    static {
        COLLECTIONS.put("Group", List.of("pm_group_id", "name"));
        COLLECTIONS.put("Location", List.of("pm_location_id", "name"));
        COLLECTIONS.put("Object", List.of("pm_object_id", "pm_group_id", "pm_subgroup_id", "pm_location_id", "name"));
        COLLECTIONS.put("Subgroup", List.of("pm_subgroup_id", "pm_group_id", "name"));
        COLLECTIONS.put("Department", List.of("rm_department_id", "name"));
        COLLECTIONS.put("Employee", List.of("rm_employee_id", "user_id"));
        COLLECTIONS.put("EmployeeDepartment", List.of("rm_employee_department_id", "rm_employee_id", "rm_department_id", "is_manager"));
        COLLECTIONS.put("Photo", List.of("tm_photo_id", "tm_task_id", "is_deployed", "created_datetime", "name"));
        COLLECTIONS.put("Task", List.of("tm_task_id", "rm_department_id", "pm_object_id", "title", "details", "created_datetime"));
        COLLECTIONS.put("TaskTaskType", List.of("tm_task_task_type_id", "tm_task_id", "tm_task_type_id"));
        COLLECTIONS.put("TaskTimeRegistration", List.of("tm_task_time_registration_id", "tm_task_id", "user_id", "start_datetime"));
        COLLECTIONS.put("TaskType", List.of("tm_task_type_id", "name"));
        COLLECTIONS.put("User", List.of("user_id", "username"));
    }

    /** Foreign key field -> the collection it points into. */
    static final Map<String, String> REFERENCES = Map.ofEntries(
            Map.entry("pm_group_id", "Group"), Map.entry("pm_subgroup_id", "Subgroup"),
            Map.entry("pm_location_id", "Location"), Map.entry("pm_object_id", "Object"),
            Map.entry("rm_department_id", "Department"), Map.entry("rm_employee_id", "Employee"),
            Map.entry("tm_task_id", "Task"), Map.entry("tm_task_type_id", "TaskType"),
            Map.entry("user_id", "User"), Map.entry("created_user_id", "User"));

    /** The app inserts and updates these; in pushes new rows carry negative local ids. */
    static final List<String> PUSHED = List.of("Task", "TaskTaskType", "TaskTimeRegistration");
    static final List<String> DELETED = List.of("Task", "TaskTaskType", "TaskTimeRegistration", "Photo");
    static final List<String> TASK_CHILDREN = List.of("TaskTaskType", "TaskTimeRegistration", "Photo");
    static final List<String> FLAGS = List.of("is_new", "is_modified", "is_deleted");

    static final DateTimeFormatter WIRE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    static final String UNKNOWN_COMPANY = "company does not exists or is not active";

    private static final Pattern RELATIVE_DATE = Pattern.compile("(now|today)((?:[+-]\\d+[dhm])*)(?: (\\d{1,2}):(\\d{2}))?");
    private static final Pattern DATE_OFFSET = Pattern.compile("([+-]\\d+)([dhm])");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger START_VERSION = new AtomicInteger();

    record Row(JsonObject data, int version) {
    }

    static final class Company {
        final String name;
        ZoneId zone;
        final Map<String, TreeMap<Integer, Row>> rows = new HashMap<>();
        final Map<String, Map<Integer, Integer>> deletions = new HashMap<>();
        final Map<String, Integer> nextIds = new HashMap<>();
        final Map<Integer, String> passwords = new HashMap<>();
        final Map<Integer, JsonObject> pushTokens = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        /**
         * Starts at the seconds since 2025 rather than 1 (and 1000 above a server started earlier in
         * this JVM), so a new server is ahead of the version an app kept from an earlier one, and
         * that app gets everything again.
         */
        int version = START_VERSION.accumulateAndGet(
                (int) (Instant.now().getEpochSecond() - Instant.parse("2025-01-01T00:00:00Z").getEpochSecond()),
                (previous, seconds) -> Math.max(seconds, previous + 1000));

        Company(String name, ZoneId zone) {
            this.name = name;
            this.zone = zone;
            for (String collection : COLLECTIONS.keySet()) {
                rows.put(collection, new TreeMap<>());
                deletions.put(collection, new TreeMap<>());
            }
        }

        String now() {
            return ZonedDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS).format(WIRE_DATE);
        }
    }

    record Session(Company company, int userId) {
    }

    /** A row a push will store; label names it as the app sent it, for error messages. */
    private record Write(String collection, JsonObject row, String label) {
    }

    private final String baseUrl;
    private final Map<String, Company> companies = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    private StubStore(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---------------------------------------------------------------- seed

    static StubStore load(Path seedFile, String baseUrl) throws IOException {
        StubStore store = new StubStore(baseUrl);
        Path dir = seedFile.toAbsolutePath().normalize().getParent();
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : seed.getAsJsonArray("companies")) {
            JsonObject json = element.getAsJsonObject();
            Company company = new Company(json.get("name").getAsString(), ZoneId.of(json.get("timezone").getAsString()));
            JsonObject data = json.getAsJsonObject("data");
            for (String collection : data.keySet()) {
                if (!COLLECTIONS.containsKey(collection)) {
                    throw new IllegalArgumentException("seed: unknown collection " + collection);
                }
            }
            for (String collection : COLLECTIONS.keySet()) {
                JsonArray rows = data.has(collection) ? data.getAsJsonArray(collection) : new JsonArray();
                for (JsonElement rowElement : rows) {
                    JsonObject row = cleaned(collection, rowElement.getAsJsonObject());
                    int id = intField(row, idField(collection), collection);
                    if (collection.equals("User") && row.has("password")) {
                        company.passwords.put(id, row.remove("password").getAsString());
                    }
                    for (String field : row.keySet()) {
                        JsonElement value = row.get(field);
                        if (field.endsWith("_datetime") && !value.isJsonNull()) {
                            row.addProperty(field, seedDate(collection + " " + id + " " + field, value.getAsString(), company.zone));
                        }
                    }
                    if (collection.equals("Photo") && row.has("url") && !row.get("url").getAsString().contains("://")) {
                        String path = row.get("url").getAsString();
                        Path file = dir.resolve(path).normalize();
                        if (!file.startsWith(dir)) {
                            throw new IllegalArgumentException("seed: file outside the seed folder: " + path);
                        }
                        company.files.put(path, Files.readAllBytes(file));
                        row.addProperty("url", baseUrl + path);
                    }
                    if (company.rows.get(collection).put(id, new Row(row, company.version)) != null) {
                        throw new IllegalArgumentException("seed: duplicate " + collection + " " + id);
                    }
                }
                TreeMap<Integer, Row> seeded = company.rows.get(collection);
                company.nextIds.put(collection, seeded.isEmpty() ? 1 : Math.max(seeded.lastKey(), 0) + 1);
            }
            for (String collection : COLLECTIONS.keySet()) {
                for (Row row : company.rows.get(collection).values()) {
                    String problem = problem(company, collection, row.data(), collection + " " + row.data().get(idField(collection)), Set.of());
                    if (problem != null) {
                        throw new IllegalArgumentException("seed: " + company.name + " " + problem);
                    }
                }
            }
            store.companies.put(company.name.toLowerCase(), company);
        }
        return store;
    }

    /** Turns "now-1d-2h", "today 17:00" or "today+3d 09:00" into the wire form; checks other values. */
    static String seedDate(String name, String value, ZoneId zone) {
        Matcher matcher = RELATIVE_DATE.matcher(value.trim());
        if (!matcher.matches()) {
            try {
                OffsetDateTime.parse(value, WIRE_DATE);
                return value;
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("seed: " + name + " '" + value
                        + "' is neither like 'now-1d', 'today+3d 09:00' nor yyyy-MM-dd'T'HH:mm:ssZ");
            }
        }
        ZonedDateTime date = matcher.group(1).equals("now")
                ? ZonedDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS)
                : LocalDate.now(zone).atStartOfDay(zone);
        Matcher offset = DATE_OFFSET.matcher(matcher.group(2));
        while (offset.find()) {
            long amount = Long.parseLong(offset.group(1));
            date = switch (offset.group(2)) {
                case "d" -> date.plusDays(amount);
                case "h" -> date.plusHours(amount);
                default -> date.plusMinutes(amount);
            };
        }
        if (matcher.group(3) != null) {
            date = date.with(LocalTime.of(Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))));
        }
        return date.format(WIRE_DATE);
    }

    // ---------------------------------------------------------------- rows

    static String idField(String collection) {
        return COLLECTIONS.get(collection).get(0);
    }

    /** A copy without the app's local flags; collections that have them store them false. */
    static JsonObject cleaned(String collection, JsonObject row) {
        JsonObject copy = row.deepCopy();
        for (String flag : FLAGS) {
            copy.remove(flag);
            if (DELETED.contains(collection)) {
                copy.addProperty(flag, false);
            }
        }
        return copy;
    }

    /** What is wrong with the row (NOT NULL fields, types, references), or null. */
    private static String problem(Company company, String collection, JsonObject row, String name, Set<Integer> newTaskIds) {
        for (String field : COLLECTIONS.get(collection)) {
            if (!row.has(field) || row.get(field).isJsonNull()) {
                return name + ": " + field + " is missing";
            }
        }
        for (String field : row.keySet()) {
            JsonElement value = row.get(field);
            if (value.isJsonNull()) {
                continue;
            }
            boolean isBoolean = value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
            boolean isNumber = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
            if (field.startsWith("is_") && !field.equals("is_deployed") && !isBoolean) {
                return name + ": " + field + " must be true or false";
            }
            if (field.endsWith("_datetime")) {
                try {
                    OffsetDateTime.parse(value.getAsString(), WIRE_DATE);
                } catch (DateTimeParseException | UnsupportedOperationException | IllegalStateException e) {
                    return name + ": " + field + " is not of the form yyyy-MM-dd'T'HH:mm:ssZ: " + value;
                }
            }
            String target = REFERENCES.get(field);
            if (target != null && !field.equals(idField(collection))) {
                if (!isNumber) {
                    return name + ": " + field + " must be a number";
                }
                int id = value.getAsInt();
                boolean known = company.rows.get(target).containsKey(id) || target.equals("Task") && newTaskIds.contains(id);
                if (!known) {
                    return name + ": " + field + " " + id + " does not exist";
                }
            }
        }
        return null;
    }

    synchronized JsonObject findRow(String companyName, String collection, int id) {
        Row row = rowsOf(companyName, collection).get(id);
        return row == null ? null : row.data().deepCopy();
    }

    synchronized List<JsonObject> rows(String companyName, String collection) {
        List<JsonObject> result = new ArrayList<>();
        rowsOf(companyName, collection).values().forEach(row -> result.add(row.data().deepCopy()));
        return result;
    }

    private TreeMap<Integer, Row> rowsOf(String companyName, String collection) {
        TreeMap<Integer, Row> rows = existingCompany(companyName).rows.get(collection);
        if (rows == null) {
            throw new IllegalArgumentException("unknown collection " + collection);
        }
        return rows;
    }

    synchronized void updateRow(String companyName, String collection, int id, String field, Object value) {
        Company company = existingCompany(companyName);
        Row row = rowsOf(companyName, collection).get(id);
        if (row == null) {
            throw new IllegalArgumentException("no " + collection + " " + id);
        }
        JsonObject data = row.data().deepCopy();
        if (value == null) {
            data.add(field, JsonNull.INSTANCE);
        } else if (value instanceof Boolean) {
            data.addProperty(field, (Boolean) value);
        } else if (value instanceof Number) {
            data.addProperty(field, (Number) value);
        } else {
            String text = value.toString();
            data.addProperty(field, field.endsWith("_datetime") ? seedDate(collection + " " + id + " " + field, text, company.zone) : text);
        }
        company.version++;
        company.rows.get(collection).put(id, new Row(data, company.version));
    }

    synchronized int version(String companyName) {
        return existingCompany(companyName).version;
    }

    synchronized void setTimeZone(String companyName, ZoneId zone) {
        Company company = existingCompany(companyName);
        company.zone = zone;
        company.version++;
    }

    synchronized JsonObject pushToken(String companyName, int userId) {
        JsonObject token = existingCompany(companyName).pushTokens.get(userId);
        return token == null ? null : token.deepCopy();
    }

    synchronized byte[] file(String companyName, String url) {
        byte[] bytes = existingCompany(companyName).files.get(url.startsWith(baseUrl) ? url.substring(baseUrl.length()) : url);
        return bytes == null ? null : bytes.clone();
    }

    private Company existingCompany(String name) {
        Company company = companies.get(name.toLowerCase());
        if (company == null) {
            throw new IllegalArgumentException("unknown company " + name);
        }
        return company;
    }

    // ---------------------------------------------------------------- sessions

    /** The company of that name (case and surrounding blanks ignored), or null. */
    synchronized Company company(String name) {
        return name == null ? null : companies.get(name.trim().toLowerCase());
    }

    /** A new token for the user with that name and password, or null. */
    synchronized String login(Company company, String username, String password) {
        for (Row row : company.rows.get("User").values()) {
            JsonObject user = row.data();
            int userId = user.get("user_id").getAsInt();
            boolean archived = user.has("archived_datetime") && !user.get("archived_datetime").isJsonNull();
            if (!archived && user.get("username").getAsString().equalsIgnoreCase(username)
                    && password.equals(company.passwords.get(userId))) {
                byte[] bytes = new byte[20];
                RANDOM.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                sessions.put(token, new Session(company, userId));
                return token;
            }
        }
        return null;
    }

    synchronized Session session(String token) {
        return sessions.get(token);
    }

    synchronized void logout(String token) {
        sessions.remove(token);
    }

    synchronized JsonObject registerPushToken(Session session, String token, String provider) {
        JsonObject registration = new JsonObject();
        registration.addProperty("user_id", session.userId());
        registration.addProperty("token", token);
        registration.addProperty("provider", provider);
        session.company().pushTokens.put(session.userId(), registration);
        return registration.deepCopy();
    }

    synchronized byte[] companyFile(Company company, String path) {
        return company.files.get(path);
    }

    // ---------------------------------------------------------------- synchronization

    /** Everything changed after that version: changed rows under insert, deleted ids under delete. */
    synchronized JsonObject pull(Company company, int since) {
        JsonObject insert = new JsonObject();
        JsonObject update = new JsonObject();
        JsonObject delete = new JsonObject();
        for (String collection : COLLECTIONS.keySet()) {
            JsonArray changed = new JsonArray();
            company.rows.get(collection).values().stream()
                    .filter(row -> row.version() > since)
                    .forEach(row -> changed.add(row.data().deepCopy()));
            JsonArray removed = new JsonArray();
            company.deletions.get(collection).forEach((id, version) -> {
                if (version > since) {
                    removed.add(id);
                }
            });
            insert.add(collection, changed);
            update.add(collection, new JsonArray());
            delete.add(collection, removed);
        }
        JsonObject data = new JsonObject();
        data.addProperty("version", company.version);
        data.addProperty("timezone", company.zone.getId());
        data.add("insert", insert);
        data.add("update", update);
        data.add("delete", delete);
        return data;
    }

    /**
     * Applies a push all or nothing and answers the new ids of inserted rows per collection. Throws
     * a 400 for a malformed or inconsistent request, leaving the store as it was.
     */
    synchronized JsonObject push(Company company, JsonObject request) {
        JsonObject insert = section(request, "insert", PUSHED);
        JsonObject update = section(request, "update", PUSHED);
        JsonObject delete = section(request, "delete", DELETED);

        Map<String, Integer> nextIds = new HashMap<>(company.nextIds);
        Map<String, Map<Integer, Integer>> newIds = new LinkedHashMap<>();
        List<Write> writes = new ArrayList<>();
        for (String collection : PUSHED) {
            Map<Integer, Integer> ids = new LinkedHashMap<>();
            newIds.put(collection, ids);
            for (JsonElement element : array(insert, collection)) {
                JsonObject row = cleaned(collection, object(element, collection));
                int localId = intField(row, idField(collection), collection);
                int newId = nextIds.merge(collection, 1, Integer::sum) - 1;
                ids.put(localId, newId);
                row.addProperty(idField(collection), newId);
                writes.add(new Write(collection, row, "insert." + collection + " " + localId));
            }
        }
        for (String collection : PUSHED) {
            for (JsonElement element : array(update, collection)) {
                JsonObject row = cleaned(collection, object(element, collection));
                int id = localToServer(newIds, collection, intField(row, idField(collection), collection));
                Row stored = company.rows.get(collection).get(id);
                if (stored == null) {
                    continue; // gone on the server; dropped, as the app drops updates of rows it lacks
                }
                JsonObject merged = stored.data().deepCopy();
                row.remove(idField(collection));
                row.entrySet().forEach(field -> merged.add(field.getKey(), field.getValue()));
                writes.add(new Write(collection, merged, "update." + collection + " " + id));
            }
        }
        Set<Integer> newTaskIds = new HashSet<>(newIds.get("Task").values());
        for (Write write : writes) {
            JsonObject row = write.row();
            JsonElement taskId = row.get("tm_task_id");
            if (!write.collection().equals("Task") && taskId != null && taskId.isJsonPrimitive()
                    && taskId.getAsJsonPrimitive().isNumber()) {
                row.addProperty("tm_task_id", localToServer(newIds, "Task", taskId.getAsInt()));
            }
            String problem = problem(company, write.collection(), row, write.label(), newTaskIds);
            if (problem != null) {
                throw new StubApiServer.ApiException(400, problem);
            }
        }
        Map<String, List<Integer>> removals = new LinkedHashMap<>();
        boolean changed = !writes.isEmpty();
        for (String collection : DELETED) {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement element : array(delete, collection)) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                    throw new StubApiServer.ApiException(400, "delete." + collection + " must hold ids");
                }
                int id = localToServer(newIds, collection, element.getAsInt());
                ids.add(id);
                changed |= company.rows.get(collection).containsKey(id);
            }
            removals.put(collection, ids);
        }

        if (changed) {
            int version = company.version + 1;
            company.nextIds.putAll(nextIds);
            for (Write write : writes) {
                int id = write.row().get(idField(write.collection())).getAsInt();
                company.rows.get(write.collection()).put(id, new Row(write.row(), version));
            }
            removals.forEach((collection, ids) -> ids.forEach(id -> remove(company, collection, id, version)));
            company.version = version;
        }
        JsonObject result = new JsonObject();
        newIds.forEach((collection, ids) -> {
            JsonObject map = new JsonObject();
            ids.forEach((localId, serverId) -> map.addProperty(String.valueOf(localId), serverId));
            result.add(collection, map);
        });
        return result;
    }

    /** Removes the row, a task with its task types, time registrations and photos. */
    private void remove(Company company, String collection, int id, int version) {
        Row row = company.rows.get(collection).remove(id);
        if (row == null) {
            return;
        }
        company.deletions.get(collection).put(id, version);
        if (collection.equals("Task")) {
            for (String child : TASK_CHILDREN) {
                List<Integer> childIds = company.rows.get(child).values().stream()
                        .filter(childRow -> childRow.data().get("tm_task_id").getAsInt() == id)
                        .map(childRow -> childRow.data().get(idField(child)).getAsInt())
                        .toList();
                childIds.forEach(childId -> remove(company, child, childId, version));
            }
        }
        if (collection.equals("Photo") && row.data().has("url") && !row.data().get("url").isJsonNull()) {
            String url = row.data().get("url").getAsString();
            boolean shared = company.rows.get("Photo").values().stream()
                    .anyMatch(other -> url.equals(other.data().has("url") ? other.data().get("url").getAsString() : null));
            if (!shared && url.startsWith(baseUrl)) {
                company.files.remove(url.substring(baseUrl.length()));
            }
        }
    }

    /** Stores an uploaded JPEG as a new photo of the task and answers its row. */
    synchronized JsonObject addPhoto(Company company, int taskId, byte[] jpeg) {
        if (!company.rows.get("Task").containsKey(taskId)) {
            throw new StubApiServer.ApiException(404, "task " + taskId + " does not exist");
        }
        int id = company.nextIds.merge("Photo", 1, Integer::sum) - 1;
        String name = "photo-" + id + ".jpg";
        String path = "files/uploads/" + name;
        company.files.put(path, jpeg);
        JsonObject row = new JsonObject();
        row.addProperty("tm_photo_id", id);
        row.addProperty("tm_task_id", taskId);
        row.addProperty("is_deployed", "1");
        row.addProperty("created_datetime", company.now());
        row.addProperty("name", name);
        row.addProperty("url", baseUrl + path);
        row = cleaned("Photo", row);
        company.version++;
        company.rows.get("Photo").put(id, new Row(row, company.version));
        return row.deepCopy();
    }

    private static int localToServer(Map<String, Map<Integer, Integer>> newIds, String collection, int id) {
        Map<Integer, Integer> ids = newIds.get(collection);
        return id < 0 && ids != null && ids.containsKey(id) ? ids.get(id) : id;
    }

    /** The request's insert, update or delete object; collections other than allowed must be empty. */
    private static JsonObject section(JsonObject request, String name, List<String> allowed) {
        JsonElement element = request.get(name);
        if (element == null || element.isJsonNull()) {
            return new JsonObject();
        }
        if (!element.isJsonObject()) {
            throw new StubApiServer.ApiException(400, name + " must be an object");
        }
        JsonObject section = element.getAsJsonObject();
        for (String collection : section.keySet()) {
            if (!COLLECTIONS.containsKey(collection)) {
                throw new StubApiServer.ApiException(400, name + "." + collection + " is not a collection");
            }
            if (!allowed.contains(collection) && array(section, collection).size() > 0) {
                throw new StubApiServer.ApiException(400, name + "." + collection + " cannot be changed by the app");
            }
        }
        return section;
    }

    private static JsonArray array(JsonObject section, String collection) {
        JsonElement element = section.get(collection);
        if (element == null || element.isJsonNull()) {
            return new JsonArray();
        }
        if (!element.isJsonArray()) {
            throw new StubApiServer.ApiException(400, collection + " must be an array");
        }
        return element.getAsJsonArray();
    }

    private static JsonObject object(JsonElement element, String collection) {
        if (!element.isJsonObject()) {
            throw new StubApiServer.ApiException(400, collection + " rows must be objects");
        }
        return element.getAsJsonObject();
    }

    private static int intField(JsonObject row, String field, String collection) {
        JsonElement value = row.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new StubApiServer.ApiException(400, collection + " row without a numeric " + field);
        }
        return value.getAsInt();
    }
}
