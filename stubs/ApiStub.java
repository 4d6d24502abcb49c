/*
 * Answers HTTP GETs on loopback with JSON built from the fixed corpora above. start or main opens
 * the socket, serve handles one connection at a time on its own thread, and handle reads the
 * request line, skips the headers and lets answer route by host and path to one builder per API.
 * Every reply carries Content-Length and closes the connection; an unrouted or malformed request
 * gets 404 with an empty object.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the three web APIs that the sources call: the encyclopaedia's search and category
 * API (en.wikipedia.org), the product search (search.example) and the most viewed news
 * (api.nytimes.com). None of them can be reached here. It serves a small corpus of its own and
 * answers requests sent to it as an HTTP proxy, with the request line in absolute form, so the
 * JVM's proxy settings point the program at it; anything else gets 404.
 *
 * Alone: java -cp target/dependency/json-simple-1.1.1.jar stubs/ApiStub.java 8089
 */
public class ApiStub {
    /** Categories in one answer: the stand-in's "max", small so that a page takes several. */
    private static final int categoryBatch = 4;
    private static final int newsPage = 20;

    private static final JSONArray articles = (JSONArray) JSONValue.parse("""
        [{"pageid": 22939, "title": "Physics", "categories": ["Articles containing video clips",
          "Natural sciences", "Physical sciences", "Physics", "Subfields of physics",
          "Wikipedia articles with short description"],
          "text": "Physics is the natural science of matter, motion and energy."},
         {"pageid": 25202, "title": "Quantum mechanics", "categories": ["Concepts in physics",
          "Quantum mechanics", "Subfields of physics"],
          "text": "Quantum mechanics is the theory of physics at the scale of atoms."},
         {"pageid": 19559, "title": "Classical mechanics", "categories": ["Classical mechanics",
          "Subfields of physics", "All articles with unsourced statements"],
          "text": "Classical mechanics describes the motion of bodies under forces."},
         {"pageid": 844, "title": "Astronomy", "categories": ["Astronomy", "Natural sciences",
          "Physical sciences"],
          "text": "Astronomy studies celestial objects with mathematics, physics and chemistry."},
         {"pageid": 5180, "title": "Chemistry", "categories": ["Chemistry", "Natural sciences",
          "Physical sciences"],
          "text": "Chemistry is the science of the elements and compounds."},
         {"pageid": 9127, "title": "Biology", "categories": ["Biology", "Natural sciences"],
          "text": "Biology is the science of life and living organisms."},
         {"pageid": 30876, "title": "Thermodynamics", "categories": ["Concepts in physics",
          "Subfields of physics", "Thermodynamics"],
          "text": "Thermodynamics is the branch of physics that deals with heat and work."},
         {"pageid": 14627, "title": "Isaac Newton", "categories": ["English physicists",
          "Fellows of the Royal Society", "Articles with hCards"],
          "text": "Isaac Newton was a mathematician and physicist of the seventeenth century."},
         {"pageid": 9532, "title": "Electromagnetism", "categories": ["Electromagnetism",
          "Subfields of physics"],
          "text": "Electromagnetism is the physics of the electromagnetic field."},
         {"pageid": 12207, "title": "Geology", "categories": ["Earth sciences", "Geology"],
          "text": "Geology is the science of the solid Earth and its rocks."}]
        """);

