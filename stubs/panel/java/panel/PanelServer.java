/*
 * Stand-in for the panel server that SelectBridge.request calls: a small HTTP server on 127.0.0.1
 * that computes each answer from the data file it ships (stubs/panel/data.json), so a change to
 * the data changes the answers. POST / takes {action, token, parameters} and answers JSON, with
 * {"error": text} for a failure; GET /art/NAME.png draws a plain placeholder for the adult
 * artwork it names. Run alone: mvn -q test-compile exec:exec -Dstart=panel.PanelServer -Dargs=8080
 */
package panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public final class PanelServer {
    final JsonObject data;
    final HttpServer server;
    /** Every action asked, in order, so a run can show what the screens requested. */
    public final List<String> asked = new ArrayList<>();

    public PanelServer(Path dataFile, int port) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The default data file, relative to the project folder that builds and tests run in. */
    public static PanelServer start() throws IOException { return new PanelServer(Path.of("stubs/panel/data.json"), 0); }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        PanelServer panel = new PanelServer(Path.of(args.length > 1 ? args[1] : "stubs/panel/data.json"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Panel stand-in at " + panel.address() + " (stop with Ctrl-C)");
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("/art/")) {
            body = art(path.substring(5));
            type = "image/png";
        } else {
            JsonObject answer;
            try {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String action = request.get("action").getAsString();
                synchronized (asked) { asked.add(action); }
                if (!request.has("token") || request.get("token").getAsString().isEmpty()) throw new IllegalStateException("Please sign in.");
                JsonObject parameters = request.has("parameters") ? request.getAsJsonObject("parameters") : new JsonObject();
                answer = answer(action, parameters);
            } catch (Exception error) {
                answer = new JsonObject();
                answer.addProperty("error", error.getMessage() == null ? "The panel could not answer." : error.getMessage());
                status = 400;
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    JsonObject answer(String action, JsonObject p) {
        switch (action) {
            case "browse_config": {
                JsonObject out = new JsonObject();
                out.add("revision", data.get("revision"));
                for (String tab : new String[]{"home", "movie", "tv"}) out.add(tab, data.getAsJsonObject("rows").get(tab));
                out.add("networks", data.get("networks"));
                out.add("companies", data.get("companies"));
                return out;
            }
            case "collection": return page(collection(p.get("key").getAsString()), number(p, "page", 1), 1, size("page_size"));
            case "search": return page(filter(title -> matches(title, text(p, "query"))), number(p, "page", 1), 1, size("page_size"));
            case "genre_catalog": return page(filter(title -> genre(title, number(p, "genre", 0)) && matches(title, text(p, "query"))), number(p, "page", 1), 1, size("page_size"));
            case "seasons": return items(seasons(find(number(p, "id", 0))));
            case "episodes": return items(episodes(find(number(p, "id", 0)), number(p, "season", 1)));
            case "native_detail": return object("detail", detail(find(number(p, "id", 0))));
            case "adult_categories": return items(categories());
            case "adult_list": return page(adult(number(p, "category_id", 0), text(p, "query")), number(p, "page", 0), 0, size("adult_page_size"));
            case "adult_category_image": return object("image", categoryImage(number(p, "category_id", 0)));
            case "adult_stream": case "streams": case "provider_play": return object("links", links(action, p));
            case "catalog": return catalog(text(p, "provider"), text(p, "type"), number(p, "page", 1));
            case "logout": return new JsonObject();
            default: throw new IllegalArgumentException("Unknown action: " + action);
        }
    }

    int size(String name) { return data.get(name).getAsInt(); }

    static int number(JsonObject p, String name, int fallback) {
        try { return p.has(name) ? p.get(name).getAsInt() : fallback; } catch (Exception e) { return fallback; }
    }

    static String text(JsonObject p, String name) { return p.has(name) && !p.get(name).isJsonNull() ? p.get(name).getAsString() : ""; }

    static JsonObject object(String name, JsonElement value) { JsonObject out = new JsonObject(); out.add(name, value); return out; }

    static JsonObject items(JsonArray values) { return object("items", values); }

    /** One page of a list: first is the number of the first page (1, or 0 for adult lists). */
    static JsonObject page(List<JsonObject> all, int number, int first, int size) {
        JsonArray items = new JsonArray();
        int start = Math.max(0, (number - first) * size);
        for (int index = start; index < Math.min(all.size(), start + size); index++) items.add(all.get(index));
        JsonObject out = items(items);
        out.addProperty("page", number);
        out.addProperty("has_more", start + size < all.size());
        return out;
    }

    List<JsonObject> filter(Predicate<JsonObject> rule) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement title : data.getAsJsonArray("titles")) if (rule.test(title.getAsJsonObject())) out.add(item(title.getAsJsonObject()));
        return out;
    }

    static String name(JsonObject title) { return title.has("title") ? title.get("title").getAsString() : title.get("name").getAsString(); }

    static String date(JsonObject title) { return title.has("release_date") ? title.get("release_date").getAsString() : title.get("first_air_date").getAsString(); }

    static boolean matches(JsonObject title, String query) { return name(title).toLowerCase(Locale.US).contains(query.trim().toLowerCase(Locale.US)); }

    static boolean genre(JsonObject title, int id) {
        for (JsonElement value : title.getAsJsonArray("genres")) if (value.getAsInt() == id) return true;
        return false;
    }

    static boolean in(JsonObject title, String field, String ids) {
        if (!title.has(field)) return false;
        for (String id : ids.split("\\|")) if (id.equals(title.get(field).getAsString())) return true;
        return false;
    }

    /** A title as the lists carry it: the fields the screens read, without seasons or links. */
    static JsonObject item(JsonObject title) {
        JsonObject out = new JsonObject();
        for (String field : new String[]{"id", "media_type", "title", "name", "poster_path", "backdrop_path", "overview", "release_date", "first_air_date", "vote_average"})
            if (title.has(field)) out.add(field, title.get(field));
        return out;
    }

    JsonObject find(int id) {
        for (JsonElement title : data.getAsJsonArray("titles")) if (title.getAsJsonObject().get("id").getAsInt() == id) return title.getAsJsonObject();
        throw new IllegalArgumentException("No title with id " + id + ".");
    }

    /**
     * The keys the screens make: a list of the data file's "lists" (by media, genre, sort, the
     * franchises, or the years of a media), network_IDS, company_IDS, franchise_ID, and
     * movie_year_YEAR or tv_year_YEAR.
     */
    List<JsonObject> collection(String key) {
        if (key.startsWith("network_")) return filter(title -> in(title, "network", key.substring(8)));
        if (key.startsWith("company_")) return filter(title -> in(title, "company", key.substring(8)));
        if (key.startsWith("franchise_")) return filter(title -> in(title, "franchise", key.substring(10)));
        for (String media : new String[]{"movie", "tv"}) if (key.startsWith(media + "_year_")) {
            String year = key.substring(media.length() + 6);
            return filter(title -> title.get("media_type").getAsString().equals(media) && date(title).startsWith(year));
        }
        JsonObject rule = data.getAsJsonObject("lists").getAsJsonObject(key);
        if (rule == null) throw new IllegalArgumentException("No collection " + key + ".");
        List<JsonObject> out = new ArrayList<>();
        if (rule.has("franchises")) {
            for (JsonElement franchise : data.getAsJsonArray("franchises")) {
                JsonObject source = franchise.getAsJsonObject(), entry = new JsonObject();
                entry.add("id", source.get("id"));
                entry.addProperty("media_type", "collection");
                entry.add("title", source.get("name"));
                entry.add("poster_path", source.get("poster_path"));
                out.add(entry);
            }
            return out;
        }
        if (rule.has("years")) {
            String media = rule.get("years").getAsString();
            TreeSet<String> years = new TreeSet<>(Comparator.reverseOrder());
            for (JsonObject title : filter(title -> title.get("media_type").getAsString().equals(media))) years.add(date(title).substring(0, 4));
            for (String year : years) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", Integer.parseInt(year));
                entry.addProperty("media_type", "year");
                entry.addProperty("year_media", media);
                entry.addProperty("title", year);
                out.add(entry);
            }
            return out;
        }
        out = filter(title -> (!rule.has("media") || title.get("media_type").getAsString().equals(rule.get("media").getAsString()))
            && (!rule.has("genre") || genre(title, rule.get("genre").getAsInt())));
        String sort = rule.has("sort") ? rule.get("sort").getAsString() : "";
        if (sort.equals("rating")) out.sort(Comparator.comparingDouble((JsonObject title) -> title.get("vote_average").getAsDouble()).reversed());
        if (sort.equals("newest")) out.sort(Comparator.comparing(PanelServer::date).reversed());
        return out;
    }

    static JsonArray seasons(JsonObject title) {
        JsonArray out = new JsonArray();
        if (!title.has("seasons")) return out;
        for (JsonElement value : title.getAsJsonArray("seasons")) {
            JsonObject season = value.getAsJsonObject(), entry = new JsonObject();
            entry.add("season_number", season.get("season_number"));
            entry.add("name", season.get("name"));
            entry.add("episode_count", season.get("episodes"));
            out.add(entry);
        }
        return out;
    }

    static JsonArray episodes(JsonObject title, int number) {
        JsonArray out = new JsonArray();
        for (JsonElement season : seasons(title)) if (season.getAsJsonObject().get("season_number").getAsInt() == number)
            for (int episode = 1; episode <= season.getAsJsonObject().get("episode_count").getAsInt(); episode++) {
                JsonObject entry = new JsonObject();
                entry.addProperty("episode_number", episode);
                entry.addProperty("name", name(title) + " S" + number + "E" + episode);
                out.add(entry);
            }
        if (out.size() == 0) throw new IllegalArgumentException("No season " + number + ".");
        return out;
    }

    JsonObject detail(JsonObject title) {
        JsonObject out = item(title);
        JsonArray genres = new JsonArray();
        for (JsonElement id : title.getAsJsonArray("genres")) for (String media : new String[]{"movie", "tv"})
            for (JsonElement genre : data.getAsJsonObject("genres").getAsJsonArray(media))
                if (genre.getAsJsonObject().get("id").getAsInt() == id.getAsInt() && !genres.contains(genre)) genres.add(genre);
        out.add("genres", genres);
        out.add("runtime", title.get("runtime"));
        out.add("imdb_id", title.get("imdb_id"));
        if (title.has("seasons")) {
            JsonArray seasons = seasons(title);
            int episodes = 0;
            for (JsonElement season : seasons) if (season.getAsJsonObject().get("season_number").getAsInt() > 0) episodes += season.getAsJsonObject().get("episode_count").getAsInt();
            out.add("seasons", seasons);
            out.addProperty("number_of_episodes", episodes);
        }
        JsonArray results = new JsonArray();
        if (title.has("recommendations")) for (JsonElement id : title.getAsJsonArray("recommendations")) results.add(item(find(id.getAsInt())));
        out.add("recommendations", object("results", results));
        return out;
    }

    /** Category 0 with a query searches every adult title. */
    List<JsonObject> adult(int category, String query) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement value : data.getAsJsonArray("adult_titles")) {
            JsonObject title = value.getAsJsonObject();
            if ((category == 0 || title.get("category").getAsInt() == category) && matches(title, query)) {
                JsonObject entry = new JsonObject();
                entry.add("id", title.get("id"));
                entry.add("title", title.get("title"));
                entry.addProperty("image", artUrl(title.get("image").getAsString()));
                out.add(entry);
            }
        }
        return out;
    }

    String artUrl(String name) { return name.isEmpty() ? "" : address() + "art/" + name + ".png"; }

    /** The categories with their art as addresses; a category without art keeps an empty image. */
    JsonArray categories() {
        JsonArray out = new JsonArray();
        for (JsonElement value : data.getAsJsonArray("adult_categories")) {
            JsonObject entry = value.getAsJsonObject().deepCopy();
            entry.addProperty("image", artUrl(entry.get("image").getAsString()));
            out.add(entry);
        }
        return out;
    }

    /** A category's own art, or else the art of its first title. */
    JsonElement categoryImage(int category) {
        for (JsonElement value : categories()) {
            JsonObject entry = value.getAsJsonObject();
            if (entry.get("id").getAsInt() == category && !entry.get("image").getAsString().isEmpty()) return entry.get("image");
        }
        List<JsonObject> titles = adult(category, "");
        if (titles.isEmpty()) throw new IllegalArgumentException("No art for category " + category + ".");
        return titles.get(0).get("image");
    }

    /**
     * One link a mirror, at most limit: the title's own mirrors where it names them. A title's
     * link carries its runtime as the duration the player reports.
     */
    JsonArray links(String action, JsonObject p) {
        int id = number(p, "id", 0);
        JsonArray mirrors = data.getAsJsonArray("mirrors");
        String length = "";
        if (action.equals("adult_stream")) adult(0, "").stream().filter(title -> title.get("id").getAsInt() == id).findFirst().orElseThrow(() -> new IllegalArgumentException("No title with id " + id + "."));
        else if (action.equals("provider_play")) {
            JsonObject title = find(id);
            if (title.has("mirrors")) mirrors = title.getAsJsonArray("mirrors");
            if (title.has("runtime")) length = "?duration=" + title.get("runtime").getAsInt() * 60_000;
        }
        else if (!p.has("info")) throw new IllegalArgumentException("Legacy titles need their info.");
        String path = action.equals("streams") ? "legacy/" + p.getAsJsonObject("info").get("subject_id").getAsString() : text(p, "type") + "/" + id;
        JsonArray out = new JsonArray();
        for (int index = 0; index < Math.min(mirrors.size(), number(p, "limit", 1)); index++) {
            JsonObject link = new JsonObject();
            link.addProperty("file", mirrors.get(index).getAsString() + "/" + path + "/s" + number(p, "season", 1) + "e" + number(p, "episode", 1) + ".m3u8" + length);
            out.add(link);
        }
        return out;
    }

    JsonObject catalog(String provider, String type, int number) {
        List<JsonObject> all = filter(title -> title.get("media_type").getAsString().equals(type) && title.getAsJsonArray("providers").contains(new com.google.gson.JsonPrimitive(provider)));
        JsonObject out = page(all, number, 1, size("catalog_page_size"));
        out.add("results", out.remove("items"));
        return out;
    }

    /** A solid placeholder, its colour taken from the name, so different art looks different. */
    static byte[] art(String name) throws IOException {
        BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (name.hashCode() & 0x7f7f7f);
        for (int y = 0; y < 180; y++) for (int x = 0; x < 120; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
