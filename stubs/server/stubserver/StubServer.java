/*
 * Stand-in for the servers the app talks to, which cannot be had here (JDK only): on one port,
 * the SOAP attendance service (POST /attend/ws: login, addCardNew, getDayAttendList,
 * getDayAttendStatusList), the cloud face service (/login.whtml, /user/uploadBase64Picture.whtml,
 * /recognize/queryUserFeatureCount.whtml, /recognize/faceRecognize.whtml) and the static map
 * (GET /staticmap). Users come from users.txt beside this file; tokens, cards and cloud photos are
 * kept in memory. Times are in UTC+8.
 *
 * Run alone: java stubs/server/stubserver/StubServer.java [port] (default 8300).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {

	static final ZoneOffset ZONE = ZoneOffset.ofHours(8);
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	/** account, password, loginId, userId, name */
	final List<String[]> users = new ArrayList<>();
	final Map<String, String[]> tokens = new ConcurrentHashMap<>();
	public final Map<String, List<LocalDateTime>> cards = new ConcurrentHashMap<>();
	final Map<String, String> sessions = new ConcurrentHashMap<>();
	public final Map<String, List<String>> photos = new ConcurrentHashMap<>();
	final HttpServer server;

	public StubServer(int port, File usersFile) throws IOException {
		for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				users.add(line.trim().split("\\s+"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/attend/ws", this::soap);
		server.createContext("/login.whtml", ex -> cloud(ex, "login"));
		server.createContext("/user/uploadBase64Picture.whtml", ex -> cloud(ex, "upload"));
		server.createContext("/recognize/queryUserFeatureCount.whtml", ex -> cloud(ex, "count"));
		server.createContext("/recognize/faceRecognize.whtml", ex -> cloud(ex, "recognize"));
		server.createContext("/staticmap", this::map);
		server.start();
	}

	/** Starts on a free port with the users file beside this source. */
	public static StubServer start() throws IOException {
		return new StubServer(0, new File("stubs/server/users.txt"));
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8300, new File("stubs/server/users.txt"));
		System.out.println("SOAP " + s.url() + "/attend/ws, cloud " + s.url() + ", map " + s.url() + "/staticmap?");
	}

	// ---- SOAP ----

	void soap(HttpExchange ex) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = child(f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement(), null);
			Element call = child(body, null);
			String method = call.getLocalName();
			Map<String, String> args = new HashMap<>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					args.put(n.getLocalName(), n.getTextContent());
				}
			}
			String ret = answer(method, args);
			send(ex, 200, "text/xml;charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<ns2:" + method + "Response xmlns:ns2=\"" + call.getNamespaceURI() + "\"><return>" + ret
					+ "</return></ns2:" + method + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static Element child(Node parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	String answer(String method, Map<String, String> a) {
		if (method.equals("login")) {
			for (String[] u : users) {
				if (u[0].equals(a.get("arg0")) && u[1].equals(a.get("arg1"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, u);
					return "<code>0</code><result><token>" + token + "</token><loginId>" + u[2] + "</loginId><userId>" + u[3]
							+ "</userId><name>" + u[4] + "</name></result>";
				}
			}
			return fail("账号或密码错误");
		}
		String token = a.get(method.equals("addCardNew") ? "arg4" : "arg0");
		String[] user = token == null ? null : tokens.get(token);
		if (user == null) {
			return fail("登录已失效，请重新登录");
		}
		List<LocalDateTime> mine = cards.computeIfAbsent(user[2], k -> new ArrayList<>());
		switch (method) {
		case "addCardNew": {
			LocalDateTime now = LocalDateTime.now(ZONE).withNano(0);
			mine.add(now);
			return "<code>0</code><result>" + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "</result>";
		}
		case "getDayAttendList": {
			LocalDate day = LocalDate.parse(a.get("arg1"), DAY);
			List<LocalDateTime> of = cardsOf(mine, day);
			StringBuilder sb = new StringBuilder("<code>0</code><result><mobiEmployDayAttendTpms><day>").append(day)
					.append("T00:00:00+08:00</day><employName>").append(user[4]).append("</employName><comment>")
					.append(new String[] { "", "正常", "异常" }[state(of)]).append("</comment>");
			if (!of.isEmpty()) {
				sb.append("<periodAttendList><beginCard>").append(of.get(0)).append("+08:00</beginCard>");
				if (of.size() > 1) {
					sb.append("<endCard>").append(of.get(of.size() - 1)).append("+08:00</endCard>");
				}
				sb.append("</periodAttendList>");
			}
			return sb.append("</mobiEmployDayAttendTpms></result>").toString();
		}
		case "getDayAttendStatusList": {
			StringBuilder sb = new StringBuilder("<code>0</code><result>");
			LocalDate end = LocalDate.parse(a.get("arg2"), DAY);
			for (LocalDate d = LocalDate.parse(a.get("arg1"), DAY); !d.isAfter(end); d = d.plusDays(1)) {
				sb.append("<item>").append(state(cardsOf(mine, d))).append("</item>");
			}
			return sb.append("</result>").toString();
		}
		default:
			return fail("未知方法 " + method);
		}
	}

	static List<LocalDateTime> cardsOf(List<LocalDateTime> all, LocalDate day) {
		List<LocalDateTime> of = new ArrayList<>();
		for (LocalDateTime t : all) {
			if (t.toLocalDate().equals(day)) {
				of.add(t);
			}
		}
		return of;
	}

	/** 0 no card, 1 normal (in and out), 2 abnormal (one card). */
	static int state(List<LocalDateTime> of) {
		return of.isEmpty() ? 0 : of.size() == 1 ? 2 : 1;
	}

	static String fail(String message) {
		return "<code>1</code><message>" + message + "</message>";
	}

	// ---- cloud ----

	void cloud(HttpExchange ex, String what) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String json;
		switch (what) {
		case "login": {
			String loginId = field(body, "loginId");
			String password = field(body, "password");
			boolean known = users.stream().anyMatch(u -> u[2].equals(loginId) && u[1].equals(password));
			if (known) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, loginId);
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			}
			json = known ? ok("") : "{\"success\":false,\"code\":1,\"message\":\"账号或密码错误\"}";
			break;
		}
		case "upload": {
			Matcher m = Pattern.compile("JSESSIONID=([\\w-]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
			String loginId = m.find() ? sessions.get(m.group(1)) : null;
			String img = field(body, "img");
			if (loginId == null) {
				json = "{\"success\":false,\"code\":401,\"message\":\"未登录\"}";
			} else if (img == null || img.isEmpty()) {
				json = "{\"success\":false,\"code\":2,\"message\":\"图片为空\"}";
			} else {
				photos.computeIfAbsent(loginId, k -> new ArrayList<>()).add(img);
				json = ok("");
			}
			break;
		}
		case "count":
			json = ok(",\"featureCount\":" + photos.getOrDefault(field(body, "cardId"), List.of()).size());
			break;
		default: {
			String img = field(body, "img");
			boolean pass = img != null && !img.isEmpty() && !photos.getOrDefault(field(body, "cardId"), List.of()).isEmpty();
			json = ok(",\"recPass\":" + pass);
		}
		}
		send(ex, 200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static String ok(String more) {
		return "{\"success\":true,\"code\":0" + more + "}";
	}

	/** A string or number field of a JSON text, unescaped; null when absent. */
	static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\d.]+))").matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(1) == null ? m.group(2)
				: m.group(1).replace("\\n", "\n").replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
	}

	// ---- static map ----

	void map(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String p : (query == null ? "" : query).split("&")) {
			String[] kv = p.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String[] size = q.getOrDefault("size", "").split("\\*");
		if (size.length != 2 || q.get("location") == null) {
			send(ex, 400, "text/plain", "size and location wanted".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE8E4D8));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.RED);
		int r = Math.max(4, Math.min(w, h) / 10);
		g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
