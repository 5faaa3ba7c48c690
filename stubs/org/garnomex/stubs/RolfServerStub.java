package org.garnomex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.garnomex.c.rolf.RolfEncoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for a RoLF server, for runs and tests on this machine only. It is not the real server (which is not
 * part of this code base): it answers the calls of the client in org.garnomex.c.rolf at
 * http://127.0.0.1:PORT/api/client_interface.php, using the same RolfEncoder.
 * <ul>
 * <li>open: checks the challenge against the client key, answers with a new session key masked by the client key;</li>
 * <li>key: stores the new client key (p = validFrom;key) in clients.txt and ends the session;</li>
 * <li>export: answers the table p0, read from the file p0.csv of the folder;</li>
 * <li>find: answers "N rows found" and the rows of table p0 that contain the text p1.</li>
 * </ul>
 * The folder holds the tables as CSV files and clients.txt, one client a line: name;keyValidFrom;key.
 * Start: java -cp "$CP" org.garnomex.stubs.RolfServerStub PORT FOLDER
 */
public class RolfServerStub {

	private static final String PATH = "/api/client_interface.php";

	private final File dir;
	private final HttpServer server;
	private final AtomicLong serverTxID = new AtomicLong();
	/** per client name: key valid from, key */
	private final HashMap<String, String[]> clients = new HashMap<>();
	/** per client name: session valid from, session key */
	private final HashMap<String, String[]> sessions = new HashMap<>();

	/**
	 * @param port the port on 127.0.0.1, 0 for a free one
	 * @param dir  the folder of the tables and of clients.txt
	 */
	public RolfServerStub(int port, File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "clients.txt").toPath())) {
			String[] f = line.trim().split(";");
			if (f.length == 3)
				clients.put(f[0], new String[] { f[1], f[2] });
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		HashMap<String, String> form = new HashMap<>();
		for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nv = field.split("=", 2);
			if (nv.length == 2)
				form.put(nv[0], URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
		}
		String answer = answer(form.getOrDefault("c", ""), form.getOrDefault("p", ""));
		System.out.println("c=" + form.get("c") + " -> " + answer.split("\\.", 2)[0]);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** @return the answer code.clientTxID.serverTxID.payload */
	private String answer(String c, String p) throws IOException {
		// c = clientName.keyValidFrom.function.clientTxID, the name may contain dots
		String[] f = c.split("\\.");
		if (f.length < 4)
			return reply(401, "", null);
		String txID = f[f.length - 1];
		String function = f[f.length - 2];
		String validFrom = f[f.length - 3];
		String name = c.substring(0, c.length() - txID.length() - function.length() - validFrom.length() - 3);
		String[] client = clients.get(name);
		if (client == null)
			return reply(402, txID, null);
		if (function.equals("open")) {
			String[] rc = p.split("\\.");
			if (!validFrom.equals(client[0]))
				return reply(403, txID, null);
			if (rc.length != 2 || !RolfEncoder.keyOrTokenStrsEqual(RolfEncoder.sha256(rc[0] + client[1]), rc[1]))
				return reply(404, txID, null);
			String rands = RolfEncoder.generateRandomString(false, 6);
			String sessionKey = RolfEncoder.generateRandomString(true, 64);
			String sessionFrom = "" + System.currentTimeMillis() / 1000;
			sessions.put(name, new String[] { sessionFrom, sessionKey });
			return reply(201, txID, rands + ";" + RolfEncoder.sha256(rands + rc[0] + client[1]) + ";" + sessionFrom
					+ ";" + RolfEncoder.xor64(sessionKey, client[1]));
		}
		String[] session = sessions.get(name);
		if (session == null || !validFrom.equals(session[0]))
			return reply(405, txID, null);
		String unmasked = RolfEncoder.xor64(p.replace('*', '+').replace('_', '/').replace('-', '='), session[1]);
		String[] params = RolfEncoder.decodeBase64(RolfEncoder.remove_padding(unmasked)).split(";", -1);
		String result;
		if (function.equals("key") && params.length == 2 && !params[1].isEmpty()) {
			client[0] = params[0];
			client[1] = params[1];
			storeClients();
			sessions.remove(name);
			result = "Client key changed.";
		} else if (function.equals("export") && params[0].matches("\\w+")) {
			File table = new File(dir, params[0] + ".csv");
			if (!table.isFile())
				return reply(502, txID, null);
			result = Files.readString(table.toPath());
		} else if (function.equals("find") && params.length == 2 && params[0].matches("\\w+")) {
			File table = new File(dir, params[0] + ".csv");
			if (!table.isFile())
				return reply(502, txID, null);
			List<String> found = new ArrayList<>();
			for (String row : Files.readAllLines(table.toPath()))
				if (row.toLowerCase().contains(params[1].toLowerCase()))
					found.add(row);
			result = found.size() + " rows found;" + String.join("\n", found);
		} else
			return reply(501, txID, null);
		return reply(301, txID, RolfEncoder.xor64(RolfEncoder.add_padding(RolfEncoder.encodeBase64(result)), session[1]));
	}

	private String reply(int code, String txID, String payload) {
		return code + "." + txID + "." + serverTxID.incrementAndGet() + "." + (payload == null ? "" : payload);
	}

	private void storeClients() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String name : clients.keySet())
			sb.append(name).append(';').append(clients.get(name)[0]).append(';').append(clients.get(name)[1]).append('\n');
		Files.writeString(new File(dir, "clients.txt").toPath(), sb.toString());
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.out.println("Usage: RolfServerStub PORT FOLDER  (FOLDER: TABLE.csv files and clients.txt)");
			System.exit(1);
		}
		RolfServerStub stub = new RolfServerStub(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("RoLF stand-in listening on http://127.0.0.1:" + stub.getPort() + PATH);
	}
}
