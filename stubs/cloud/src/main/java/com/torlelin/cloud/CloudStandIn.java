package com.torlelin.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud sign-in service (not rebuilt): answers, from a users file, who holds the
 * credentials of an Authorization header and which projects the cloud has.
 * <p>
 * The users file has one entry a line; "#" starts a comment:
 * <pre>
 * user NAME PASSWORD ACCESS_KEY ROLE [PROJECT[:admin] ...]   ROLE: cloudAdmin or user; ACCESS_KEY "-" for none
 * project NAME active|inactive
 * </pre>
 * Routes, on 127.0.0.1:
 * <pre>
 * GET /api/user      Basic user:password or Bearer access key: 200 {username, cloudAdmin, projects: [{name, projectAdmin}]}, else 401
 * GET /api/projects  as a cloud admin: 200 [{name, active}]; 401 for unknown credentials, 403 for other users
 * </pre>
 */
public class CloudStandIn {

    private static class User {
        String name;
        String password;
        String accessKey;
        boolean cloudAdmin;
        Map<String, Boolean> projects = new LinkedHashMap<>();
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, Boolean> projects = new LinkedHashMap<>();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private HttpServer server;

    public CloudStandIn(File usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            if (parts.length >= 5 && "user".equals(parts[0])) {
                User user = new User();
                user.name = parts[1];
                user.password = parts[2];
                user.accessKey = "-".equals(parts[3]) ? null : parts[3];
                user.cloudAdmin = "cloudAdmin".equals(parts[4]);
                for (int i = 5; i < parts.length; i++) {
                    String[] project = parts[i].split(":");
                    user.projects.put(project[0], project.length > 1 && "admin".equals(project[1]));
                }
                users.add(user);
            } else if (parts.length == 3 && "project".equals(parts[0])) {
                projects.put(parts[1], "active".equals(parts[2]));
            } else if (parts.length > 1) {
                throw new IOException("Invalid line in " + usersFile + ": " + line);
            }
        }
    }

    /**
     * Starts listening on 127.0.0.1 (port 0 takes a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/user", exchange -> answer(exchange, false));
        server.createContext("/api/projects", exchange -> answer(exchange, true));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean projectList) throws IOException {
        User user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        Object body;
        int status = 200;
        if (user == null) {
            status = 401;
            body = "Unknown credentials.";
        } else if (projectList && !user.cloudAdmin) {
            status = 403;
            body = "Only cloud admins list the projects.";
        } else if (projectList) {
            List<Map<String, Object>> list = new ArrayList<>();
            projects.forEach((name, active) -> list.add(entry("name", name, "active", active)));
            body = list;
        } else {
            List<Map<String, Object>> list = new ArrayList<>();
            user.projects.forEach((name, admin) -> list.add(entry("name", name, "projectAdmin", admin)));
            body = entry("username", user.name, "cloudAdmin", user.cloudAdmin, "projects", list);
        }
        byte[] bytes = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : objectMapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", body instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> entry(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    private User authenticate(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("Bearer ")) {
            String key = authorization.substring("Bearer ".length()).trim();
            return users.stream().filter(u -> key.equals(u.accessKey)).findFirst().orElse(null);
        }
        if (authorization.startsWith("Basic ")) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String name = decoded.substring(0, colon);
            String password = decoded.substring(colon + 1);
            return users.stream().filter(u -> u.name.equals(name) && u.password.equals(password)).findFirst().orElse(null);
        }
        return null;
    }

    /**
     * Usage: CloudStandIn USERS_FILE [PORT], port 8091 by default.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("USAGE: java -jar cloud-stand-in-12.6.0-exec.jar <users file> [port]");
            System.exit(1);
        }
        int port = new CloudStandIn(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("Cloud stand-in listening on 127.0.0.1:" + port);
    }
}
