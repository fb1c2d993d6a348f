/*
 * Stand-in for the bank's static hosts (newsletter, mobileapp, static): serves the files under
 * stubs/server/data/www at their paths, with Last-Modified from the file (HEAD too), {origem} in
 * text files replaced by the stand-in's origin, a directory asked for as NAME.zip zipped on the fly,
 * banner media of any screen density from media/ (custom banners' SEG/android/DENSITY/ too), and
 * the root-check flag of data/root.json.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Content implements HttpHandler {

    private static final Pattern ROOT = Pattern.compile("/static_files/newsletter/mobile/root/android/(\\w+)/valida_root\\.json");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher root = ROOT.matcher(path);
        if (root.matches()) {
            JsonElement flag = StandIn.json("root.json").getAsJsonObject().get(root.group(1));
            JsonObject answer = new JsonObject();
            answer.add("root", flag);
            StandIn.sendJson(ex, flag == null ? 404 : 200, flag == null ? "{}" : answer.toString());
            return;
        }
        File file = StandIn.data("www" + path);
        if (!file.exists()) {
            file = StandIn.data("www" + path.replaceFirst("/media/\\d+/", "/media/").replaceFirst("/[^/]+/android/\\d+/", "/"));
        }
        File dir = StandIn.data("www" + path.replaceFirst("\\.zip$", ""));
        byte[] body;
        long modified;
        if (file.isFile()) {
            modified = file.lastModified();
            body = Files.readAllBytes(file.toPath());
            if (path.matches(".*\\.(json|js|html|aspx)$")) {
                body = StandIn.text("www" + path).getBytes("UTF-8");
            }
        } else if (path.endsWith(".zip") && dir.isDirectory()) {
            modified = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (File f : dir.listFiles()) {
                    modified = Math.max(modified, f.lastModified());
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                }
            }
            body = out.toByteArray();
        } else {
            StandIn.send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
        StandIn.send(ex, 200, type(path), body);
    }

    private static String type(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": case "js": return "application/json; charset=utf-8";
            case "html": case "aspx": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }
}
