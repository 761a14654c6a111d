/*
 * Stand-in for the app's mobile API server, which cannot be had here: a small working replacement
 * that keeps accounts, credits, checks and their results in memory and answers every method the
 * app's Connection calls. Its picture analysis is a plain one: pixels clearly darker than the
 * picture's own mean are lesions; the largest dark region is outlined (naevus), separate dark
 * spots are moles (sidus, progres).
 */
package mobileapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serwer zastępczy mobile API: each call is one POST "method=NAME&key=value&...", each answer one
 * JSON object on HTTP 200. Positions are in the app's 640x480 picture space.
 */
public class MobileApiServer {

	private static final int PICTURE_W = 640;
	private static final int PICTURE_H = 480;
	/** The picture is averaged down to at most this grid of cells before it is analysed. */
	private static final int GRID_W = 160;
	private static final int GRID_H = 120;
	private static final int VERTICES = 64;
	/** Dark spots of fewer cells are specks, not moles. */
	private static final int MIN_MOLE_CELLS = 3;
	/** Margin (picture space) of the outline around the moles. */
	private static final int MOLE_MARGIN = 30;
	/** A mole now and a mole before closer than this (picture space) are the same mole. */
	private static final int MATCH_DISTANCE = 40;
	private static final int EXIT_CODE = 31;
	private static final String NAEVUS = "naevus";
	private static final String SIDUS = "sidus";
	private static final String PROGRES = "progres";
	private static final Set<String> METHODS = new LinkedHashSet<>(Arrays.asList("login", "createAccount",
			"addCredits", "getChecksByParticularRegionNames", NAEVUS, SIDUS, PROGRES, "confirmCheckByName",
			"getLastSidusForNameMark", "getStrippedHistory"));
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(8);
	private final SecureRandom random = new SecureRandom();
	/** Konta po loginie; accounts and their results are guarded by this. */
	private final Map<String, Account> accounts = new HashMap<>();

	private static class Account {
		String password;
		int credits;
		final List<Result> results = new ArrayList<>();
	}

	/** One analysis of a check; a check is account + region + name + kind (naevus or sidus). */
	private static class Result {
		final String type, kind, region, name, date = LocalDateTime.now().format(DATE);
		int confirmed, risk;
		/** moles: all found now (sidus, progres); old + new = moles, lost: only in the earlier check. */
		List<int[]> moles, old, nw, lost, polygon;

		Result(String type, String region, String name) {
			this.type = type;
			this.kind = NAEVUS.equals(type) ? NAEVUS : SIDUS;
			this.region = region;
			this.name = name;
		}
	}

