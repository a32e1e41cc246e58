/*
 * Stand-in for the photo-calendar app's calendar server, for runs and tests on this machine.
 * It speaks the app's protocol (paths relative to the server root):
 *   POST   /Calendar/                   -> {"key": K}
 *   POST   /Sheet/  (calendar_key, month 1..12, picture = Base64 JPEG) -> {}
 *   GET    /Calendar/K/                 -> {"booking_code": ..., "created": "yyyy-MM-ddTHH:mm:ss" (UTC)}
 *   GET    /Calendar/?booking_code=CODE -> {"sheets": [sheet keys, month 1..12]}
 *   GET    /Sheet/S/                    -> the JPEG bytes
 *   DELETE /Calendar/K/                 -> calendar and its sheets are gone
 * Anything else answers 404. Everything is kept in memory only. At start it holds the
 * default calendar 44KND5W0 with 12 solid-colour placeholder photos made here.
 * Run: java stubs/server/CalendarServer.java [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CalendarServer {

	public static final String DEFAULT_BOOKING_CODE = "44KND5W0";

	private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final DateTimeFormatter CREATED_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final Color[] MONTH_COLOURS = {
			new Color(220, 30, 30), new Color(255, 140, 0), new Color(255, 220, 0), new Color(140, 220, 40),
			new Color(0, 140, 60), new Color(0, 200, 200), new Color(30, 90, 230), new Color(20, 20, 110),
			new Color(130, 40, 180), new Color(230, 40, 160), new Color(120, 70, 20), new Color(128, 128, 128) };

	private static class Calendar {
		final String key;
		final String bookingCode;
		final String created;
		final String[] sheets = new String[12];

		Calendar(String key, String bookingCode) {
			this.key = key;
			this.bookingCode = bookingCode;
			this.created = CREATED_FORMAT.format(Instant.now());
		}
	}

	private final Map<String, Calendar> calendars = new HashMap<>();
	private final Map<String, Calendar> byCode = new HashMap<>();
	private final Map<String, byte[]> sheets = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private ExecutorService executor;

	public static CalendarServer start(int port) throws IOException {
		CalendarServer s = new CalendarServer();
		s.addDefaultCalendar();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.executor = Executors.newFixedThreadPool(4);
		s.server.setExecutor(s.executor);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		CalendarServer s = start(port);
		System.out.println(s.getBaseUrl());
	}

	private void addDefaultCalendar() throws IOException {
		Calendar c = newCalendar(DEFAULT_BOOKING_CODE);
		for (int m = 0; m < 12; m++) {
			BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(MONTH_COLOURS[m]);
			g.fillRect(0, 0, 320, 240);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			putSheet(c, m + 1, out.toByteArray());
		}
	}

	private synchronized Calendar newCalendar(String code) {
		while (code == null || byCode.containsKey(code)) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
			}
			code = b.toString();
		}
		Calendar c = new Calendar(UUID.randomUUID().toString().replace("-", ""), code);
		calendars.put(c.key, c);
		byCode.put(code, c);
		return c;
	}

	private synchronized void putSheet(Calendar c, int month, byte[] jpeg) {
		if (c.sheets[month - 1] != null) {
			sheets.remove(c.sheets[month - 1]);
		}
		String key = UUID.randomUUID().toString().replace("-", "");
		sheets.put(key, jpeg);
		c.sheets[month - 1] = key;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String[] parts = ex.getRequestURI().getPath().split("/");
			boolean slash = ex.getRequestURI().getPath().endsWith("/");
			if (!slash || parts.length < 2 || parts.length > 3) {
				send(ex, 404, null, null);
			} else if (parts[1].equals("Calendar")) {
				handleCalendar(ex, method, parts.length == 3 ? parts[2] : null);
			} else if (parts[1].equals("Sheet")) {
				handleSheet(ex, method, parts.length == 3 ? parts[2] : null);
			} else {
				send(ex, 404, null, null);
			}
		} finally {
			ex.close();
		}
	}

	private void handleCalendar(HttpExchange ex, String method, String key) throws IOException {
		if (key == null && method.equals("POST")) {
			ex.getRequestBody().readAllBytes();
			Calendar c = newCalendar(null);
			sendJson(ex, "{\"key\":\"" + c.key + "\"}");
		} else if (key == null && method.equals("GET")) {
			String code = parseForm(ex.getRequestURI().getRawQuery()).get("booking_code");
			String json = null;
			synchronized (this) {
				Calendar c = code == null ? null : byCode.get(code.toUpperCase(Locale.ROOT));
				if (c != null) {
					StringBuilder b = new StringBuilder();
					for (String s : c.sheets) {
						if (s != null) {
							b.append(b.length() == 0 ? "\"" : ",\"").append(s).append('"');
						}
					}
					json = "{\"sheets\":[" + b + "]}";
				}
			}
			if (json == null) {
				send(ex, 404, null, null);
			} else {
				sendJson(ex, json);
			}
		} else if (key != null && method.equals("GET")) {
			Calendar c;
			synchronized (this) {
				c = calendars.get(key);
			}
			if (c == null) {
				send(ex, 404, null, null);
			} else {
				sendJson(ex, "{\"booking_code\":\"" + c.bookingCode + "\",\"created\":\"" + c.created + "\"}");
			}
		} else if (key != null && method.equals("DELETE")) {
			Calendar c;
			synchronized (this) {
				c = calendars.remove(key);
				if (c != null) {
					byCode.remove(c.bookingCode);
					for (String s : c.sheets) {
						if (s != null) {
							sheets.remove(s);
						}
					}
				}
			}
			if (c == null) {
				send(ex, 404, null, null);
				return;
			}
			sendJson(ex, "{}");
		} else {
			send(ex, 404, null, null);
		}
	}

	private void handleSheet(HttpExchange ex, String method, String key) throws IOException {
		if (key == null && method.equals("POST")) {
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Calendar c;
			synchronized (this) {
				c = calendars.get(form.getOrDefault("calendar_key", ""));
			}
			int month;
			try {
				month = Integer.parseInt(form.getOrDefault("month", "").trim());
			} catch (NumberFormatException e) {
				month = 0;
			}
			if (c == null || month < 1 || month > 12) {
				send(ex, 404, null, null);
				return;
			}
			byte[] jpeg;
			try {
				jpeg = Base64.getMimeDecoder().decode(form.getOrDefault("picture", ""));
			} catch (IllegalArgumentException e) {
				jpeg = new byte[0];
			}
			if (jpeg.length == 0) {
				send(ex, 400, null, null);
				return;
			}
			putSheet(c, month, jpeg);
			sendJson(ex, "{}");
		} else if (key != null && method.equals("GET")) {
			byte[] jpeg;
			synchronized (this) {
				jpeg = sheets.get(key);
			}
			send(ex, jpeg == null ? 404 : 200, "image/jpeg", jpeg);
		} else {
			send(ex, 404, null, null);
		}
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> form = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return form;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void sendJson(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
