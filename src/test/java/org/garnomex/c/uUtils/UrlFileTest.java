package org.garnomex.c.uUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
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
			index.isNew(page.getUrlAbsolute());
			assertEquals("", page.read());
			assertEquals(Files.readString(Path.of("examples/mirror/index.html")),
					Files.readString(dir.resolve(host + "/index.html")));
			// tags without href or src give no link
			assertEquals(List.of("http://" + host + "/sub/brunnen.html", "http://" + host + "/bild.png", "https://example.org/"),
					page.embeddedURLs(0).stream().map(UrlFile::getUrlAbsolute).toList());
		} finally {
			server.stop(0);
		}
	}
}
