// Stand-in for the filter store server (BaseImageService's and ApiManager's hosts), on 127.0.0.1:
// answers the store list, pack detail and product ids from the packs under a data folder
// (stubs/store/<productId>/pack.properties, icon.png, preview.png, items/*) and serves their files.
// Start: java -cp target/classes standin.StoreServer [port] [data folder]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Rebuilds every answer from the data folder on each request, with fixed values where a pack file
 * gives none: the store list carries exactly one offer read from store.properties, PackVersionId
 * is always 1, item icons reuse the pack preview, and each file found under /files/ is sent as
 * image/png whatever it holds.
 */
public final class StoreServer {

    /** The app's setting: the store's base URL (for example http://127.0.0.1:8080). */
    public static final String URL_PROPERTY = "filterloop.store.url";

    private final File data;
    private final HttpServer server;

    public StoreServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new StoreServer(port, new File(args.length > 1 ? args[1] : "stubs/store"));
        System.out.println("Store stand-in on http://127.0.0.1:" + port + "  (-D" + URL_PROPERTY + "=http://127.0.0.1:" + port + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
        byte[] body = null;
        String type = "application/json";
        if (path.equals("/api/v3/application/store")) {
            List<Object> packs = new ArrayList<>();
            for (File dir : packDirs()) {
                Properties p = load(dir);
                if (p.getProperty("kind").equals("filters") || "true".equals(query.get("withTextures"))) {
                    packs.add(pack(dir, p, base, false));
                }
            }
            Properties store = load(new File(data, "store.properties"));
            body = json(map("Offers", Arrays.asList(map("Id", Integer.parseInt(store.getProperty("offer.id")),
                    "ProductId", store.getProperty("offer.productId"), "Title", store.getProperty("offer.title"),
                    "Description", store.getProperty("offer.description"))), "Packs", packs));
        } else if (path.equals("/api/v3/application/pack")) {
            List<Object> packs = new ArrayList<>();
            for (File dir : packDirs()) {
                if (dir.getName().equalsIgnoreCase(query.get("productId"))) packs.add(pack(dir, load(dir), base, true));
            }
            body = json(packs);
        } else if (path.startsWith("/files/")) {
            File file = new File(data, path.substring(7));
            if (file.isFile() && file.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator)) {
                body = Files.readAllBytes(file.toPath());
                type = "image/png";
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private List<File> packDirs() {
        List<File> dirs = new ArrayList<>();
        for (File dir : data.listFiles()) {
            if (new File(dir, "pack.properties").isFile()) dirs.add(dir);
        }
        dirs.sort(Comparator.comparingInt(dir -> Integer.parseInt(load(dir).getProperty("id"))));
        return dirs;
    }

    private static Properties load(File file) {
        if (file.isDirectory()) file = new File(file, "pack.properties");
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /** One pack as the store sends it; with its items for the pack request. */
    private static Map<String, Object> pack(File dir, Properties p, String base, boolean withItems) {
        String id = dir.getName();
        int packId = Integer.parseInt(p.getProperty("id"));
        boolean filters = p.getProperty("kind").equals("filters");
        String[] files = new File(dir, "items").list();
        Arrays.sort(files);
        Map<String, Object> price = map("Type", p.getProperty("price.type"), "Price", Double.parseDouble(p.getProperty("price")),
                "DisplayPrice", p.getProperty("price.display"), "DownloadButtonTitle", p.getProperty("price.button"));
        if (p.getProperty("action.url") != null) {
            price.put("Action", map("Title", p.getProperty("action.title"), "Message", p.getProperty("action.message"),
                    "ApplyButtonTitle", p.getProperty("action.apply"), "CancelButtonTitle", p.getProperty("action.cancel"),
                    "Params", map("Url", p.getProperty("action.url"))));
        }
        Map<String, Object> action = map("Count", files.length);
        if (withItems) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                items.add(map("ActionId", packId * 100 + i, "Title", files[i].substring(0, files[i].lastIndexOf('.')),
                        "Type", filters ? "LUT FILTER" : "OVERLAY/TEXTURE", "Icon", base + id + "/preview.png",
                        "Preview", base + id + "/preview.png", "File", base + id + "/items/" + files[i]));
            }
            action.put("Items", items);
        }
        return map("PackId", packId, "PackVersionId", 1, "Title", p.getProperty("title"), "Description", p.getProperty("description"),
                "ProductId", id, "Icon", base + id + "/icon.png", "Preview", base + id + "/preview.png",
                "FolderStore", Arrays.asList(filters ? 1 : 2), "FolderApplication", filters ? 1 : 2, "Price", price,
                "Author", map("Name", p.getProperty("author")), "Action", action);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static byte[] json(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (out.charAt(out.length() - 1) != '{') out.append(',');
                write(e.getKey(), out);
                out.append(':');
                write(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                if (out.charAt(out.length() - 1) != '[') out.append(',');
                write(item, out);
            }
            out.append(']');
        } else if (value instanceof Number) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
