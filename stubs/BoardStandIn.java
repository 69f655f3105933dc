/*
 * STAND-IN for the ESP32 board's firmware, which cannot be had here; it is not the board.
 * Written from what the app sends and reads (Board, Finder), and run with no build step:
 *
 *   java stubs/BoardStandIn.java <address> <port> <pin> <id> <name>
 *
 * GET  /api/hello  answers the JSON that Finder accepts: {"app":"esp32-ui","id":..,"name":..}.
 * POST /paid       403 for a wrong pin; else 200, and the record received is printed as one line.
 * POST /api/qr     403 for a wrong pin; else the posted amount becomes the one the board's QR
 *                  shows, and is the 200 answer's body.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class BoardStandIn {
    static final PrintStream OUT =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static String qr = "";

    public static void main(String[] a) throws IOException {
        String pin = a[2], id = a[3], name = a[4];
        HttpServer s = HttpServer.create(new InetSocketAddress(a[0], Integer.parseInt(a[1])), 0);
        s.createContext("/api/hello", x -> answer(x, 200,
                "{\"app\":\"esp32-ui\",\"id\":\"" + id + "\",\"name\":\"" + name + "\"}"));
        s.createContext("/paid", x -> {
            Map<String, String> f = form(x);
            if (!pin.equals(f.get("pin"))) { answer(x, 403, "bad pin"); return; }
            f.remove("pin");
            OUT.println("paid " + f);
            answer(x, 200, "OK");
        });
        s.createContext("/api/qr", x -> {
            Map<String, String> f = form(x);
            if (!pin.equals(f.get("pin"))) { answer(x, 403, "bad pin"); return; }
            qr = f.getOrDefault("amount", "");
            OUT.println("qr " + qr);
            answer(x, 200, qr);
        });
        s.start();
        OUT.println("board stand-in " + name + " (" + id + ") on " + a[0] + ":" + a[1]);
    }

    // pin=..&amount=.. (form-encoded, UTF-8)
    static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> f = new LinkedHashMap<>();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    static void answer(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