    private static final JSONArray products = (JSONArray) JSONValue.parse("""
        [{"id": "1001", "title": "Vistora 55 in 4K Smart TV", "url": "http://shop.example/ip/1001",
          "images": [{"url": "http://shop.example/img/1001.jpg"}], "prices": {"current": {"amount": "379.00"}},
          "properties": {"categories_string": "Electronics/TVs", "pcs_actual_color": "Black",
            "pcs_screen_size_text": "55 in", "pcs_screen_size_raw_unit": "in",
            "pcs_screen_size_raw_data": "55", "pcs_resolution_kstem": "4K", "pcs_brand_txt": "Vistora"}},
         {"id": "1002", "title": "Lumen 32 in HD TV", "url": "http://shop.example/ip/1002",
          "images": [], "prices": {"current": {"amount": "129.99"}},
          "properties": {"categories_string": ["Electronics/TVs", "Home/Dorm"],
            "pcs_actual_color": ["Black", "White"], "pcs_screen_size_text": "32 in",
            "pcs_screen_size_raw_unit": "in", "pcs_brand_txt": "Lumen", "pcs_weight_raw": "9 lb"}},
         {"id": "1003", "title": "Oakline TV Stand", "url": "http://shop.example/ip/1003",
          "images": [{"url": "http://shop.example/img/1003.jpg"}],
          "properties": {"categories_string": "Home/Furniture/TV Stands", "pcs_actual_color": "Walnut",
            "pcs_material_text": "Wood", "pcs_weight_raw": "40 lb", "pcs_weight_raw_data": "40"}},
         {"id": "1004", "title": "Vistora 27 in Monitor", "url": "http://shop.example/ip/1004",
          "images": [{"url": "http://shop.example/img/1004.jpg"}], "prices": {"current": {"amount": "199.00"}},
          "properties": {"categories_string": "Electronics/Computers/Monitors", "pcs_actual_color": "Black",
            "pcs_screen_size_text": "27 in", "pcs_brand_txt": "Vistora"}},
         {"id": "1005", "title": "Corvid 14 in Laptop", "url": "http://shop.example/ip/1005",
          "images": [{"url": "http://shop.example/img/1005.jpg"}], "prices": {"current": {"amount": "549.00"}},
          "properties": {"categories_string": "Electronics/Computers/Laptops", "pcs_actual_color": "Silver",
            "pcs_screen_size_text": "14 in", "pcs_memory_kstem": "16 GB", "pcs_brand_txt": "Corvid"}},
         {"id": "1006", "title": "Hushwave Wireless Headphones", "url": "http://shop.example/ip/1006",
          "images": [{"url": "http://shop.example/img/1006.jpg"}], "prices": {"current": {"amount": "89.50"}},
          "properties": {"categories_string": "Electronics/Audio", "pcs_actual_color": ["Black", "Blue"],
            "pcs_brand_txt": "Hushwave"}},
         {"id": "1007", "title": "Brisk Countertop Blender", "url": "http://shop.example/ip/1007",
          "images": [{"url": "http://shop.example/img/1007.jpg"}], "prices": {"current": {"amount": "45.00"}},
          "properties": {"categories_string": "Home/Kitchen/Appliances", "pcs_actual_color": "Red",
            "pcs_capacity_text": "1.5 l", "pcs_capacity_raw_unit": "l"}},
         {"id": "1008", "title": "Brisk Electric Kettle", "url": "http://shop.example/ip/1008",
          "prices": {"current": {"amount": "29.99"}},
          "properties": {"categories_string": "Home/Kitchen/Appliances", "pcs_actual_color": "Steel",
            "pcs_capacity_text": "1.7 l"}}]
        """);

    /** Views order the list; "image" names the photo whose formats are served, "video" a clip. */
    private static final JSONArray news = (JSONArray) JSONValue.parse("""
        [{"views": 950, "title": "City Opens New Tram Line", "image": "tram",
          "adx_keywords": "Transit;Railroads; Urban Areas", "abstract": "The line links the harbour and the old town."},
         {"views": 930, "title": "Heat Wave Grips the South", "image": "heat",
          "adx_keywords": "Weather;Global Warming", "abstract": "Temperatures passed records for a third day."},
         {"views": 910, "title": "Central Bank Holds Rates", "image": "bank",
          "adx_keywords": "Interest Rates; Banking;Economy", "abstract": "The bank kept its rate unchanged."},
         {"views": 890, "title": "A Guide to Winter Soups", "video": "soup",
          "adx_keywords": "Cooking;Recipes", "abstract": "Six soups for cold evenings."},
         {"views": 870, "title": "Museum Returns Looted Bronzes", "image": "bronze",
          "adx_keywords": "Museums;Art; Archaeology", "abstract": "The bronzes go back after a century."},
         {"views": 850, "title": "Storm Floods Coastal Towns", "image": "storm",
          "adx_keywords": "Weather;Floods; Coasts", "abstract": "Thousands left their homes overnight."},
         {"views": 830, "title": "Chip Maker Builds New Plant", "image": "chip",
          "adx_keywords": "Semiconductors;Economy;Factories", "abstract": "The plant will employ two thousand."},
         {"views": 810, "title": "Marathon Record Falls", "image": "marathon",
          "adx_keywords": "Running; Records", "abstract": "The winner finished in under two hours."},
         {"views": 790, "title": "Rail Strike Halts Commuters",
          "adx_keywords": "Railroads;Labor; Strikes", "abstract": "Trains stood still for a day."},
         {"views": 770, "title": "New Species of Frog Found", "image": "frog",
          "adx_keywords": "Biology;Rain Forests", "abstract": "The frog is smaller than a coin."},
         {"views": 750, "title": "Housing Prices Cool", "image": "housing",
          "adx_keywords": "Real Estate;Economy;Interest Rates", "abstract": "Sales fell for a fourth month."},
         {"views": 730, "title": "Festival Draws Record Crowds", "image": "festival",
          "adx_keywords": "Music;Festivals", "abstract": "More than a hundred bands played."},
         {"views": 710, "title": "Drought Threatens Harvest", "image": "drought",
          "adx_keywords": "Agriculture;Weather; Global Warming", "abstract": "Farmers expect a thin crop."},
         {"views": 690, "title": "Telescope Spots Distant Galaxy", "image": "galaxy",
          "adx_keywords": "Astronomy;Space", "abstract": "The light left it thirteen billion years ago."},
         {"views": 670, "title": "School Lunches Get Healthier", "image": "lunch",
          "adx_keywords": "Education;Nutrition", "abstract": "Menus add more vegetables."},
         {"views": 650, "title": "Bridge Repair Snarls Traffic",
          "adx_keywords": "Traffic;Bridges; Urban Areas", "abstract": "Detours will last a month."},
         {"views": 630, "title": "Startup Raises Funds for Batteries", "image": "battery",
          "adx_keywords": "Batteries;Venture Capital", "abstract": "The cells store twice the charge."},
         {"views": 610, "title": "Old Lighthouse Restored", "image": "lighthouse",
          "adx_keywords": "Coasts;Historic Buildings", "abstract": "Volunteers spent five years on it."},
         {"views": 590, "title": "Chess Prodigy Wins Title", "image": "chess",
          "adx_keywords": "Chess;Records", "abstract": "She is the youngest champion yet."},
         {"views": 570, "title": "Library Extends Its Hours", "image": "library",
          "adx_keywords": "Libraries;Education", "abstract": "It now opens on Sundays."},
         {"views": 550, "title": "Orchard Tries Robot Pickers", "image": "orchard",
          "adx_keywords": "Agriculture;Robots", "abstract": "The robots pick apples at night."}]
        """);

