// Stand-in for the song page server down.v.iask.com, which can't be reached here. For GET
// /ask_n.php?oid=N it answers a page whose script sets iask_music_song_url to the address that
// songs.txt holds for N, or a 404 page without it. Run: java stubs/SongPageServer.java [port]
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class SongPageServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> songs = new HashMap<>();
        for (String line : Files.readAllLines(Path.of("stubs/songs.txt"))) {
            String[] oidAndAddress = line.trim().split("\\s+");
            songs.put(oidAndAddress[0], oidAndAddress[1]);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ask_n.php", exchange -> {
            String oid = null;
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("oid=")) {
                    oid = pair.substring(4);
                }
            }
            String address = songs.get(oid);
            String page = address == null ? "<html><body>No such song</body></html>"
                    : "<html><script>var iask_music_song_url=\"" + address + "\";</script></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(address == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
