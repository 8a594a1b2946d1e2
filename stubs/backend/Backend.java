// Stand-in for the app's backend (the real server can't be had here): a small HTTP server on
// 127.0.0.1 that answers the one JSON POST endpoint for every service the app sends, from
// data.json and its own state (users, coupons, follows, preferences, devices, reset tokens,
// contact messages, tracked activity). It also serves the images the data names, a plain
// straight-line route in the directions XML, and plain pages (FAQs, terms, indoor maps).
// Settings: backend.properties beside this file. Start it alone with:
//   mvn -q compile exec:java -Dexec.mainClass=backend.Backend
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Backend {
	static final Charset UTF8 = Charset.forName("UTF-8");
	// Error codes: 1003, 1007 and 1008 are the ones the app maps itself (SRequest).
	static final int ALREADY_REDEEMED = 1003, COUPON_EXPIRED = 1007, INVALID_CODE = 1008, WRONG_PASSWORD = 2001,
			EMAIL_TAKEN = 2002, NO_SUCH_EMAIL = 2003, BAD_TOKEN = 2004, NOT_AVAILABLE = 2005, UNPAID = 3001, BAD_AUTH = 4001;
	static final String[] CONTENT = { "locations", "outlets", "merchants", "categories", "campaigns", "featured", "events", "venues",
			"organisers" };

	private static Backend running;

	final Properties settings = new Properties();
	final String base;
	final File dir;
	final Map<String, JsonArray> content = new HashMap<String, JsonArray>();
	JsonObject configurations;
	final JsonObject addressMetaData = new JsonObject();
	final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
	public final List<JsonObject> coupons = new ArrayList<JsonObject>();
	final Map<String, String> resetTokens = new HashMap<String, String>();
	public final List<String> devices = new ArrayList<String>();
	public final List<JsonObject> contactMessages = new ArrayList<JsonObject>();
	public final List<JsonObject> trackedActivities = new ArrayList<JsonObject>();
	public String lastResetLink;
	/** Every change takes the next revision; lastSyncTime is the revision a client has seen. */
	int revision = 1;
	int nextId = 1000;
	private HttpServer server;

	public Backend(File dir) throws IOException {
		this.dir = dir;
		InputStream in = new FileInputStream(new File(dir, "backend.properties"));
		settings.load(in);
		in.close();
		base = "http://127.0.0.1:" + port();
		reset();
	}

	/** The content as data.json gives it, with no change since; accounts and coupons stay. */
	public synchronized void reset() throws IOException {
		JsonObject data = new JsonParser().parse(read(new FileInputStream(new File(dir, "data.json"))).replace("${base}", base))
				.getAsJsonObject();
		revision = 1;
		lastResetLink = null;
		for (String name : CONTENT) {
			content.put(name, data.getAsJsonArray(name));
			for (JsonElement item : data.getAsJsonArray(name)) {
				JsonObject object = item.getAsJsonObject();
				object.addProperty("_rev", object.has("expired") ? 0 : 1);
				if (object.has("expired"))
					object.addProperty("_expiredRev", 1);
				object.remove("expired");
			}
		}
		for (String name : new String[] { "cities", "provinces", "states", "countries" })
			addressMetaData.add(name, data.get(name));
		configurations = data.getAsJsonObject("configurations");
	}

	public int port() {
		return Integer.parseInt(settings.getProperty("port"));
	}

	/** The running stand-in, started from stubs/backend on its port the first time. */
	public static synchronized Backend ensureStarted() throws IOException {
		if (running == null) {
			Backend backend = new Backend(new File(System.getProperty("backend.dir", "stubs/backend")));
			try {
				backend.start();
			} catch (BindException e) {
				// Another copy already answers on this port.
			}
			running = backend;
		}
		return running;
	}

	public static void main(String[] args) throws IOException {
		Backend backend = ensureStarted();
		System.out.println("Backend stand-in on " + backend.base + "/api");
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
				}
			}
		});
		// Each exchange on its own thread, so a client that stops halfway stalls no other.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
			public Thread newThread(Runnable task) {
				Thread thread = new Thread(task, "backend");
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.start();
	}

	void route(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/api")) {
			String answer = answer(read(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("time"),
					exchange.getRequestHeaders().getFirst("publicKey"));
			reply(exchange, 200, "application/json; charset=utf-8", answer.getBytes(UTF8));
		} else if (path.startsWith("/images/")) {
			reply(exchange, 200, "image/png", png(path));
		} else if (path.startsWith("/maps/api/directions/xml")) {
			reply(exchange, 200, "text/xml", directions(exchange.getRequestURI().getQuery()).getBytes(UTF8));
		} else if (path.startsWith("/indoor/")) {
			reply(exchange, 200, "text/html", ("<html><body><h1>Indoor map</h1><p>Mall " + path.substring(8)
					+ "</p><script>var outlets = JSInterface.getOutletIds();</script></body></html>").getBytes(UTF8));
		} else {
			reply(exchange, 200, "text/html", ("<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1) + "</h1></body></html>")
					.getBytes(UTF8));
		}
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Answers one POST body of the app's protocol. */
	synchronized String answer(String body, String time, String publicKey) {
		JsonObject request = new JsonParser().parse(body).getAsJsonObject();
		JsonObject params = request.getAsJsonObject("params");
		String auth = md5(publicKey + privateKeyFor(publicKey) + new Gson().toJson(params) + time);
		if (!auth.equals(string(request, "auth")) || !settings.getProperty("appid").equals(string(request, "appid")))
			return error(BAD_AUTH, "The request could not be verified.");
		String service = string(request, "request");
		String lastSyncTime = string(params, "lastSyncTime");
		if (service.equals("GetActiveCampaigns"))
			return ok(sync("campaigns", "list", "expiredIds", lastSyncTime, new JsonObject()));
		if (service.equals("GetCategories"))
			return ok(sync("categories", "list", "expiredIds", lastSyncTime, new JsonObject()));
		if (service.equals("GetMerchants"))
			return ok(sync("merchants", "list", "expiredIds", lastSyncTime, new JsonObject()));
		if (service.equals("GetActiveFeaturedCampaigns"))
			return ok(sync("featured", "list", "expiredIds", lastSyncTime, new JsonObject()));
		if (service.equals("GetActiveEventCampaigns")) {
			JsonObject data = sync("events", "list", "expiredIds", lastSyncTime, new JsonObject());
			data.add("venues", sync("venues", "list", "none", lastSyncTime, new JsonObject()).get("list"));
			data.add("organisers", sync("organisers", "list", "none", lastSyncTime, new JsonObject()).get("list"));
			return ok(data);
		}
		if (service.equals("GetLocations"))
			return ok(sync("outlets", "outletList", "expiredOutletIds", lastSyncTime,
					sync("locations", "locationList", "expiredLocationIds", lastSyncTime, new JsonObject())));
		if (service.equals("GetAddressMetaData"))
			return ok(addressMetaData);
		if (service.equals("GetConfigurations")) {
			JsonObject data = new JsonObject();
			data.add("configurations", isEverything(lastSyncTime) ? configurations : new JsonObject());
			data.addProperty("lastSyncTime", String.valueOf(revision));
			return ok(data);
		}
		if (service.equals("ForgotPassword")) {
			if (!users.containsKey(string(params, "userEmail")))
				return error(NO_SUCH_EMAIL, "No account uses this e-mail.");
			String token = UUID.randomUUID().toString().replace("-", "");
			resetTokens.put(token, string(params, "userEmail"));
			lastResetLink = "rustans://com.mimelor.rustans.forgotPassword/" + token;
			System.out.println("Reset link for " + string(params, "userEmail") + ": " + lastResetLink);
			return ok(null);
		}
		if (service.equals("ResetPassword")) {
			String email = resetTokens.remove(string(params, "token"));
			if (email == null)
				return error(BAD_TOKEN, "This reset link is not valid any more.");
			users.get(email).addProperty("password", string(params, "newPassword"));
			return ok(null);
		}
		if (service.equals("CreateUser"))
			return createUser(params);
		if (service.equals("AddUserDevice")) {
			devices.add(string(params, "token"));
			return ok(null);
		}
		if (service.equals("ContactUs")) {
			contactMessages.add(params);
			return ok(null);
		}
		if (service.equals("TrackActivity")) {
			trackedActivities.add(params);
			return ok(null);
		}
		JsonObject user = users.get(string(params, "userEmail"));
		if (user == null || !user.get("password").getAsString().equals(string(params, "password"))
				|| !user.get("accountType").getAsString().equals(string(params, "accountType")))
			return error(WRONG_PASSWORD, "The e-mail or password is not correct.");
		if (service.equals("GetUserDetails"))
			return ok(publicUser(user));
		if (service.equals("UpdateUserDetails")) {
			for (String field : new String[] { "givenName", "familyName", "gender", "dob", "membershipId" })
				if (params.has(field))
					user.add(field, params.get(field));
			if (params.has("phoneno"))
				user.add("phoneNo", params.get("phoneno"));
			if (params.has("newPassword"))
				user.add("password", params.get("newPassword"));
			return ok(publicUser(user));
		}
		if (service.equals("UpdateUserPreference")) {
			// Each preference is kept under its own key: one that is not sent stays as it was.
			JsonObject kept = new JsonObject();
			JsonElement stored = user.get("preferences");
			for (JsonElement list : new JsonElement[] { stored, params.get("preferences") })
				if (list != null && list.isJsonArray())
					for (JsonElement preference : list.getAsJsonArray())
						for (Map.Entry<String, JsonElement> entry : preference.getAsJsonObject().entrySet())
							kept.add(entry.getKey(), entry.getValue());
			JsonArray preferences = new JsonArray();
			for (Map.Entry<String, JsonElement> entry : kept.entrySet()) {
				JsonObject preference = new JsonObject();
				preference.add(entry.getKey(), entry.getValue());
				preferences.add(preference);
			}
			user.add("preferences", preferences);
			return ok(null);
		}
		if (service.equals("SetUserFollow")) {
			JsonArray follows = new JsonArray();
			for (JsonElement old : user.getAsJsonArray("followList"))
				if (!changes(params.getAsJsonArray("followUpdateList"), old.getAsJsonObject()))
					follows.add(old);
			for (JsonElement change : params.getAsJsonArray("followUpdateList"))
				if ("FOLLOW".equals(string(change.getAsJsonObject(), "status")))
					follows.add(change);
			user.add("followList", follows);
			return ok(null);
		}
		if (service.equals("GetUserFollowList")) {
			JsonObject data = new JsonObject();
			data.add("list", user.get("followList"));
			return ok(data);
		}
		if (service.equals("GetCoupons"))
			return ok(userCoupons(user, lastSyncTime));
		if (service.equals("CreateCoupon"))
			return createCoupon(user, params);
		if (service.equals("MakePaypalPayment") || service.equals("ConfirmPaypalPayment"))
			return error(UNPAID, "The payment was not completed.");
		if (service.equals("RevokeCouponPurchase"))
			return ok(null);
		if (service.equals("RedeemCoupon"))
			return redeem(user, params);
		return error(NOT_AVAILABLE, "Unknown service " + service);
	}

	static boolean changes(JsonArray changes, JsonObject follow) {
		for (JsonElement change : changes)
			if (change.getAsJsonObject().get("objectId").equals(follow.get("objectId"))
					&& change.getAsJsonObject().get("type").equals(follow.get("type")))
				return true;
		return false;
	}

	String privateKeyFor(String publicKey) {
		return settings.getProperty("public_key").equals(publicKey) ? settings.getProperty("private_key") : "";
	}

	static boolean isEverything(String lastSyncTime) {
		return lastSyncTime == null || lastSyncTime.length() == 0 || lastSyncTime.equals("0");
	}

	/** What changed in one collection since lastSyncTime, and the ids that expired since. */
	JsonObject sync(String collection, String listName, String expiredName, String lastSyncTime, JsonObject data) {
		int since = isEverything(lastSyncTime) ? 0 : Integer.parseInt(lastSyncTime);
		JsonArray list = new JsonArray(), expired = new JsonArray();
		for (JsonElement item : content.get(collection)) {
			JsonObject object = item.getAsJsonObject();
			if (object.has("_expiredRev")) {
				if (object.get("_expiredRev").getAsInt() > since)
					expired.add(object.get("id"));
			} else if (object.get("_rev").getAsInt() > since) {
				list.add(withoutState(object));
			}
		}
		data.add(listName, list);
		data.add(expiredName, expired);
		data.addProperty("lastSyncTime", String.valueOf(revision));
		return data;
	}

	/** Changes an item of the data, as the merchants' back office would; the next sync brings it. */
	public synchronized void update(String collection, int id, String field, String value) {
		JsonObject item = find(collection, id);
		item.addProperty(field, value);
		item.addProperty("_rev", ++revision);
	}

	/** Ends an item of the data; the next sync names it among the expired ids. */
	public synchronized void expire(String collection, int id) {
		find(collection, id).addProperty("_expiredRev", ++revision);
	}

	JsonObject find(String collection, int id) {
		for (JsonElement item : content.get(collection))
			if (item.getAsJsonObject().get("id").getAsInt() == id)
				return item.getAsJsonObject();
		return null;
	}

	String createUser(JsonObject params) {
		String email = string(params, "userEmail");
		JsonObject user = users.get(email);
		if (user != null) {
			// A Facebook account signs in again through CreateUser.
			if ("FB".equals(string(params, "accountType")) && "FB".equals(string(user, "accountType")))
				return ok(publicUser(user));
			return error(EMAIL_TAKEN, "This e-mail is already registered.");
		}
		user = new JsonObject();
		user.addProperty("id", nextId++);
		user.addProperty("email", email);
		user.add("password", params.get("password"));
		user.add("accountType", params.get("accountType"));
		for (String field : new String[] { "givenName", "familyName", "gender", "dob", "membershipId", "preferences" })
			if (params.has(field))
				user.add(field, params.get(field));
		if (params.has("phoneno"))
			user.add("phoneNo", params.get("phoneno"));
		user.add("followList", new JsonArray());
		users.put(email, user);
		return ok(publicUser(user));
	}

	static JsonObject publicUser(JsonObject user) {
		JsonObject copy = withoutState(user);
		copy.remove("password");
		return copy;
	}

	String createCoupon(JsonObject user, JsonObject params) {
		JsonObject campaign = find("campaigns", params.get("campaignId").getAsInt());
		if (campaign == null || campaign.has("_expiredRev"))
			return error(NOT_AVAILABLE, "This offer is not available.");
		JsonObject data = new JsonObject();
		data.addProperty("transactionId", nextId++);
		data.addProperty("paymentMethod", "PP");
		if ("TRANSACTIONAL".equals(string(campaign, "transactionType")) && campaign.get("campaignValue").getAsFloat() > 0)
			return ok(data); // paid: the coupon comes only after a payment, which billing never confirms
		JsonObject coupon = new JsonObject();
		coupon.addProperty("id", nextId++);
		coupon.add("campaignId", campaign.get("id"));
		coupon.addProperty("time", now());
		coupon.addProperty("status", "NEW");
		coupon.add("_user", user.get("email"));
		coupon.addProperty("_rev", ++revision);
		coupons.add(coupon);
		data.add("couponId", coupon.get("id"));
		return ok(data);
	}

	JsonObject userCoupons(JsonObject user, String lastSyncTime) {
		int since = isEverything(lastSyncTime) ? 0 : Integer.parseInt(lastSyncTime);
		JsonArray list = new JsonArray(), expired = new JsonArray(), expiredCampaigns = new JsonArray();
		for (JsonObject coupon : coupons) {
			if (!coupon.get("_user").equals(user.get("email")))
				continue;
			JsonObject campaign = find("campaigns", coupon.get("campaignId").getAsInt());
			boolean ended = campaign.has("_expiredRev") && "NEW".equals(string(coupon, "status"));
			if (ended && Math.max(campaign.get("_expiredRev").getAsInt(), coupon.get("_rev").getAsInt()) > since) {
				expired.add(coupon.get("id"));
				expiredCampaigns.add(withoutState(campaign));
			} else if (!ended && coupon.get("_rev").getAsInt() > since) {
				list.add(withoutState(coupon));
			}
		}
		JsonObject data = new JsonObject();
		data.add("list", list);
		data.add("expiredIds", expired);
		data.add("expiredCampaigns", expiredCampaigns);
		data.addProperty("lastSyncTime", String.valueOf(revision));
		return data;
	}

	String redeem(JsonObject user, JsonObject params) {
		JsonObject coupon = null;
		for (JsonObject c : coupons)
			if (c.get("id").equals(params.get("couponId")) && c.get("_user").equals(user.get("email")))
				coupon = c;
		if (coupon == null)
			return error(NOT_AVAILABLE, "No such coupon.");
		if (!"NEW".equals(string(coupon, "status")))
			return error(ALREADY_REDEEMED, "Coupon is already redeemed");
		JsonObject campaign = find("campaigns", coupon.get("campaignId").getAsInt());
		if (campaign.has("_expiredRev"))
			return error(COUPON_EXPIRED, "Coupon is expired");
		boolean valid = false;
		for (String code : string(campaign, "merchantRedemptionCode").split(","))
			valid |= code.equalsIgnoreCase(string(params, "redemptionCode"));
		if (!valid)
			return error(INVALID_CODE, "Invalid redeemption code");
		coupon.addProperty("status", "REDEEMED");
		coupon.add("time", params.get("timestamp"));
		coupon.addProperty("_rev", ++revision);
		return ok(null);
	}

	static JsonObject withoutState(JsonObject object) {
		JsonObject copy = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet())
			if (!entry.getKey().startsWith("_"))
				copy.add(entry.getKey(), entry.getValue());
		return copy;
	}

	static String ok(JsonElement data) {
		JsonObject response = new JsonObject();
		response.addProperty("result", "OK");
		if (data != null)
			response.add("data", data);
		return new GsonBuilder().disableHtmlEscaping().create().toJson(response);
	}

	static String error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject response = new JsonObject();
		response.addProperty("result", "NOK");
		response.add("error", error);
		return response.toString();
	}

	static String string(JsonObject object, String name) {
		JsonElement value = object == null ? null : object.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return new String(out.toByteArray(), UTF8);
	}

	/** A straight line from origin to destination, as one step of a walking route. */
	static String directions(String query) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : query.split("&"))
			q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		String[] from = q.get("origin").split(","), to = q.get("destination").split(",");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route><leg><step>"
				+ "<travel_mode>" + q.get("mode").toUpperCase(Locale.US) + "</travel_mode>"
				+ "<start_location><lat>" + from[0] + "</lat><lng>" + from[1] + "</lng></start_location>"
				+ "<end_location><lat>" + to[0] + "</lat><lng>" + to[1] + "</lng></end_location>"
				+ "</step></leg></route></DirectionsResponse>";
	}

	/** A 64 by 64 placeholder in one colour that the image's name picks. */
	static byte[] png(String name) throws IOException {
		int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
		byte[] raw = new byte[64 * (1 + 64 * 3)];
		for (int y = 0, i = 0; y < 64; y++) {
			raw[i++] = 0;
			for (int x = 0; x < 64; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length];
		byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(UTF8);
		out.write(intBytes(data.length));
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.write(intBytes((int) crc.getValue()));
	}

	static byte[] intBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