    private static Map<String, String> params(final String query) {
        Map<String, String> res = new TreeMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                res.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return res;
    }

    private static int intParam(final Map<String, String> params, final String name, final int sub) {
        String value = params.get(name);
        return value == null ? sub : Integer.parseInt(value);
    }

    private static boolean holds(final Object text, final String query) {
        return text != null && text.toString().toLowerCase().contains(query.toLowerCase());
    }

    /** The articles whose title or text holds the query, at most limit, in corpus order. */
    private static List<JSONObject> searchArticles(final String query, final int limit) {
        List<JSONObject> res = new ArrayList<JSONObject>();
        for (Object o : articles) {
            JSONObject article = (JSONObject) o;
            if (res.size() < limit && (holds(article.get("title"), query) || holds(article.get("text"), query)))
                res.add(article);
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject wikipedia(final Map<String, String> params) {
        JSONObject query = new JSONObject(), whole = new JSONObject();
        whole.put("query", query);
        if ("search".equals(params.get("list"))) {
            JSONArray search = new JSONArray();
            // Hits come in corpus order, and each snippet is the whole text without markup. The
            // real search ranks hits by relevance and returns a highlighted excerpt.
            for (JSONObject article : searchArticles(params.get("srsearch"), intParam(params, "srlimit", 10))) {
                JSONObject result = new JSONObject();
                result.put("title", article.get("title"));
                result.put("snippet", article.get("text"));
                search.add(result);
            }
            query.put("search", search);
            return whole;
        }
        if (!"search".equals(params.get("generator")))
            return null;

        // Every category of every found page, in page id then category order, as clcontinue names
        // them: "<pageid>|<category with underscores>".
        List<JSONObject> pages = searchArticles(params.get("gsrsearch"), intParam(params, "gsrlimit", 10));
        pages.sort(Comparator.comparing(page -> (Long) page.get("pageid")));
        List<String> keys = new ArrayList<String>();
        List<String> cats = new ArrayList<String>();
        JSONObject pagesById = new JSONObject();
        for (JSONObject article : pages) {
            String id = article.get("pageid").toString(), title = (String) article.get("title");
            JSONObject page = new JSONObject();
            page.put("pageid", article.get("pageid"));
            page.put("title", title);
            // fullurl is always set here. The real API gives it only when the request asks for
            // page info with inprop=url.
            page.put("fullurl", "https://en.wikipedia.org/wiki/" + title.replace(' ', '_'));
            pagesById.put(id, page);
            for (Object cat : (JSONArray) article.get("categories")) {
                keys.add(id + "|" + cat.toString().replace(' ', '_'));
                cats.add((String) cat);
            }
        }
        query.put("pages", pagesById);

        int start = params.containsKey("clcontinue") ? keys.indexOf(params.get("clcontinue")) : 0;
        if (start < 0)
            return null;
        // cllimit is ignored, and each answer holds at most four categories. The real API honours
        // cllimit, which defaults to ten.
        int end = Math.min(start + categoryBatch, keys.size());
        for (int i = start; i < end; i++) {
            JSONObject page = (JSONObject) pagesById.get(keys.get(i).substring(0, keys.get(i).indexOf('|')));
            JSONArray pageCats = (JSONArray) page.get("categories");
            if (pageCats == null) {
                pageCats = new JSONArray();
                page.put("categories", pageCats);
            }
            JSONObject cat = new JSONObject();
            cat.put("ns", 14);
            cat.put("title", "Category:" + cats.get(i));
            pageCats.add(cat);
        }
        if (end < keys.size()) {
            JSONObject cont = new JSONObject();
            cont.put("clcontinue", keys.get(end));
            cont.put("continue", "||");
            whole.put("continue", cont);
        }
        return whole;
    }

    /** The items whose title or category holds the query, at most rows of them. */
    @SuppressWarnings("unchecked")
    private static JSONObject walmart(final Map<String, String> params) {
        String query = params.get("query");
        int rows = intParam(params, "rows", 10);
        JSONArray items = new JSONArray();
        for (Object o : products) {
            JSONObject item = (JSONObject) o;
            Object category = ((JSONObject) item.get("properties")).get("categories_string");
            if (query != null && items.size() < rows && (holds(item.get("title"), query) || holds(category, query)))
                items.add(item);
        }
        JSONObject response = new JSONObject(), whole = new JSONObject();
        response.put("items", items);
        whole.put("response", response);
        return whole;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject media(final String type, final String subtype, final String name) {
        JSONArray metas = new JSONArray();
        for (String format : new String[] {"Standard Thumbnail", "Normal", "mediumThreeByTwo440"}) {
            JSONObject meta = new JSONObject();
            meta.put("format", format);
            meta.put("url", "https://static.example/images/" + name + "-" + format.replace(' ', '-') + ".jpg");
            metas.add(meta);
        }
        JSONObject media = new JSONObject();
        media.put("type", type);
        media.put("subtype", subtype);
        media.put("media-metadata", metas);
        return media;
    }

    /** The news ordered by views, twenty from the offset, each with its url and media. */
    @SuppressWarnings("unchecked")
    private static JSONObject times(final Map<String, String> params) {
        List<JSONObject> sorted = new ArrayList<JSONObject>();
        for (Object o : news)
            sorted.add((JSONObject) o);
        sorted.sort(Comparator.comparing(article -> -(Long) article.get("views")));
        int offset = intParam(params, "offset", 0);
        JSONArray results = new JSONArray();
        for (JSONObject article : sorted.subList(Math.min(offset, sorted.size()), Math.min(offset + newsPage, sorted.size()))) {
            JSONObject result = new JSONObject();
            for (String key : new String[] {"title", "abstract", "adx_keywords"})
                result.put(key, article.get(key));
            result.put("url", "https://news.example/" + ((String) article.get("title")).toLowerCase().replace(' ', '-') + ".html");
            JSONArray medias = new JSONArray();
            if (article.containsKey("video"))
                medias.add(media("video", "", (String) article.get("video")));
            if (article.containsKey("image"))
                medias.add(media("image", "photo", (String) article.get("image")));
            result.put("media", medias);
            results.add(result);
        }
        JSONObject whole = new JSONObject();
        whole.put("num_results", results.size());
        whole.put("results", results);
        return whole;
    }

    /** Answers one request line such as "GET http://host/path?query HTTP/1.1"; null for 404. */
    private static JSONObject answer(final String requestLine) {
        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || !parts[0].equals("GET") || !parts[1].startsWith("http://"))
            return null;
        String url = parts[1].substring("http://".length());
        int slash = url.indexOf('/');
        String host = slash < 0 ? url : url.substring(0, slash);
        String path = slash < 0 ? "/" : url.substring(slash);
        int mark = path.indexOf('?');
        Map<String, String> params = params(mark < 0 ? "" : path.substring(mark + 1));
        path = mark < 0 ? path : path.substring(0, mark);
        host = host.replaceFirst(":80$", "");

        if (host.equals("en.wikipedia.org") && path.equals("/w/api.php"))
            return wikipedia(params);
        if (host.equals("search.example") && path.equals("/search"))
            return walmart(params);
        if (host.equals("api.nytimes.com") && path.equals("/svc/mostpopular/v2/mostviewed/all-sections/1.json"))
            return times(params);
        return null;
    }

    private static void handle(final Socket socket) throws IOException {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty());
            JSONObject body = null;
            try {
                body = requestLine == null ? null : answer(requestLine);
            } catch (RuntimeException e) {
                // A malformed request: not something the stand-in serves.
            }
            byte[] bytes = (body == null ? "{}" : body.toJSONString()).getBytes(StandardCharsets.UTF_8);
            String head = (body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: " + bytes.length + "\r\n" +
                "Connection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        }
    }

    private static void serve(final ServerSocket server) {
        while (true) {
            try {
                handle(server.accept());
            } catch (IOException e) {
                if (server.isClosed())
                    return;
            }
        }
    }

    /** Starts the stand-in on a free port of 127.0.0.1 in the background and returns the port. */
    static int start() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> serve(server));
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    public static void main(final String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.err.println("ApiStub answering on 127.0.0.1:" + server.getLocalPort());
        serve(server);
    }
}
