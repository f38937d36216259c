/*
 * Stand-in for the Cloud Vision images:annotate endpoint, written for this project. It listens on
 * 127.0.0.1 and answers POST /v1/images:annotate (the key parameter is not checked) for the first
 * request's first feature:
 *   TEXT_DETECTION hands the image on to Tesseract (tesseract-ocr with tesseract-ocr-jpn) and
 *   answers textAnnotations, the first holding the whole text (lines joined by "\n"), then one per
 *   word, each with its boundingPoly;
 *   every other feature (LOGO_DETECTION, LANDMARK_DETECTION, LABEL_DETECTION, which no served
 *   package does) gets the answer for a picture where nothing was found, {"responses":[{}]}.
 * Start by hand with: java stubs/vision-server/visionstandin/CloudVisionStandIn.java PORT
 * (JDK classes only, so it runs as a single source file), or in-process with start(port) and stop().
 */
package visionstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudVisionStandIn {

    private static HttpServer sServer;

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]));
        System.out.println("Cloud Vision stand-in at http://127.0.0.1:" + port + "/v1/images:annotate");
    }

    // Starts the server on 127.0.0.1 (port 0 picks a free one) and returns the bound port.
    public static synchronized int start(int port) throws IOException {
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext("/v1/images:annotate", CloudVisionStandIn::annotate);
        sServer.start();
        return sServer.getAddress().getPort();
    }

    public static synchronized void stop() {
        sServer.stop(0);
        sServer = null;
    }

    private static void annotate(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String response;
        try {
            if ("TEXT_DETECTION".equals(field(request, "type"))) {
                response = "{\"responses\":[" + detectText(Base64.getDecoder().decode(field(request, "content"))) + "]}";
            } else {
                response = "{\"responses\":[{}]}";
            }
        } catch (Exception e) {
            status = 500;
            response = "{\"error\":{\"code\":500,\"message\":\"" + escape(e.toString()) + "\"}}";
        }
        byte[] body = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The first string value of the named JSON field.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    // One response for TEXT_DETECTION, {} when Tesseract finds no text.
    private static String detectText(byte[] image) throws IOException, InterruptedException {
        Path file = Files.createTempFile("vision", ".img");
        String tsv;
        try {
            Files.write(file, image);
            Process p = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "jpn", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("tesseract exited with " + p.exitValue());
            }
        } finally {
            Files.delete(file);
        }
        // TSV columns: level page block par line word left top width height conf text; level 5 is
        // a word.
        StringBuilder text = new StringBuilder();
        StringBuilder words = new StringBuilder();
        String line = null;
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t");
            if (c.length < 12 || !c[0].equals("5") || c[11].isBlank()) continue;
            String word = c[11].strip();
            int x = Integer.parseInt(c[6]), y = Integer.parseInt(c[7]);
            int x2 = x + Integer.parseInt(c[8]), y2 = y + Integer.parseInt(c[9]);
            String wordLine = c[2] + " " + c[3] + " " + c[4];
            if (line != null) {
                if (!wordLine.equals(line)) {
                    text.append('\n');
                } else if (!(cjk(text.codePointBefore(text.length())) && cjk(word.codePointAt(0)))) {
                    // Tesseract splits Japanese into words; between CJK characters no space is written.
                    text.append(' ');
                }
            }
            line = wordLine;
            text.append(word);
            words.append(',').append(annotation(word, x, y, x2, y2));
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x2);
            bottom = Math.max(bottom, y2);
        }
        if (text.length() == 0) return "{}";
        return "{\"textAnnotations\":[" + annotation(text.toString(), left, top, right, bottom) + words + "]}";
    }

    private static boolean cjk(int c) {
        Character.UnicodeScript s = Character.UnicodeScript.of(c);
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA
                || (c >= 0x3000 && c <= 0x30ff) || (c >= 0xff00 && c <= 0xffef);
    }

    private static String annotation(String description, int x1, int y1, int x2, int y2) {
        return "{\"description\":\"" + escape(description) + "\",\"boundingPoly\":{\"vertices\":["
                + "{\"x\":" + x1 + ",\"y\":" + y1 + "},{\"x\":" + x2 + ",\"y\":" + y1 + "},"
                + "{\"x\":" + x2 + ",\"y\":" + y2 + "},{\"x\":" + x1 + ",\"y\":" + y2 + "}]}}";
    }

    // A JSON string body in plain ASCII: quote, backslash, control and non-ASCII characters as escapes.
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20 || ch > 0x7e) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }
}
