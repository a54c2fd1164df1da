// Stand-in for the game's content server (the host behind ServerURL + "get.php", not rebuilt
// here). An HTTP server on 127.0.0.1 (a free port) that serves the files of one folder to POST
// form requests:
//   mode=list                              one line per file: contentId,version,group,fileName,size,md5hex
//   mode=get&com=<cid>,<file>&offset=N     the file's bytes from offset N
// A pack file, named name.cid.version.os.pack, carries its contentId from its name; every other
// file is content 0. mode=list lists content 0 and the content ids named in com= (the bought
// packs), each with version 1 and its name up to the first dot as group; mode=get serves only
// the files that the last mode=list listed.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentServer {
    private final File folder;
    private final HttpServer server;
    private final Set<String> listed = new HashSet<>();

    public ContentServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as url_res. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/get.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) form.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        byte[] body = null;
        if ("list".equals(form.get("mode"))) {
            List<String> packs = Arrays.asList(form.getOrDefault("com", "").split(","));
            StringBuilder sb = new StringBuilder();
            String[] names = folder.list();
            Arrays.sort(names);
            listed.clear();
            for (String name : names) {
                String contentId = contentId(name);
                if (!contentId.equals("0") && !packs.contains(contentId)) continue;
                listed.add(name);
                byte[] data = Files.readAllBytes(new File(folder, name).toPath());
                sb.append(contentId).append(",1,").append(name.split("\\.")[0]).append(',').append(name).append(',')
                        .append(data.length).append(',').append(md5(data)).append('\n');
            }
            body = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else if ("get".equals(form.get("mode")) && form.containsKey("com")) {
            String com = form.get("com");
            String name = com.substring(com.indexOf(',') + 1);
            if (listed.contains(name)) {
                byte[] data = Files.readAllBytes(new File(folder, name).toPath());
                int offset = Math.min(Integer.parseInt(form.getOrDefault("offset", "0")), data.length);
                body = Arrays.copyOfRange(data, offset, data.length);
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private static String contentId(String name) {
        String[] e = name.split("\\.");
        if (e.length > 4 && e[e.length - 1].equals("pack")) return e[e.length > 5 ? 2 : 1];
        return "0";
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