	private MobileApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(pool);
		server.createContext("/mobileapi", this::handle);
	}

	/** Starts a server on 127.0.0.1; port 0 takes any free port. */
	public static MobileApiServer start(int port) throws IOException {
		MobileApiServer s = new MobileApiServer(port);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/mobileapi";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getUrl());
	}

	// --- transport ---

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String answer;
			try {
				answer = json(dispatch(parse(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8))));
			} catch (RuntimeException e) {
				answer = json(error("Błąd serwera."));
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		}
	}

	/** Values come URL-encoded, as Connection formats them. */
	private static Map<String, String> parse(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private Map<String, Object> dispatch(Map<String, String> p) {
		String method = p.getOrDefault("method", "");
		if (!METHODS.contains(method)) {
			return error("Nieznana metoda.");
		}
		try {
			if ("createAccount".equals(method)) {
				return createAccount(need(p, "login"));
			}
			Account a = account(p.get("login"), p.get("password"));
			if (a == null) {
				return error("Błędny login lub hasło.");
			}
			switch (method) {
			case "login":
				return addCredits(a, 0);
			case "addCredits":
				return addCredits(a, number(p, "amount"));
			case "getChecksByParticularRegionNames":
				return checkNames(a, region(p), need(p, "type_check", NAEVUS, SIDUS));
			case "confirmCheckByName":
				return confirm(a, region(p), need(p, "check_name"), need(p, "status", "1", "0"));
			case "getLastSidusForNameMark":
				return lastSidus(a, region(p), need(p, "check_name"));
			case "getStrippedHistory":
				return history(a, region(p), need(p, "mark_name"), need(p, "type_check", NAEVUS, PROGRES, SIDUS));
			default:
				return analyse(a, method, region(p), need(p, "check_name"), p.get("file"));
			}
		} catch (IllegalArgumentException e) {
			return error("Brak lub błędny parametr: " + e.getMessage() + ".");
		}
	}

	/** A key's value (one of allowed, if given); else throws IllegalArgumentException(key). */
	private static String need(Map<String, String> p, String key, String... allowed) {
		String value = p.get(key);
		if (value == null || value.isEmpty() || allowed.length > 0 && !Arrays.asList(allowed).contains(value)) {
			throw new IllegalArgumentException(key);
		}
		return value;
	}

	private static int number(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(need(p, key).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(key);
		}
	}

	/** The region is an int sent as text, kept in its plain form ("02" is "2"). */
	private static String region(Map<String, String> p) {
		return String.valueOf(number(p, "region"));
	}

	// --- accounts and checks ---

	private synchronized Map<String, Object> createAccount(String login) {
		if (accounts.containsKey(login)) {
			return error("Konto o podanym adresie już istnieje.");
		}
		Account a = new Account();
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
		}
		a.password = password.toString();
		accounts.put(login, a);
		return obj("status", 1, "password", a.password);
	}

	private synchronized Account account(String login, String password) {
		Account a = login == null ? null : accounts.get(login);
		return a != null && a.password.equals(password) ? a : null;
	}

	private synchronized Map<String, Object> addCredits(Account a, int amount) {
		a.credits += amount;
		return obj("status", 1, "user_credits", a.credits);
	}

	private synchronized Map<String, Object> checkNames(Account a, String region, String kind) {
		Set<String> names = new LinkedHashSet<>();
		for (Result r : a.results) {
			if (r.confirmed == 1 && r.kind.equals(kind) && r.region.equals(region)) {
				names.add(r.name);
			}
		}
		List<Object> list = new ArrayList<>();
		for (String name : names) {
			list.add(obj("name", name));
		}
		return obj("status", 1, "lista_badan", list);
	}

	/** Status "1" confirms the newest unconfirmed result of region + name, "0" leaves it so. */
	private synchronized Map<String, Object> confirm(Account a, String region, String name, String status) {
		for (int i = a.results.size() - 1; i >= 0; i--) {
			Result r = a.results.get(i);
			if (r.confirmed == 0 && r.region.equals(region) && r.name.equals(name)) {
				r.confirmed = "1".equals(status) ? 1 : 0;
				return obj("status", 1);
			}
		}
		return error("Brak niepotwierdzonego badania o tej nazwie.");
	}

	/** The newest confirmed sidus/progres result of the check, or null. */
	private static Result lastConfirmed(Account a, String region, String name) {
		for (int i = a.results.size() - 1; i >= 0; i--) {
			Result r = a.results.get(i);
			if (r.confirmed == 1 && SIDUS.equals(r.kind) && r.region.equals(region) && r.name.equals(name)) {
				return r;
			}
		}
		return null;
	}

	private synchronized Map<String, Object> lastSidus(Account a, String region, String name) {
		Result r = lastConfirmed(a, region, name);
		if (r == null) {
			return obj("status", 0, "exit_code", EXIT_CODE, "info", 2);
		}
		return obj("status", 1, "points", json(points(r.moles)), "polygon", polygon(r.polygon));
	}

	private synchronized Map<String, Object> history(Account a, String region, String name, String type) {
		List<Object> list = new ArrayList<>();
		for (Result r : a.results) {
			if (r.type.equals(type) && r.region.equals(region) && r.name.equals(name)) {
				Map<String, Object> entry = obj("data", r.date, "status_badania", r.confirmed);
				if (NAEVUS.equals(type)) {
					entry.put("risk", r.risk);
				} else if (PROGRES.equals(type)) {
					entry.put("old", r.old.size());
					entry.put("new", r.nw.size());
				} else {
					entry.put("points", r.moles.size());
				}
				list.add(entry);
			}
		}
		return obj("status", 1, "user_history", list);
	}

	/** naevus, sidus or progres; the picture is analysed outside the lock, a credit taken on success. */
	private Map<String, Object> analyse(Account a, String type, String region, String name, String file) {
		Result before = null;
		synchronized (this) {
			if (a.credits < 1) {
				return obj("status", 0, "exit_code", EXIT_CODE, "error_desc", "Brak kredytów.");
			}
			if (PROGRES.equals(type) && (before = lastConfirmed(a, region, name)) == null) {
				return obj("status", 0, "exit_code", EXIT_CODE, "info", 2);
			}
		}
		BufferedImage picture = decode(file);
		if (picture == null) {
			return obj("status", 0, "exit_code", EXIT_CODE, "error_desc", "Nie można odczytać zdjęcia.");
		}
		Grid grid = new Grid(picture);
		Result r = new Result(type, region, name);
		r.moles = NAEVUS.equals(type) ? null : grid.moles();
		if (NAEVUS.equals(type) ? !grid.outlineLargest(r) : r.moles.isEmpty()) {
			return obj("status", 0, "exit_code", EXIT_CODE);
		}
		Map<String, Object> answer = obj("status", 1, "exit_code", 0);
		if (NAEVUS.equals(type)) {
			answer.put("risk", r.risk);
		} else if (SIDUS.equals(type)) {
			answer.put("points", points(r.moles));
		} else {
			match(before.moles, r);
			answer.put("old", points(r.old));
			answer.put("new", points(r.nw));
			answer.put("lost", points(r.lost));
		}
		if (!NAEVUS.equals(type)) {
			r.polygon = outlineAround(r.moles);
		}
		answer.put("polygon", polygon(r.polygon));
		synchronized (this) {
			if (a.credits < 1) {
				return obj("status", 0, "exit_code", EXIT_CODE, "error_desc", "Brak kredytów.");
			}
			a.credits--;
			a.results.add(r);
		}
		return answer;
	}

	// --- picture analysis ---

	private static BufferedImage decode(String base64) {
		try {
			return base64 == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}

	private static int clamp(double v, int size) {
		return (int) Math.max(0, Math.min(size - 1, v));
	}

	/** The picture averaged down to a grid of cells, each dark or not. */
	private static class Grid {
		final int w, h;
		final boolean[] dark;

		/**
		 * Luminance 0.299R + 0.587G + 0.114B averaged per cell; a cell is dark when it is below
		 * mean - max(25, 0.25 * mean), the mean over the whole picture.
		 */
		Grid(BufferedImage img) {
			int iw = img.getWidth(), ih = img.getHeight();
			w = Math.min(GRID_W, iw);
			h = Math.min(GRID_H, ih);
			dark = new boolean[w * h];
			double[] lum = new double[dark.length];
			int[] count = new int[dark.length];
			int[] row = new int[iw];
			for (int y = 0; y < ih; y++) {
				img.getRGB(0, y, iw, 1, row, 0, iw);
				for (int x = 0; x < iw; x++) {
					int c = row[x], i = (y * h / ih) * w + x * w / iw;
					lum[i] += 0.299 * (c >> 16 & 255) + 0.587 * (c >> 8 & 255) + 0.114 * (c & 255);
					count[i]++;
				}
			}
			double mean = 0;
			for (int i = 0; i < lum.length; i++) {
				lum[i] /= count[i];
				mean += lum[i] / lum.length;
			}
			for (int i = 0; i < lum.length; i++) {
				dark[i] = lum[i] < mean - Math.max(25, 0.25 * mean);
			}
		}

		/** Connected dark regions (8-neighbourhood), each as its cell indices. */
		List<int[]> spots() {
			List<int[]> spots = new ArrayList<>();
			boolean[] seen = new boolean[dark.length];
			int[] stack = new int[dark.length], cells = new int[dark.length];
			for (int start = 0; start < dark.length; start++) {
				if (!dark[start] || seen[start]) {
					continue;
				}
				int n = 0, top = 0;
				seen[start] = true;
				stack[top++] = start;
				while (top > 0) {
					int c = stack[--top];
					cells[n++] = c;
					for (int dy = -1; dy <= 1; dy++) {
						for (int dx = -1; dx <= 1; dx++) {
							int x = c % w + dx, y = c / w + dy, i = y * w + x;
							if (x >= 0 && y >= 0 && x < w && y < h && dark[i] && !seen[i]) {
								seen[i] = true;
								stack[top++] = i;
							}
						}
					}
				}
				spots.add(Arrays.copyOf(cells, n));
			}
			return spots;
		}

		/** Cell coordinates (a cell's centre at +0.5) to picture space. */
		double pictureX(double gx) {
			return (gx + 0.5) * PICTURE_W / w;
		}

		double pictureY(double gy) {
			return (gy + 0.5) * PICTURE_H / h;
		}

		/** Spots of at least MIN_MOLE_CELLS cells, each by its centroid in picture space. */
		List<int[]> moles() {
			List<int[]> moles = new ArrayList<>();
			for (int[] spot : spots()) {
				if (spot.length >= MIN_MOLE_CELLS) {
					double sx = 0, sy = 0;
					for (int c : spot) {
						sx += c % w;
						sy += c / w;
					}
					moles.add(new int[] {clamp(pictureX(sx / spot.length), PICTURE_W),
							clamp(pictureY(sy / spot.length), PICTURE_H)});
				}
			}
			return moles;
		}

		/**
		 * Outlines the largest dark region into r.polygon: from its centroid, at each of 64 angles,
		 * march outward (quarter-cell steps) until leaving the region. r.risk = 150 * CV of the radii
		 * + 40 * min(1, area / 10% of the picture), rounded, clamped to 0..100. False: no dark cell.
		 */
		boolean outlineLargest(Result r) {
			int[] largest = new int[0];
			for (int[] spot : spots()) {
				largest = spot.length > largest.length ? spot : largest;
			}
			if (largest.length == 0) {
				return false;
			}
			boolean[] in = new boolean[dark.length];
			double cx = 0, cy = 0;
			for (int c : largest) {
				in[c] = true;
				cx += (double) (c % w) / largest.length;
				cy += (double) (c / w) / largest.length;
			}
			r.polygon = new ArrayList<>();
			double[] radii = new double[VERTICES];
			double mean = 0, variance = 0;
			for (int k = 0; k < VERTICES; k++) {
				double ux = Math.cos(2 * Math.PI * k / VERTICES), uy = Math.sin(2 * Math.PI * k / VERTICES);
				double last = 0;
				boolean entered = false;
				for (double s = 0; ; s += 0.25) {
					int x = (int) Math.round(cx + s * ux), y = (int) Math.round(cy + s * uy);
					if (x < 0 || y < 0 || x >= w || y >= h || entered && !in[y * w + x]) {
						break;
					}
					if (in[y * w + x]) {
						entered = true;
						last = s;
					}
				}
				double vx = pictureX(cx + (last + 0.5) * ux), vy = pictureY(cy + (last + 0.5) * uy);
				radii[k] = Math.hypot(vx - pictureX(cx), vy - pictureY(cy));
				mean += radii[k] / VERTICES;
				r.polygon.add(new int[] {clamp(vx, PICTURE_W), clamp(vy, PICTURE_H)});
			}
			for (double radius : radii) {
				variance += (radius - mean) * (radius - mean) / VERTICES;
			}
			double cv = mean > 0 ? Math.sqrt(variance) / mean : 0;
			double area = Math.min(1, largest.length / (0.1 * w * h));
			r.risk = (int) Math.max(0, Math.min(100, Math.round(150 * cv + 40 * area)));
			return true;
		}
	}

	/** 64 vertices around the moles' common centre: at each angle the farthest mole's reach plus a margin. */
	private static List<int[]> outlineAround(List<int[]> moles) {
		double cx = 0, cy = 0;
		for (int[] m : moles) {
			cx += (double) m[0] / moles.size();
			cy += (double) m[1] / moles.size();
		}
		List<int[]> polygon = new ArrayList<>();
		for (int k = 0; k < VERTICES; k++) {
			double ux = Math.cos(2 * Math.PI * k / VERTICES), uy = Math.sin(2 * Math.PI * k / VERTICES);
			double reach = 0;
			for (int[] m : moles) {
				reach = Math.max(reach, (m[0] - cx) * ux + (m[1] - cy) * uy);
			}
			reach += MOLE_MARGIN;
			polygon.add(new int[] {clamp(Math.round(cx + reach * ux), PICTURE_W), clamp(Math.round(cy + reach * uy), PICTURE_H)});
		}
		return polygon;
	}

	/** Pairs r.moles with the moles before, nearest pairs first, one to one, closer than MATCH_DISTANCE. */
	private static void match(List<int[]> before, Result r) {
		List<int[]> now = r.moles;
		List<int[]> pairs = new ArrayList<>();
		for (int i = 0; i < before.size(); i++) {
			for (int j = 0; j < now.size(); j++) {
				int dx = before.get(i)[0] - now.get(j)[0], dy = before.get(i)[1] - now.get(j)[1];
				if (dx * dx + dy * dy < MATCH_DISTANCE * MATCH_DISTANCE) {
					pairs.add(new int[] {i, j, dx * dx + dy * dy});
				}
			}
		}
		pairs.sort((p, q) -> Integer.compare(p[2], q[2]));
		boolean[] seenBefore = new boolean[before.size()], seenNow = new boolean[now.size()];
		for (int[] pair : pairs) {
			if (!seenBefore[pair[0]] && !seenNow[pair[1]]) {
				seenBefore[pair[0]] = seenNow[pair[1]] = true;
			}
		}
		r.old = new ArrayList<>();
		r.nw = new ArrayList<>();
		r.lost = new ArrayList<>();
		for (int j = 0; j < now.size(); j++) {
			(seenNow[j] ? r.old : r.nw).add(now.get(j));
		}
		for (int i = 0; i < before.size(); i++) {
			if (!seenBefore[i]) {
				r.lost.add(before.get(i));
			}
		}
	}

	// --- JSON, written by hand ---

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> error(String desc) {
		return obj("status", 0, "error_code", 0, "error_desc", desc);
	}

	private static List<Object> points(List<int[]> points) {
		List<Object> list = new ArrayList<>();
		for (int[] p : points) {
			list.add(obj("x", p[0], "y", p[1]));
		}
		return list;
	}

	private static List<Object> polygon(List<int[]> vertices) {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < vertices.size(); i++) {
			list.add(obj("i", i, "x", vertices.get(i)[0], "y", vertices.get(i)[1]));
		}
		return list;
	}

	/** Maps, lists, numbers and strings (anything else as its text). */
	private static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map || value instanceof List) {
			boolean map = value instanceof Map;
			sb.append(map ? '{' : '[');
			for (Object item : map ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
				sb.append(sb.length() > 1 ? "," : "");
				if (map) {
					sb.append(json(String.valueOf(((Map.Entry<?, ?>) item).getKey()))).append(':');
					item = ((Map.Entry<?, ?>) item).getValue();
				}
				sb.append(json(item));
			}
			sb.append(map ? '}' : ']');
		} else if (value instanceof Number) {
			sb.append(value);
		} else {
			sb.append('"');
			for (char c : String.valueOf(value).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
		return sb.toString();
	}
}
