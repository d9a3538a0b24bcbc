/*
 * Stand-in for the app's own server, which can't be had here: a small working replacement using
 * the JDK alone. It listens on 127.0.0.1:80 for the hosts api.example, www.driver-service.example
 * and card.driverphotos.example (stubs/hosts points them here) and keeps its accounts, comments,
 * calls and head images in memory, seeded from the data file given as its argument.
 *
 * Its answers are shaped for the app's own parsing: every value a string, as a PHP server's
 * json_encode gives, and braces inside a value turned into parentheses.
 *
 * Run: java stubs/server/StubServer.java stubs/server/data.txt
 */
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {

	static final List<String> FIELDS = Arrays.asList("id", "loginname", "passwd", "createtime",
			"ip", "x", "y", "nickname", "sign", "sex", "chepaihao", "chexing", "jialing",
			"jiazhaoleixing", "thefile", "vipdate", "appname", "ziwei", "xinji", "daijiacisu",
			"haoping", "jiazhaohao", "naliren", "telphone", "ifbusy", "updatetime");
	static final String DRIVER = "司机";
	// where a new customer account starts
	static final String HOME_X = "118.7800", HOME_Y = "32.0400";

	final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
	final List<Map<String, String>> comments = new ArrayList<>();
	final Map<String, Set<String>> calls = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	int nextId = 1;

	public static void main(String[] args) throws IOException {
		StubServer stub = new StubServer();
		stub.load(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", stub::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("stub server listening on 127.0.0.1:80");
	}

	void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] cells = line.split("\t");
			if (line.startsWith("#") || cells.length < 2)
				continue;
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 1; i < cells.length; i++) {
				int eq = cells[i].indexOf('=');
				row.put(cells[i].substring(0, eq), cells[i].substring(eq + 1));
			}
			if (cells[0].equals("account")) {
				accounts.put(row.get("id"), row);
				nextId = Math.max(nextId, Integer.parseInt(row.get("id")) + 1);
			} else if (cells[0].equals("comment")) {
				comments.add(row);
			}
		}
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		try {
			synchronized (this) {
				if (path.startsWith("/card/")) {
					body = card(path);
				} else {
					byte[] raw = ex.getRequestBody().readAllBytes();
					String type = ex.getRequestHeaders().getFirst("Content-Type");
					Map<String, String> p = new HashMap<>();
					Map<String, byte[]> files = new HashMap<>();
					if (type != null && type.startsWith("multipart/form-data"))
						parseMultipart(raw, type, p, files);
					else
						parseForm(new String(raw, StandardCharsets.UTF_8), p);
					String text = answer(path, p, files);
					body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
				}
			}
			if (body == null) {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
		ex.getResponseHeaders().set("Content-Type",
				path.startsWith("/card/") && status == 200 ? "image/jpeg" : "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	String answer(String path, Map<String, String> p, Map<String, byte[]> files) {
		switch (path) {
		case "/registerone.php": {
			Map<String, String> a = new LinkedHashMap<>();
			for (String f : FIELDS)
				a.put(f, "");
			String id = Integer.toString(nextId++);
			a.put("id", id);
			a.put("loginname", p.getOrDefault("loginname", ""));
			a.put("passwd", p.getOrDefault("passwd", ""));
			a.put("appname", p.getOrDefault("appname", ""));
			a.put("createtime", now());
			a.put("updatetime", now());
			a.put("x", HOME_X);
			a.put("y", HOME_Y);
			a.put("ziwei", "乘客");
			for (String f : new String[] { "jialing", "xinji", "daijiacisu", "haoping", "ifbusy" })
				a.put(f, "0");
			accounts.put(id, a);
			return "id=" + id + ", loginname=" + a.get("loginname");
		}
		case "/getinfo.php": {
			Map<String, String> a = accounts.get(p.get("whosid"));
			return a == null ? null : "{" + quote(a.get("id")) + ":" + object(a, null) + "}";
		}
		case "/askdriver.php": {
			double x = number(p.get("x"), HOME_X), y = number(p.get("y"), HOME_Y);
			List<Map<String, String>> drivers = new ArrayList<>();
			for (Map<String, String> a : accounts.values())
				if (DRIVER.equals(a.get("ziwei")))
					drivers.add(a);
			drivers.sort((a, b) -> Double.compare(km(a, x, y), km(b, x, y)));
			List<String> objects = new ArrayList<>();
			for (Map<String, String> a : drivers) {
				Map<String, String> extra = new LinkedHashMap<>();
				extra.put("juli", String.format("%.1f公里", km(a, x, y)));
				objects.add(object(a, extra));
			}
			return keyed(objects);
		}
		case "/getonepinglun.php":
			return commentsOf(p.get("driversphone"));
		case "/pinglun.php": {
			String text = p.getOrDefault("pinglun", "");
			if (text.isEmpty())
				return "评论内容不能为空";
			if (driverByPhone(p.get("driversphone")) == null)
				return "没有这个司机";
			Map<String, String> c = new LinkedHashMap<>();
			c.put("driversphone", p.get("driversphone"));
			c.put("usersphone", p.getOrDefault("usersphone", ""));
			c.put("fenshu", p.getOrDefault("fenshu", ""));
			c.put("createtime", now());
			c.put("pinglun", text);
			comments.add(c);
			return "评论成功";
		}
		case "/wodedaijia.php": {
			if (!accounts.containsKey(p.get("whosid")))
				return "没有这个司机";
			calls.computeIfAbsent(p.getOrDefault("userid", ""), k -> new LinkedHashSet<>())
					.add(p.get("whosid"));
			return "添加成功";
		}
		case "/getmydaijia.php": {
			List<String> objects = new ArrayList<>();
			for (String id : calls.getOrDefault(p.getOrDefault("whosid", ""), new LinkedHashSet<>()))
				objects.add(object(accounts.get(id), new LinkedHashMap<>()));
			return keyed(objects);
		}
		case "/changeinfo.php": {
			Map<String, String> a = accounts.get(p.get("userid"));
			if (a == null)
				return "修改失败：没有这个用户";
			for (String f : FIELDS)
				if (!f.equals("id") && p.containsKey(f))
					a.put(f, p.get(f));
			a.put("updatetime", now());
			if (files.containsKey("userfile"))
				images.put(a.get("id"), files.get("userfile"));
			return "id=" + a.get("id") + ", loginname=" + a.get("loginname");
		}
		default:
			return null;
		}
	}

	/** GET /card/<id>/<id>.jpg: the uploaded head image, or a plain one made for the account. */
	byte[] card(String path) {
		Matcher m = Pattern.compile("/card/(\\d+)/(\\d+)\\.jpg").matcher(path);
		if (!m.matches() || !m.group(1).equals(m.group(2)) || !accounts.containsKey(m.group(1)))
			return null;
		byte[] image = images.get(m.group(1));
		if (image != null)
			return image;
		BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((Integer.parseInt(m.group(1)) % 12) / 12f, 0.5f, 0.9f));
		g.fillRect(0, 0, 80, 80);
		g.setColor(Color.DARK_GRAY);
		g.fillOval(20, 12, 40, 40);
		g.fillOval(8, 56, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	String commentsOf(String driversphone) {
		List<String> objects = new ArrayList<>();
		for (Map<String, String> c : comments) {
			if (!c.get("driversphone").equals(driversphone))
				continue;
			Map<String, String> shown = new LinkedHashMap<>(c);
			shown.remove("driversphone");
			objects.add(object(shown, null));
		}
		return keyed(objects);
	}

	/** JSON objects keyed "0", "1", … in one object, as the PHP server gives a list. */
	static String keyed(List<String> objects) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < objects.size(); i++)
			sb.append(i > 0 ? "," : "").append(quote(Integer.toString(i))).append(':').append(objects.get(i));
		return sb.append('}').toString();
	}

	/** An account as JSON; with extra given, extra's fields and allpinglun come last. */
	String object(Map<String, String> a, Map<String, String> extra) {
		StringBuilder sb = new StringBuilder("{");
		Map<String, String> all = new LinkedHashMap<>(a);
		if (extra != null)
			all.putAll(extra);
		for (Map.Entry<String, String> e : all.entrySet())
			sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':')
					.append(quote(e.getValue()));
		if (extra != null) {
			String own = commentsOf(a.get("telphone"));
			sb.append(",\"allpinglun\":").append(own.equals("{}") ? "null" : own);
		}
		return sb.append('}').toString();
	}

	Map<String, String> driverByPhone(String phone) {
		for (Map<String, String> a : accounts.values())
			if (DRIVER.equals(a.get("ziwei")) && a.get("telphone").equals(phone))
				return a;
		return null;
	}

	static double km(Map<String, String> a, double x, double y) {
		double dx = (number(a.get("x"), "0") - x) * 111.32 * Math.cos(Math.toRadians(y));
		double dy = (number(a.get("y"), "0") - y) * 110.57;
		return Math.sqrt(dx * dx + dy * dy);
	}

	static double number(String s, String fallback) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return Double.parseDouble(fallback);
		}
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '{')
				sb.append('(');
			else if (c == '}')
				sb.append(')');
			else if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static void parseForm(String body, Map<String, String> p) {
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd > 0 && headersEnd < next) {
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
				if (name.find()) {
					if (headers.contains("filename="))
						files.put(name.group(1), content);
					else
						p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
