/*
 * Tests UrlFile against local HTTP servers. A fetched page is saved below a folder named after
 * host and port, and its links come back as absolute URLs. A quoted charset declaration keeps the
 * saved text readable, and an image yields no links. Each test starts a server on a free port and
 * stops it in finally.
 */
package org.garnomex.c.uUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class UrlFileTest {

	@Test
	void savesPageBelowFolderAndListsItsLinks(@TempDir Path dir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Answers each request with the file of the same path under examples/mirror.
			byte[] page = Files.readAllBytes(Path.of("examples/mirror" + ex.getRequestURI().getPath()));
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		String host = "127.0.0.1:" + server.getAddress().getPort();
		try {
			String url = "http://" + host + "/index.html";
			UrlIndex index = new UrlIndex();
			UrlFile page = new UrlFile(url, "", url, "href", dir.toString(), index, 0);
			// Registers the start page in the index before it is read.
			index.isNew(page.getUrlAbsolute());
			// read returns an empty string when the page was fetched and saved.
			assertEquals("", page.read());
			// The copy lies at <folder>/<host:port>/<path> and must match the served file's text.
			assertEquals(Files.readString(Path.of("examples/mirror/index.html")),
					Files.readString(dir.resolve(host + "/index.html")));
			// tags without href or src give no link
			assertEquals(List.of("http://" + host + "/sub/brunnen.html", "http://" + host + "/bild.png", "https://example.org/"),
					page.embeddedURLs(0).stream().map(UrlFile::getUrlAbsolute).toList());
		} finally {
			server.stop(0);
		}
	}

	/** Serves the given page, as UTF-8, at every path. */
	static HttpServer serve(String page) throws Exception {
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		return server;
	}

	@Test
	void linksOfAFolderPageStayInThatFolder(@TempDir Path dir) throws Exception {
		HttpServer server = serve("<!DOCTYPE html>\n<html><body><a href=\"brunnen.html\">B</a></body></html>");
		// A URL ending in / names a folder, so a relative link resolves inside /sub/ rather than
		// beside it.
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/sub/";
		try {
			UrlFile page = new UrlFile(base, "", base, "href", dir.toString(), new UrlIndex(), 0);
			assertEquals("", page.read());
			assertEquals(List.of(base + "brunnen.html"), page.embeddedURLs(0).stream().map(UrlFile::getUrlAbsolute).toList());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void pageDeclaringQuotedCharsetIsSavedReadable(@TempDir Path dir) throws Exception {
		// The charset value is in quotes, and the saved copy must still hold the umlaut as UTF-8.
		HttpServer server = serve("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body><p>Zurück</p></body></html>");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/u.html";
		try {
			UrlFile page = new UrlFile(url, "", url, "href", dir.toString(), new UrlIndex(), 0);
			assertEquals("", page.read());
			String saved = Files.readString(Path.of(page.getFileSystemLocation()));
			assertTrue(saved.contains("<p>Zurück</p>"), saved);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void imageHasNoLinks(@TempDir Path dir) throws Exception {
		// Served under a .png path, this response must give no links.
		HttpServer server = serve("PNG");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bild.png";
		try {
			UrlFile image = new UrlFile(url, "", url, "href", dir.toString(), new UrlIndex(), 0);
			assertEquals("", image.read());
			assertEquals(List.of(), image.embeddedURLs(0));
		} finally {
			server.stop(0);
		}
	}
}
