// Stand-in for the publisher's content server: not to be had here; serves the sample feed and editions in stubs/content.
package com.altero.pugpig.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A small static file server on 127.0.0.1. The port comes from the constructor or the system
 * property "contentserver.port" (0 = any free port; port() gives the bound one); the folder from
 * the constructor or "contentserver.root" (default stubs/content). Answers GET and HEAD, with
 * Last-Modified and If-Modified-Since (304), as a real server would.
 * The feed is at /opds.xml.
 */
public class ContentServer {

    public static final String FeedPath = "/opds.xml";
    public static final int DefaultPort = 8089;

    private static final Map<String, String> TYPES = new HashMap<String, String>();
    static {
        TYPES.put("opds.xml", "application/atom+xml;profile=opds-catalog;kind=acquisition");
        TYPES.put("xml", "application/atom+xml");
        TYPES.put("manifest", "text/cache-manifest");
        TYPES.put("appcache", "text/cache-manifest");
        TYPES.put("html", "text/html; charset=utf-8");
        TYPES.put("css", "text/css");
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
    }

    private final File root;
    private final int requestedPort;
    private HttpServer server;

    public ContentServer(File root, int port) {
        this.root = root.getAbsoluteFile();
        this.requestedPort = port;
    }

    // folder and port from the system properties
    public ContentServer() {
        this(new File(System.getProperty("contentserver.root", "stubs/content")),
                Integer.getInteger("contentserver.port", DefaultPort));
    }

    public synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // the bound port (useful when started on port 0)
    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public String baseURL() {
        return "http://127.0.0.1:" + port();
    }

    public String feedURL() {
        return baseURL() + FeedPath;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }

        String path = URI.create(exchange.getRequestURI().getRawPath()).normalize().getPath();
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        long modified = file.lastModified() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", httpDate(new Date(modified)));
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));

        Date since = parseHttpDate(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
        if (since != null && modified <= since.getTime()) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }

        byte[] body = Files.readAllBytes(file.toPath());
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String contentType(String name) {
        if (TYPES.containsKey(name))
            return TYPES.get(name);
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return type != null ? type : "application/octet-stream";
    }

    private static SimpleDateFormat httpFormat() {
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt;
    }

    private static String httpDate(Date date) {
        return httpFormat().format(date);
    }

    private static Date parseHttpDate(String value) {
        try {
            return value != null ? httpFormat().parse(value) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Start command: [folder] [port]; the system properties apply when absent.
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : System.getProperty("contentserver.root", "stubs/content"));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("contentserver.port", DefaultPort);
        ContentServer server = new ContentServer(folder, port);
        server.start();
        System.out.println("Serving " + folder.getAbsolutePath() + " at " + server.feedURL());
    }
}
