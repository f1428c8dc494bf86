/*
 * Stand-in for the operator's link server, which can't be had here; written from its caller,
 * MainActivity.getMacAddress() and its ClientSocketTask. It listens on a port of this machine
 * (1121 by default), reads the line n='<MAC>'='<codes>' of each connection, checks that the codes
 * are the MAC's shifted codes (each MAC character plus the matching key character), and answers
 * with the portal link for that device: the base URL it is given, with the MAC in it. Codes that
 * don't match the MAC get an answer that is no link.
 * Start it alone: java stubs/PortalLinkServer.java [port] [base URL]
 */
package org.qualavia.iptv.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalLinkServer implements Closeable {
    private static final String KEY = "03174923042539482";
    private static final Pattern LINE = Pattern.compile("n='([^']{17})'='([0-9]+)'");
    private static final String REFUSED = "unknown device";

    private final ServerSocket server = new ServerSocket();
    private final String base;

    public PortalLinkServer(int port, String base) throws IOException {
        this.base = base;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Answers the connections, those already waiting first. */
    public PortalLinkServer start() {
        Thread thread = new Thread(this::serve, "portal-link-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8)).readLine();
                new PrintWriter(socket.getOutputStream(), true).println(answer(line));
            } catch (IOException e) {
                // a dropped connection ends only that connection
            }
        }
    }

    private String answer(String line) {
        Matcher m = line == null ? null : LINE.matcher(line);
        if (m == null || !m.matches()) return REFUSED;
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < KEY.length(); i++) {
            codes.append(m.group(1).charAt(i) + KEY.charAt(i));
        }
        return codes.toString().equals(m.group(2)) ? base + "?mac=" + m.group(1) : REFUSED;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1121;
        String base = args.length > 1 ? args[1] : "http://127.0.0.1:8080/portal/";
        new PortalLinkServer(port, base).start();
        System.out.println("portal link server on port " + port + ", links to " + base);
        Thread.currentThread().join();
    }
}
