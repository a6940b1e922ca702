/*
 * Nothing is saved: each start reloads the seed, sessions live only while the server runs, and new
 * task ids count up from 1000 in every run.
 */
package gran.trackstudio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the issue-tracker server. It keeps users, categories, projects and tasks in memory,
 * seeded from tracker-seed.txt, and answers the calls of the client stand-in (DevPack's services)
 * over HTTP at the plugins' default path, on localhost. It prints each task it creates or updates.
 */
public class TrackerServer {
    /** The values of updateTask after the session and the task id, in the order they are passed. */
    private static final String[] UPDATED = {"number", "name", "description", "text1", "text2", "text3",
            "category", "priority", "parent", "handler", "flag"};

    /** Projects and tasks by id; a project has no parent. */
    public final Map<String, Map<String, String>> tasks = new LinkedHashMap<>();
    private final Map<String, List<String>> allowedCategories = new HashMap<>();
    private final Map<String, String> categories = new HashMap<>();
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final HttpServer server;
    private final String path;
    private int nextId = 1000;

    private TrackerServer(int port) throws IOException {
        try (BufferedReader seed = new BufferedReader(new InputStreamReader(
                TrackerServer.class.getResourceAsStream("/tracker-seed.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = seed.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("user")) {
                    users.put(f[2], new String[] {f[1], f[3]});
                } else if (f[0].equals("category")) {
                    categories.put(f[1], f[2]);
                } else if (f[0].equals("project")) {
                    tasks.put(f[1], new LinkedHashMap<>(Map.of("name", f[2])));
                    allowedCategories.put(f[1], Arrays.asList(f).subList(3, f.length));
                }
            }
        }
        // The plugins' default URL (the Eclipse plugin's default host) gives the path.
        path = new URL(gran.plugin.eclipse.TSPlugin.host).getPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path + "/", this::handle);
        server.start();
    }

    /** Starts a tracker on the port (0: a free one). */
    public static TrackerServer start(int port) throws IOException {
        return new TrackerServer(port);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String operation = exchange.getRequestURI().getPath().substring(path.length() + 1);
        String[] args = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
        for (int i = 0; i < args.length; i++) {
            args[i] = URLDecoder.decode(args[i], StandardCharsets.UTF_8);
        }
        int status = 200;
        StringBuilder body = new StringBuilder();
        try {
            for (String line : answer(operation, args)) {
                body.append(URLEncoder.encode(line, StandardCharsets.UTF_8)).append('\n');
            }
        } catch (RuntimeException e) {
            status = 500;
            body.setLength(0);
            body.append(e.getMessage());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<String> answer(String operation, String[] a) {
        List<String> lines = new ArrayList<>();
        switch (operation) {
            case "authenticate":
                String[] user = users.get(a[0]);
                require(user != null && user[1].equals(a[1]), "wrong login or password");
                String session = UUID.randomUUID().toString();
                sessions.put(session, user[0]);
                lines.add(session);
                break;
            case "getUserId":
                lines.add(userOf(a[0]));
                break;
            case "getProjectList":
                userOf(a[0]);
                tasks.forEach((id, task) -> {
                    if (!task.containsKey("parent")) {
                        lines.add(id + "\t" + task.get("name"));
                    }
                });
                break;
            case "getAvailableCategoryList":
                userOf(a[0]);
                for (String id : allowed(a[1])) {
                    lines.add(id + "\t" + categories.get(id));
                }
                break;
            case "createTask":
                userOf(a[0]);
                require(users.values().stream().anyMatch(u -> u[0].equals(a[2])), "unknown user " + a[2]);
                require(allowed(a[1]).contains(a[3]), "category " + a[3] + " is not allowed under " + a[1]);
                require(!a[4].isEmpty(), "a task needs a name");
                String id = String.valueOf(nextId++);
                Map<String, String> task = new LinkedHashMap<>();
                task.put("name", a[4]);
                task.put("parent", a[1]);
                task.put("category", a[3]);
                task.put("submitter", a[2]);
                tasks.put(id, task);
                allowedCategories.put(id, allowed(a[1]));
                System.out.println("created task " + id + " " + task);
                lines.add(id);
                break;
            case "updateTask":
                userOf(a[0]);
                Map<String, String> updated = tasks.get(a[1]);
                require(updated != null && updated.containsKey("parent"), "unknown task " + a[1]);
                for (int i = 0; i < UPDATED.length; i++) {
                    updated.put(UPDATED[i], a[i + 2]);
                }
                System.out.println("updated task " + a[1] + " " + updated);
                break;
            default:
                throw new IllegalArgumentException("unknown operation " + operation);
        }
        return lines;
    }

    private String userOf(String session) {
        String user = sessions.get(session);
        require(user != null, "unknown session");
        return user;
    }

    /** The categories allowed under a project or task; a task takes those of its parent. */
    private List<String> allowed(String taskId) {
        List<String> allowed = allowedCategories.get(taskId);
        require(allowed != null, "unknown task " + taskId);
        return allowed;
    }

    private static void require(boolean condition, String refusal) {
        if (!condition) {
            throw new IllegalArgumentException(refusal);
        }
    }

    /** Starts the tracker on the port given, or on the one of the plugins' default URL. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : new URL(gran.plugin.eclipse.TSPlugin.host).getPort();
        System.out.println("tracker stand-in at " + start(port).url());
    }
}
