/*
 * Loads the data file into in-memory users, fixes, pending commands, events and ground points,
 * then answers each HTTPS and UDP request from those lists; a command the app sends is only stored
 * and shows up in later replies.
 */
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Stand-in for the tracking service (REST /v1/appId, /v1/aplicacion, /v1/comando, /v1/appEvento over
// HTTPS, and the UDP query PT answered with PB) and for the elevation service
// (/maps/api/elevation/json), which the app's Rest clients and LiveMode call. A server that commands
// trackers is not rebuilt: this one answers from a data file (see stubs/service.txt), computing
// its replies from it. Run: java -cp target/classes service.TrackingService stubs/service.txt
public class TrackingService {

    static class Fix {
        long time;
        String lat, lon, altura, velocidad, direccion, bateria;
        boolean celda;
    }

    static class Comando {
        int codigo;
        String texto;
        long inicio, fin;
    }

    final long start = System.currentTimeMillis();
    final List<String[]> users = new ArrayList<>();              // "user", organismo, user, password, trackers
    final Map<String, List<Fix>> fixes = new HashMap<>();        // per tracker, newest first
    final Map<String, Comando> comandos = new HashMap<>();       // pending command per tracker
    final List<String[]> eventos = new ArrayList<>();            // "event", id, days from today, urlinfo, urlimagen, name
    final List<String[]> suelo = new ArrayList<>();              // "ground", lat, lon, height

    public static void main(String[] args) throws Exception {
        new TrackingService().run(new File(args[0]));
    }

    void run(File data) throws Exception {
        String[] https = null, udp = null;
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 6);
            switch (f[0]) {
                case "https": https = f; break;
                case "udp": udp = f; break;
                case "user": users.add(Arrays.copyOf(f, 5)); break;
                case "fix":
                    Fix x = new Fix();
                    f = line.trim().split("\\s+");
                    x.time = start - Long.parseLong(f[2]) * 60000;
                    x.lat = f[3]; x.lon = f[4]; x.altura = f[5]; x.velocidad = f[6];
                    x.direccion = f[7]; x.bateria = f[8]; x.celda = f[9].equals("1");
                    List<Fix> list = fixes.computeIfAbsent(f[1], k -> new ArrayList<>());
                    int i = 0;
                    while (i < list.size() && list.get(i).time > x.time) i++;
                    list.add(i, x);
                    break;
                case "command":
                    f = line.trim().split("\\s+");
                    comando(f[1], f[3], f[4], f[5], f[6], start - Long.parseLong(f[2]) * 60000);
                    break;
                case "event": eventos.add(f); break;
                case "ground": suelo.add(f); break;
            }
        }
        char[] pass = https[3].toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(data.getAbsoluteFile().getParentFile(), https[2]), pass), pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(https[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::http);
        DatagramSocket socket = new DatagramSocket(Integer.parseInt(udp[1]));
        server.start();
        System.out.println("service stand-in: https on " + https[1] + ", udp on " + udp[1]);
        byte[] buf = new byte[1024];
        while (true) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            socket.receive(in);
            try {
                byte[] out = pb(new String(buf, 0, in.getLength(), StandardCharsets.UTF_8).trim()).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (Exception e) {
                System.out.println("service stand-in: " + e);
            }
        }
    }

    void http(HttpExchange ex) {
        String path = ex.getRequestURI().getPath(), json;
        try {
            if (path.startsWith("/maps/api/elevation/json")) {
                json = elevation(ex.getRequestURI().getQuery().replaceAll(".*locations=([^&]*).*", "$1").split(","));
            } else if (path.equals("/v1/appEvento")) {
                json = eventos();
            } else if (path.startsWith("/v1/")) {
                // '+' parts the values, each percent-encoded, so the raw path is split and then decoded
                String[] p = ex.getRequestURI().getRawPath().substring(4).split("/", 2), a = p[1].split("\\+");
                for (int i = 0; i < a.length; i++) a[i] = URLDecoder.decode(a[i], StandardCharsets.UTF_8);
                json = rest(p[0], a);
            } else {
                json = null;
            }
        } catch (Exception e) {
            json = "{\"error\":-100}";
        }
        try (OutputStream os = ex.getResponseBody()) {
            byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(json == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            os.write(body);
        } catch (Exception e) {
            System.out.println("service stand-in: " + e);
        }
    }

    // a = organismo, user, password, then the tracker and the call's own values.
    synchronized String rest(String call, String[] a) {
        String[] user = login(a[0], a[1], a[2]);
        if (user == null) return "{\"error\":-1}";
        List<String> trackers = trackers(user);
        if (call.equals("appId")) {
            if (trackers.isEmpty()) return "{\"error\":-14}";
            StringBuilder ids = new StringBuilder();
            for (String t : trackers) ids.append(ids.length() == 0 ? "" : ",").append("{\"id\":\"").append(t).append("\"}");
            return "{\"id\":[" + ids + "]}";
        }
        if (!trackers.contains(a[3])) return "{\"error\":-2}";
        if (call.equals("comando")) {
            Comando c = comando(a[3], a[4], a[5], a[6], a[7], System.currentTimeMillis());
            return "{\"comando\":[{\"id\":" + a[3] + ",\"comando\":\"" + c.texto + "\"}]}";
        }
        if (!call.equals("aplicacion")) return null;
        long desde = System.currentTimeMillis() - Long.parseLong(a[4]) * 86400000L;
        int tramas = Integer.parseInt(a[5]);
        List<Fix> sel = new ArrayList<>();
        for (Fix x : fixes.getOrDefault(a[3], new ArrayList<>()))
            if (x.time >= desde && sel.size() < tramas) sel.add(x);
        if (sel.isEmpty()) return "{\"error\":-14}";
        StringBuilder json = new StringBuilder("{\"coordenadas\":[");
        for (int i = 0; i < sel.size(); i++)
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"latitud\":").append(sel.get(i).lat)
                    .append(",\"longitud\":").append(sel.get(i).lon).append("}");
        json.append("]");
        Comando c = comandos.get(a[3]);
        if (c != null) {
            json.append(",\"comando\":[{\"id\":").append(a[3]).append(",\"comando\":\"").append(c.texto).append("\"}]");
            if (c.fin > 0)
                json.append(",\"tiempo\":[{\"id\":").append(a[3]).append(",\"fin\":").append(c.fin / 1000)
                        .append(",\"inicio\":").append(c.inicio / 1000).append("}]");
        }
        Fix x = sel.get(0);
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        json.append(",\"datos\":[{\"id\":").append(a[3]).append(",\"fecha_hora\":\"").append(gmt.format(new Date(x.time)))
                .append("\",\"altura\":").append(x.altura).append(",\"velocidad\":").append(x.velocidad)
                .append(",\"direccion\":").append(x.direccion).append(",\"bateria\":").append(x.bateria)
                .append(",\"ventana\":").append(ventana(c)).append(",\"celda\":").append(x.celda ? 10 : 0).append("}]}");
        return json.toString();
    }

    // PT,<tracker>,<user>,<password>,<points> -> PB.1.<pending>.<N>.<tracker>.<lat|lon>... (N - 2 points,
    // newest first, '$' on a cell fix).<date>.<window min>.<age min>.<battery>.<heading>.<speed>.<height>.#
    // with ',' as the decimal mark; PB.0.<pending> when there is nothing to give.
    synchronized String pb(String query) {
        String[] q = query.split(",");
        boolean own = false;
        for (String[] u : users)
            own |= q.length == 5 && u[2].equals(q[2]) && u[3].equals(q[3]) && trackers(u).contains(q[1]);
        Comando c = own ? comandos.get(q[1]) : null;
        List<Fix> list = own ? fixes.getOrDefault(q[1], new ArrayList<>()) : new ArrayList<>();
        if (list.isEmpty()) return "PB.0." + (c == null ? 0 : c.codigo);
        List<Fix> sel = list.subList(0, Math.min(list.size(), Integer.parseInt(q[4])));
        StringBuilder pb = new StringBuilder("PB.1." + (c == null ? 0 : c.codigo) + "." + (sel.size() + 2) + "." + q[1]);
        for (Fix x : sel) pb.append(".").append(dec(x.lat)).append("|").append(dec(x.lon)).append(x.celda ? "$" : "");
        Fix x = sel.get(0);
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return pb + "." + gmt.format(new Date(x.time)) + "." + ventana(c) + "." + (System.currentTimeMillis() - x.time) / 60000
                + "." + dec(x.bateria) + "." + x.direccion + "." + x.velocidad + "." + x.altura + ".#";
    }

    // Codes as the app sends them: 1 sleep <hours>, 2 lost <minutes> <interval> <gsm>, 3 clear. Lost
    // opens a reporting window of <minutes> from now; clear closes it.
    Comando comando(String tracker, String codigo, String t1, String t2, String gsm, long now) {
        Comando c = new Comando();
        c.codigo = Integer.parseInt(codigo);
        c.texto = c.codigo == 1 ? "SLEEP " + t1 : c.codigo == 2 ? "LOST " + t1 + " " + t2 + " " + gsm : "CLEAR";
        if (c.codigo == 2) {
            c.inicio = now;
            c.fin = now + Long.parseLong(t1) * 60000;
        }
        comandos.put(tracker, c);
        return c;
    }

    String[] login(String organismo, String user, String password) {
        for (String[] u : users)
            if (u[1].equals(organismo) && u[2].equals(user) && u[3].equals(password)) return u;
        return null;
    }

    static List<String> trackers(String[] user) {
        return user[4] == null ? new ArrayList<>() : Arrays.asList(user[4].split(","));
    }

    static long ventana(Comando c) {
        long now = System.currentTimeMillis();
        return c != null && c.inicio < now && now < c.fin ? (c.fin - now) / 60000 : 0;
    }

    static String dec(String number) {
        return number.replace(".", ",");
    }

    synchronized String eventos() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder json = new StringBuilder("{\"eventos\":[");
        for (String[] e : eventos)
            json.append(json.length() > 12 ? "," : "").append("{\"id\":").append(e[1]).append(",\"nombre\":\"")
                    .append(e[5].replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"fecha\":\"")
                    .append(day.format(new Date(start + Long.parseLong(e[2]) * 86400000L))).append("\",\"urlinfo\":\"")
                    .append(e[3]).append("\",\"urlimagen\":\"").append(e[4]).append("\"}");
        return json.append("]}").toString();
    }

    // The ground height of the data's point nearest to the asked one.
    synchronized String elevation(String[] at) {
        // Unlike the Google Maps Elevation API, which returns one interpolated height for each
        // requested location and echoes that location, this stub reads only the first lat,lng pair
        // and returns the stored height and coordinates of the nearest data point.
        double lat = Double.parseDouble(at[0]), lon = Double.parseDouble(at[1]), best = Double.MAX_VALUE;
        String[] near = null;
        for (String[] g : suelo) {
            double dy = Double.parseDouble(g[1]) - lat;
            double dx = (Double.parseDouble(g[2]) - lon) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                near = g;
            }
        }
        if (near == null) return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
        return "{\"results\":[{\"elevation\":" + near[3] + ",\"location\":{\"lat\":" + near[1] + ",\"lng\":" + near[2]
                + "}}],\"status\":\"OK\"}";
    }
}
