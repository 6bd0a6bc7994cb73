/*
 * STAND-IN for the outside hosts the app calls, none of which can be had here:
 *   - the shop's web service, https://shop.example/webservices.php (Product, Login, Signup, AddToCart),
 *     and the deal's picture under https://shop.example/images/;
 *   - the Facebook Graph feed, https://graph.facebook.com/me/feed;
 *   - the Twitter API that twitter4j calls: https://api.twitter.com/oauth/access_token (xAuth) and
 *     http://api.twitter.com/1/statuses/update.json.
 * It serves HTTPS on 443 and HTTP on 80 of 127.0.0.1; a hosts file (stubs/hosts, given to the app's JVM as
 * -Djdk.net.hosts.file) sends those host names here. Everything it knows and records lives in the state
 * folder given at its start (see stubs/state for a sample), read again at every request:
 *   deal.properties        the current deal; changing it changes the deal
 *   customers.txt          registered shop customers: id TAB e-mail TAB password
 *   carts.txt              orders placed: cart id TAB customer id TAB product id TAB quantity
 *   feed.txt               Facebook posts: name TAB link TAB description
 *   twitter-users.properties  Twitter name=password
 *   tweets.txt             Twitter statuses: name TAB text
 *
 * Run: java stubs/server/StandInServer.java STATE_DIR KEYSTORE.p12 [HTTPS_PORT HTTP_PORT]
 * (the PKCS12 key store's password is "changeit").
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	static final String[] DEAL_FIELDS = { "productID", "productName", "productShortDescription",
			"productLongDescription", "productOriginalPrice", "productYesterdayPrice", "productPrice",
			"productImageUrl", "productQuantity" };

	final Path state;
	/** Twitter access tokens handed out by /oauth/access_token, and whose they are. */
	final Map<String, String> twitterTokens = new ConcurrentHashMap<>();

	StandInServer(Path state) {
		this.state = state.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java StandInServer.java STATE_DIR KEYSTORE.p12 [HTTPS_PORT HTTP_PORT]");
			System.exit(2);
		}
		StandInServer server = new StandInServer(Path.of(args[0]));
		int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 80;
		InetAddress loopback = InetAddress.getLoopbackAddress();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		for (HttpServer s : new HttpServer[] { https, http }) {
			s.createContext("/", server::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("stand-in serving https :" + httpsPort + " and http :" + httpPort + " from " + args[0]);
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/webservices.php") && ex.getRequestMethod().equals("POST")) {
				reply(ex, 200, "text/xml", shop(body));
			} else if (path.startsWith("/images/") && ex.getRequestMethod().equals("GET")) {
				picture(ex, path.substring("/images/".length()));
			} else if (path.equals("/me/feed") && ex.getRequestMethod().equals("POST")) {
				feed(ex, form(body));
			} else if (path.equals("/oauth/access_token") && ex.getRequestMethod().equals("POST")) {
				twitterLogin(ex, form(body));
			} else if (path.equals("/1/statuses/update.json") && ex.getRequestMethod().equals("POST")) {
				tweet(ex, form(body));
			} else {
				reply(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	// ---- the shop's web service ----

	synchronized String shop(String request) throws IOException {
		String type = tag(request, "requestType");
		if (type == null)
			type = "";
		switch (type) {
		case "Product":
			return product();
		case "Signup":
			return signup(tag(request, "userEmail"), tag(request, "userPassword"));
		case "Login":
			return login(tag(request, "userEmail"), tag(request, "userPassword"));
		case "AddToCart":
			return addToCart(tag(request, "customerId"), tag(request, "productId"), tag(request, "productQuantity"));
		default:
			return response("<responseStatus>Unknown request</responseStatus>");
		}
	}

	Properties deal() throws IOException {
		Properties deal = new Properties();
		try (Reader in = Files.newBufferedReader(state.resolve("deal.properties"), StandardCharsets.UTF_8)) {
			deal.load(in);
		}
		return deal;
	}

	String product() throws IOException {
		Properties deal = deal();
		StringBuilder fields = new StringBuilder("<responseStatus>Success</responseStatus><productDetails>");
		for (String field : DEAL_FIELDS) {
			fields.append(element(field, deal.getProperty(field, "")));
		}
		return response(fields.append("</productDetails>").toString());
	}

	/** Each customer as {id, e-mail, password}. */
	List<String[]> customers() throws IOException {
		List<String[]> customers = new ArrayList<>();
		for (String line : lines("customers.txt")) {
			String[] c = line.split("\t", 3);
			if (c.length == 3)
				customers.add(c);
		}
		return customers;
	}

	String signup(String email, String password) throws IOException {
		if (email == null || email.isEmpty() || password == null || password.isEmpty())
			return account("Failure", "E-mail and password are required.", "");
		int next = 1001;
		for (String[] c : customers()) {
			if (c[1].equalsIgnoreCase(email))
				return account("Failure", "This e-mail is already registered.", "");
			next = Math.max(next, Integer.parseInt(c[0]) + 1);
		}
		append("customers.txt", next + "\t" + email + "\t" + password);
		return account("Success", "Your account has been created.", String.valueOf(next));
	}

	String login(String email, String password) throws IOException {
		for (String[] c : customers()) {
			if (c[1].equalsIgnoreCase(email) && c[2].equals(password))
				return account("Success", "Welcome back, " + c[1] + ".", c[0]);
		}
		return account("Failure", "Wrong e-mail or password.", "");
	}

	String account(String status, String message, String customerId) {
		return response(element("responseStatus", status) + element("signupMessage", message)
				+ element("customerId", customerId));
	}

	String addToCart(String customerId, String productId, String quantity) throws IOException {
		boolean known = false;
		for (String[] c : customers()) {
			known |= c[0].equals(customerId);
		}
		if (!known)
			return response(element("responseStatus", "Unknown customer"));
		if (productId == null || !productId.equals(deal().getProperty("productID")))
			return response(element("responseStatus", "This deal is over"));
		int count;
		try {
			count = Integer.parseInt(quantity);
		} catch (NumberFormatException e) {
			count = 0;
		}
		if (count < 1)
			return response(element("responseStatus", "Invalid quantity"));
		int cart = lines("carts.txt").size() + 1;
		append("carts.txt", cart + "\t" + customerId + "\t" + productId + "\t" + count);
		return response(element("responseStatus", "Success")
				+ element("redirectURL", "https://shop.example/cart/" + cart));
	}

	void picture(HttpExchange ex, String name) throws IOException {
		Path file = state.resolve(name).normalize();
		if (name.contains("/") || !file.startsWith(state) || !Files.isRegularFile(file)) {
			reply(ex, 404, "text/plain", "no such picture");
			return;
		}
		byte[] bytes = Files.readAllBytes(file);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- the Facebook Graph feed ----

	synchronized void feed(HttpExchange ex, Map<String, String> form) throws IOException {
		// Any non-empty access_token is taken, unlike the Graph API, which rejects tokens it did
		// not issue. The stub also answers with the count of feed lines as the post id.
		String token = form.get("access_token");
		if (token == null || token.isEmpty()) {
			reply(ex, 400, "application/json", "{\"error\":{\"message\":\"An access token is required.\"}}");
			return;
		}
		append("feed.txt", oneLine(form.get("name")) + "\t" + oneLine(form.get("link")) + "\t"
				+ oneLine(form.get("description")));
		reply(ex, 200, "application/json", "{\"id\":\"" + lines("feed.txt").size() + "\"}");
	}

	// ---- the Twitter API ----

	void twitterLogin(HttpExchange ex, Map<String, String> form) throws IOException {
		Properties users = new Properties();
		Path file = state.resolve("twitter-users.properties");
		if (Files.exists(file)) {
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				users.load(in);
			}
		}
		String name = form.get("x_auth_username");
		String password = form.get("x_auth_password");
		// Only the user name and password are checked. Twitter's xAuth also requires an
		// OAuth-signed request from an application allowed to use xAuth, which this stub ignores.
		if (name == null || password == null || !password.equals(users.getProperty(name))) {
			reply(ex, 401, "text/plain", "Invalid user name or password");
			return;
		}
		// Twitter's access tokens begin with the user's numeric id and a dash; twitter4j reads it.
		String token = (name.hashCode() & Integer.MAX_VALUE) + "-" + UUID.randomUUID().toString().replace("-", "");
		twitterTokens.put(token, name);
		reply(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
				+ UUID.randomUUID().toString().replace("-", "") + "&screen_name=" + name);
	}

	synchronized void tweet(HttpExchange ex, Map<String, String> form) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only the token in the Authorization header is looked up; the OAuth signature is not
		// checked, and a repeated status is stored again. Twitter verifies the signature and
		// refuses a duplicate status.
		Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		String user = m.find() ? twitterTokens.get(m.group(1)) : null;
		if (user == null) {
			reply(ex, 401, "application/json", "{\"error\":\"Could not authenticate you.\"}");
			return;
		}
		String status = form.get("status");
		if (status == null || status.isEmpty() || status.length() > 140) {
			reply(ex, 403, "application/json", "{\"error\":\"Status is empty or over 140 characters.\"}");
			return;
		}
		append("tweets.txt", user + "\t" + oneLine(status));
		// Twitter answers with the posted status as JSON; this stub answers with an empty object.
		reply(ex, 200, "application/json", "{}");
	}

	// ---- helpers ----

	static String response(String details) {
		return "<webResponse>" + details + "</webResponse>";
	}

	static String element(String tag, String value) {
		return "<" + tag + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
	}

	/** The text of the first element named tag, with the request's entities decoded; null if absent. */
	static String tag(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find())
			return null;
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	static String oneLine(String value) {
		return value == null ? "" : value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
	}

	List<String> lines(String name) throws IOException {
		Path file = state.resolve(name);
		List<String> lines = new ArrayList<>();
		if (Files.exists(file)) {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (!line.isEmpty())
					lines.add(line);
			}
		}
		return lines;
	}

	void append(String name, String line) throws IOException {
		Files.writeString(state.resolve(name), line + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
