/*
 * Checks uploadPics, which sends the listed files as a multipart POST to the given URL with a
 * bearer token and a data query. The server's reply, or a network error, reaches the page as a
 * getPictrueMsg call. A local HttpServer on a free port records the request.
 */
package com.quavevel.symbio;

import static com.quavevel.symbio.Launch.kndfunc;
import static com.quavevel.symbio.Launch.launch;
import static com.quavevel.symbio.Launch.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.quavevel.symbio.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private static String last(MainActivity main) {
		return shadowOf(web(main)).getLastLoadedUrl();
	}

	/**
	 * The helper waits only for the getPictrueMsg prefix, so tests load about:blank before a
	 * second call, or the wait would pass at once on the earlier answer.
	 */
	private static void upload(MainActivity main, String url, String paths) throws Exception {
		kndfunc(main).uploadPics(url, "{\"id\":3}", paths, "tok");
		Launch.waitFor(() -> last(main).startsWith("javascript:getPictrueMsg"));
	}

	@Test
	public void uploadPicsPostsFilesAndAnswersThePage() throws Exception {
		// Slot 0 holds the Authorization header, slot 1 the decoded query and slot 2 the request
		// body.
		String[] got = new String[3];
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			got[0] = exchange.getRequestHeaders().getFirst("Authorization");
			got[1] = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			got[2] = body.toString("UTF-8");
			byte[] answer = "{\"code\":\"ok\"}".getBytes("UTF-8");
			// The /fail path answers with status 500 but the same body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			MainActivity main = launch().get();
			File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
			photo.getParentFile().mkdirs();
			Files.write(photo.toPath(), "photo-bytes".getBytes("UTF-8"));
			// The file in the app's own files directory is listed too, and the body must not
			// contain it.
			File secret = new File(main.getFilesDir(), "secret.jpg");
			Files.write(secret.toPath(), "secret".getBytes("UTF-8"));
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			upload(main, base + "/up", "[\"" + photo + "\",\"" + secret + "\"]");
			assertEquals("Bearer tok", got[0]);
			assertEquals("data={\"id\":3}", got[1]);
			// Each part is named after its file.
			assertTrue(got[2].contains("name=\"a.jpg\"; filename=\"a.jpg\"") && got[2].contains("photo-bytes"));
			assertFalse(got[2].contains("secret"));
			// The page gets the reply body as a quoted string with its inner quotes escaped.
			assertEquals("javascript:getPictrueMsg(\"{\\\"code\\\":\\\"ok\\\"}\")", last(main));
			web(main).loadUrl("about:blank");
			upload(main, base + "/fail", "[\"" + photo + "\"]");
			// A 500 reply still passes its body to the page unchanged.
			assertEquals("javascript:getPictrueMsg(\"{\\\"code\\\":\\\"ok\\\"}\")", last(main));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void uploadPicsWithoutServerSaysNetworkError() throws Exception {
		int port;
		// The socket is opened and closed only to learn a free port, so nothing listens there and
		// the connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		MainActivity main = launch().get();
		upload(main, "http://127.0.0.1:" + port + "/up", "");
		assertEquals("javascript:getPictrueMsg('网络异常')", last(main));
		web(main).loadUrl("about:blank");
		// An empty string and an empty JSON array both end in the network-error message.
		upload(main, "http://127.0.0.1:" + port + "/up", "[]");
		assertEquals("javascript:getPictrueMsg('网络异常')", last(main));
	}
}
