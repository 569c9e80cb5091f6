package norrolio.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the game console's server (a game's server, not rebuilt): a small local HTTP/1.1 server
 * on 127.0.0.1 that answers plain HTTP and TLS on one port (a first byte 0x16 is a TLS handshake; the
 * key is self-signed, made with the JDK's keytool on first start). It keeps accounts, login tokens,
 * purchases, the catalog, missions, notifications and update it serves, and the log uploads and
 * analytics hits it receives. It never reports a purchase as paid unless a test sets it so
 * (setPurchaseAnswer). Tests and start runners call
 * start(port) and stop(); the console's res/values/server.xml points at 127.0.0.1:18080.
 *
 * Endpoints, all under BASE ("/GameConsole/"). "d" answers are JSON {"d": value}; commands marked
 * [token] need the header "Cookie: MoCookie=<Token>" of a login and answer 401 without it.
 *  POST AccountService/json/Login {"username","password"} -> d {"Token","UserId"}; no match: {"UserId":-1}
 *  POST AccountService/json/LoginWithNetworkId {"networkDetails":{"ChannelId","SusbriberId"}} -> as Login
 *  POST AccountService/json/RegisterNetworkIdentity {"networkDetails":{...}} -> d {"LoginResult":{"Token",
 *       "UserId"},"Code":"SUCCESS"} (a known id logs in again); no SusbriberId: Code INVALID_IDENTIFIER, UserId -1
 *  POST AccountService/json/AddNetworkIdentity [token] {"networkDetails":{...}} -> d {"Code"}: SUCCESS, or
 *       INVALID_IDENTIFIER when another account holds the id
 *  POST AccountService/json/AssociateBillingIdentity [token] {"billingDetails":{"UserID",
 *       "BillingExternalIdentifier","SecuredNetworkId"}} -> d {"Code"}: SUCCESS, or INVALID_IDENTIFIER when
 *       the billing id (phone number) is empty or the user is not the token's
 *  GET  ShoppingService/json/GetOffering?channelID&PlanType&locale&appID -> d [{"Id","PlanType","PlanPrice":
 *       {"Value","CurrencyCode","Symbol"},"PlanNotes":[..]}]
 *  POST ShoppingService/json/Purchase [token] {"planID","userID"} -> d {"State","TransactionID","Params":
 *       [{"Key","Value"}]}: INVALID_REQUEST for an unknown plan, USER_ALREADY_PAID when in plan, else a new
 *       transaction in the answer a test set (BILLING_NOT_SUPPORTED, no params, unless set)
 *  POST ShoppingService/json/CompleteWithoutBilling [token] {"transactionID"} -> d false
 *  GET  ShoppingService/json/IsInPlanOfType?planType&userID [token] -> d true only when the user is in plan
 *  GET  ShoppingService/json/GetLatestEULA?locale[&planID] -> the EULA text (no "d")
 *  GET  ShoppingService/json/GetUserSignedEULA?locale&userID[&planID] [token] -> the EULA text (no "d")
 *  POST ManagementService/json/DeleteAccount [token] {"userId"} -> d true; the account and its logins go
 *  POST LoggingService/WriteToLog form campaignId, log -> 200, stored (getLogUploads)
 *  GET  catalog -> JSON array of applications, Gson names of core.models.Application: {"ID","ExternalId",
 *       "Name","Package","Description","Categories":[{"Name","SortOrder"}],"SortOrder","Free","APKPath"
 *       [,"Thumbnail"]}; APKPath is the full URL of GET apk/<Package>.apk on this server (State is the
 *       console's own). HEAD gives Last-Modified (HttpUtils.hasChangedSince).
 *  GET  missions -> JSON array of core.models.Mission: {"ID","GameId" (an app's ExternalId),"BadgeId","Xp",
 *       "Coins","AwardDialogTitle","AwardDialogSubtitle","AwardDialogDescription"[,"Icon"]}; HEAD: Last-Modified
 *  GET or POST AnalyticsService/Collect query or form fields (tid, cid, dp, cd1..) -> 200, stored as one hit
 *       (getAnalyticsHits); for ServerGoogleAnalytics: "http://" + game_console_hostname + game_console_base_url
 *  GET  notifications/notifications.json -> {"version", "segmentDictionary":{"<Segment>":[title, message]}}
 *  GET  update/manifest.json -> {"versionCode","versionName","url"}; url is GET update/GameConsole.apk
 */
public class ConsoleServerStandIn {

	public static final int DEFAULT_PORT = 18080;
	public static final String BASE = "/GameConsole/";
	private static final String COOKIE = "MoCookie=";

	private final Gson mGson = new Gson();
	private ServerSocket mServerSocket;
	private Thread mAcceptThread;
	private SSLSocketFactory mSslFactory;
	private SSLContext mPreviousDefault;
	private int mPort;

	/** LorlaTro's external id: the console's demo game, which the console also ships preloaded. */
	public static final String LORLATRO = "dalrodex.norrolio.gameconsole.com";

	private final Map<Long, Map<String, Object>> mAccounts = new LinkedHashMap<Long, Map<String, Object>>();
	private final Map<String, Long> mTokens = new HashMap<String, Long>();
	private final List<Map<String, Object>> mTransactions = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> mPlans = new ArrayList<Map<String, Object>>();
	private final Map<String, String> mEulas = new HashMap<String, String>();
	private String mPurchaseAnswer = "BILLING_NOT_SUPPORTED";
	private List<Map<String, String>> mPurchaseParams = new ArrayList<Map<String, String>>();
	private long mNextUserId = 1000;
	private String mFailNextCommand;
	private int mFailNextStatus;

	private String mCatalog, mMissions, mNotifications;
	private long mCatalogModified, mMissionsModified;
	private final Map<String, byte[]> mApks = new HashMap<String, byte[]>();
	private int mUpdateVersionCode;
	private String mUpdateVersionName;
	private byte[] mUpdateApk;

	private final List<String> mRequests = new ArrayList<String>();
	private final List<String[]> mLogUploads = new ArrayList<String[]>();
	private final List<Map<String, String>> mAnalyticsHits = new ArrayList<Map<String, String>>();

	public ConsoleServerStandIn() {
		Map<String, Object> price = new LinkedHashMap<String, Object>();
		price.put("Value", 4.99);
		price.put("CurrencyCode", "USD");
		price.put("Symbol", "$");
		Map<String, Object> plan = new LinkedHashMap<String, Object>();
		plan.put("Id", 1);
		plan.put("PlanType", "ALL_YOU_CAN_EAT");
		plan.put("PlanPrice", price);
		plan.put("PlanNotes", Arrays.asList("All games in the catalog", "Billed monthly, cancel at any time"));
		mPlans.add(plan);
		mEulas.put("en", "Game Console end user licence agreement.\nYou may play the games of the catalog for as long as your plan runs.");
		setCatalogJson("[" + app(1, LORLATRO, "LorlaTro", "norrolio.lorlatro", "Guide Lorla through the rooms of the tower.", "Arcade", 1, true)
				+ "," + app(2, "spacedrop", "Space Drop", "norrolio.spacedrop", "Catch the falling stars.", "Arcade", 2, true)
				+ "," + app(3, "wordmill", "Word Mill", "norrolio.wordmill", "Grind letters into words.", "Puzzle", 3, false) + "]");
		setMissionsJson("[" + mission(1, LORLATRO, "first_room", "First steps", "Leave the first room", 50, 10)
				+ "," + mission(2, LORLATRO, "high_score", "Top of the tower", "Enter the high score table", 100, 25)
				+ "," + mission(3, LORLATRO, "last_room", "The tower's top", "Leave the last room", 250, 50) + "]");
		setNotificationsJson("{\"version\":2,\"segmentDictionary\":{"
				+ "\"NON_PAYING\":[\"LorlaTro awaits\",\"Join the plan and play every game\"],"
				+ "\"ACTIVE_PAYING\":[\"New missions\",\"Two new LorlaTro missions are waiting\"],"
				+ "\"NOT_ACTIVE_PAYING\":[\"We miss you\",\"Go online to keep your plan\"],"
				+ "\"NO_ACTIVATION\":[\"Welcome\",\"Open the Game Console to start\"]}}");
		File dir = buildDir();
		mApks.put("norrolio.lorlatro", readFile(dir, "game-res.apk", "norrolio.lorlatro"));
		publishUpdate(8, "1.0", readFile(dir, "console-res.apk", "dalrodex.norrolio.gameconsole.com"));
	}

	private static String app(int id, String externalId, String name, String pkg, String description, String category, int order, boolean free) {
		return String.format(Locale.US, "{\"ID\":%d,\"ExternalId\":\"%s\",\"Name\":\"%s\",\"Package\":\"%s\",\"Description\":\"%s\","
				+ "\"Categories\":[{\"Name\":\"%s\",\"SortOrder\":0}],\"SortOrder\":%d,\"Free\":%b}", id, externalId, name, pkg, description,
				category, order, free);
	}

	private static String mission(int id, String gameId, String badgeId, String name, String description, int xp, int coins) {
		return String.format(Locale.US, "{\"ID\":%d,\"GameId\":\"%s\",\"BadgeId\":\"%s\",\"Xp\":%d,\"Coins\":%d,"
				+ "\"AwardDialogTitle\":\"Mission completed\",\"AwardDialogSubtitle\":\"%s\",\"AwardDialogDescription\":\"%s\"}",
				id, gameId, badgeId, xp, coins, name, description);
	}

	// ---- start, stop and what tests set and read ----

	public synchronized ConsoleServerStandIn start(int port) throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
			try (InputStream in = new FileInputStream(keyStoreFile())) {
				keyStore.load(in, "standin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, "standin".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			mSslFactory = ssl.getSocketFactory();
			// Clients here trust the machine's certificates and this server's, as a device given the
			// server's certificate would: the default TLS context (SSLSocketFactory.getDefault()) gets it.
			KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
			File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
			try (InputStream in = cacerts.exists() ? new FileInputStream(cacerts) : null) {
				trusted.load(in, null);
			}
			trusted.setCertificateEntry("console-server-standin", keyStore.getCertificate("server"));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext clients = SSLContext.getInstance("TLS");
			clients.init(null, tmf.getTrustManagers(), null);
			mPreviousDefault = SSLContext.getDefault();
			SSLContext.setDefault(clients);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("no TLS key for the stand-in server", e);
		}
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		mPort = mServerSocket.getLocalPort();
		final ServerSocket serverSocket = mServerSocket;
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						Thread worker = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}, "console-server-conn");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "console-server");
		accept.setDaemon(true);
		accept.start();
		mAcceptThread = accept;
		return this;
	}

	public synchronized void stop() {
		if (mPreviousDefault != null) {
			SSLContext.setDefault(mPreviousDefault);
			mPreviousDefault = null;
		}
		try {
			if (mServerSocket != null) {
				mServerSocket.close();
				// The port is free only once the accept thread has left accept().
				mAcceptThread.join();
			}
		} catch (IOException e) {
			// already closed
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mServerSocket = null;
	}

	/** Test only: the billing state the next purchases get, with Key/Value params (e.g. "Shortcode", "1234"). */
	public synchronized void setPurchaseAnswer(String billingCode, String... keyValues) {
		mPurchaseAnswer = billingCode;
		mPurchaseParams = new ArrayList<Map<String, String>>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			Map<String, String> param = new LinkedHashMap<String, String>();
			param.put("Key", keyValues[i]);
			param.put("Value", keyValues[i + 1]);
			mPurchaseParams.add(param);
		}
	}

	public synchronized boolean isInPlan(long userId) {
		Map<String, Object> account = mAccounts.get(userId);
		return account != null && Boolean.TRUE.equals(account.get("inPlan"));
	}

	/** The accounts it keeps, each with id, subscriberId, billingId, securedNetworkId, inPlan. */
	public synchronized List<Map<String, Object>> getAccounts() {
		return new ArrayList<Map<String, Object>>(mAccounts.values());
	}

	/** The transactions of the purchases, each with id, userId, planId and state. */
	public synchronized List<Map<String, Object>> getTransactions() {
		return new ArrayList<Map<String, Object>>(mTransactions);
	}

	public synchronized void setCatalogJson(String json) {
		mCatalog = json;
		mCatalogModified = System.currentTimeMillis();
	}

	public synchronized void setMissionsJson(String json) {
		mMissions = json;
		mMissionsModified = System.currentTimeMillis();
	}

	public synchronized void setNotificationsJson(String json) {
		mNotifications = json;
	}

	/** Test only: the next request for command (a path under BASE) gets this error status (e.g. 503) and a short text. */
	public synchronized void failNextRequest(String command, int status) {
		mFailNextCommand = command;
		mFailNextStatus = status;
	}

	public synchronized void publishUpdate(int versionCode, String versionName, byte[] apk) {
		mUpdateVersionCode = versionCode;
		mUpdateVersionName = versionName;
		mUpdateApk = apk;
	}

	/** Each request received, as "http GET /path" or "https POST /path" (no query). */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	/** Each log upload received, as {campaignId, log}. */
	public synchronized List<String[]> getLogUploads() {
		return new ArrayList<String[]>(mLogUploads);
	}

	public synchronized List<Map<String, String>> getAnalyticsHits() {
		return new ArrayList<Map<String, String>>(mAnalyticsHits);
	}

	// ---- HTTP ----

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(15000);
			InputStream raw = socket.getInputStream();
			int first = raw.read();
			if (first < 0) {
				socket.close();
				return;
			}
			boolean tls = first == 0x16;
			InputStream replay = new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }), raw);
			Socket conn = socket;
			InputStream in = replay;
			if (tls) {
				// TLS layered over the socket with its first byte given back (Robolectric's Conscrypt has no
				// createSocket(Socket, InputStream consumed, boolean)).
				SSLSocket ssl = (SSLSocket) mSslFactory.createSocket(new ReplaySocket(socket, replay), "127.0.0.1", socket.getPort(), true);
				ssl.setUseClientMode(false);
				conn = ssl;
				in = ssl.getInputStream();
			}
			try (Socket closing = conn) {
				String[] requestLine = readLine(in).split(" ");
				Map<String, String> headers = new HashMap<String, String>();
				for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
					}
				}
				byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
				for (int n = 0; n < body.length; ) {
					int r = in.read(body, n, body.length - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
				String target = requestLine.length > 1 ? requestLine[1] : "/";
				int q = target.indexOf('?');
				String path = q < 0 ? target : target.substring(0, q);
				Map<String, String> query = decodeForm(q < 0 ? "" : target.substring(q + 1));
				String cookie = headers.get("cookie");
				String token = cookie != null && cookie.contains(COOKIE) ? cookie.substring(cookie.indexOf(COOKIE) + COOKIE.length()).split(";")[0] : null;
				Object[] answer;
				synchronized (this) {
					mRequests.add((tls ? "https " : "http ") + requestLine[0] + " " + path);
					answer = handle(requestLine[0], path, query, new String(body, StandardCharsets.UTF_8), token);
				}
				write(conn.getOutputStream(), (Integer) answer[0], (String) answer[1], (byte[]) answer[2], (Long) answer[3], "HEAD".equals(requestLine[0]));
			}
		} catch (Exception e) {
			try {
				socket.close();
			} catch (IOException ignored) {
				// nothing left to close
			}
		}
	}

	/** A connected socket whose input starts with bytes already read from it. */
	private static class ReplaySocket extends Socket {
		private final Socket mSocket;
		private final InputStream mIn;

		ReplaySocket(Socket socket, InputStream in) {
			mSocket = socket;
			mIn = in;
		}

		public InputStream getInputStream() {
			return mIn;
		}

		public OutputStream getOutputStream() throws IOException {
			return mSocket.getOutputStream();
		}

		public boolean isConnected() {
			return mSocket.isConnected();
		}

		public boolean isClosed() {
			return mSocket.isClosed();
		}

		public InetAddress getInetAddress() {
			return mSocket.getInetAddress();
		}

		public int getPort() {
			return mSocket.getPort();
		}

		public int getSoTimeout() throws java.net.SocketException {
			return mSocket.getSoTimeout();
		}

		public void setSoTimeout(int timeout) throws java.net.SocketException {
			mSocket.setSoTimeout(timeout);
		}

		public void close() throws IOException {
			mSocket.close();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("ISO-8859-1");
	}

	private static void write(OutputStream out, int status, String type, byte[] body, Long modified, boolean head) throws IOException {
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder h = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
		h.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\n");
		if (modified != null) {
			h.append("Last-Modified: ").append(http.format(new Date(modified))).append("\r\n");
		}
		h.append("Connection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!head) {
			out.write(body);
		}
		out.flush();
	}

	private static Map<String, String> decodeForm(String form) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	// ---- the server's work ----

	/** Returns {status, content type, body, last modified or null}. */
	private Object[] handle(String method, String path, Map<String, String> query, String body, String token) throws IOException {
		if (!path.startsWith(BASE)) {
			return text(404, "not found");
		}
		String command = path.substring(BASE.length());
		if (command.equals(mFailNextCommand)) {
			mFailNextCommand = null;
			return text(mFailNextStatus, "server error");
		}
		JsonObject json = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
		Long userId = token == null ? null : mTokens.get(token);
		Map<String, Object> user = userId == null ? null : mAccounts.get(userId);
		String base = "http://127.0.0.1:" + mPort + BASE;
		switch (command) {
			case "AccountService/json/Login":
				return d(login(findAccount("username", str(json, "username"), "password", str(json, "password"))));
			case "AccountService/json/LoginWithNetworkId":
				return d(login(findAccount("subscriberId", subscriberId(json), null, null)));
			case "AccountService/json/RegisterNetworkIdentity": {
				String subscriber = subscriberId(json);
				if (subscriber == null || subscriber.isEmpty()) {
					return d(result("INVALID_IDENTIFIER", login(null)));
				}
				Map<String, Object> account = findAccount("subscriberId", subscriber, null, null);
				if (account == null) {
					account = newAccount();
					account.put("subscriberId", subscriber);
				}
				return d(result("SUCCESS", login(account)));
			}
			case "AccountService/json/AddNetworkIdentity": {
				if (user == null) {
					return text(401, "login required");
				}
				Map<String, Object> holder = findAccount("subscriberId", subscriberId(json), null, null);
				if (holder != null && holder != user) {
					return d(result("INVALID_IDENTIFIER", null));
				}
				user.put("subscriberId", subscriberId(json));
				return d(result("SUCCESS", null));
			}
			case "AccountService/json/AssociateBillingIdentity": {
				JsonObject details = json.has("billingDetails") ? json.getAsJsonObject("billingDetails") : new JsonObject();
				if (user == null) {
					return text(401, "login required");
				}
				String billingId = str(details, "BillingExternalIdentifier");
				if (!userId.equals(num(details, "UserID")) || billingId == null || billingId.isEmpty()) {
					return d(result("INVALID_IDENTIFIER", null));
				}
				user.put("billingId", billingId);
				user.put("securedNetworkId", str(details, "SecuredNetworkId"));
				return d(result("SUCCESS", null));
			}
			case "ShoppingService/json/GetOffering":
				return d(mPlans);
			case "ShoppingService/json/Purchase": {
				if (user == null || !userId.equals(num(json, "userID"))) {
					return text(401, "login required");
				}
				Map<String, Object> state = new LinkedHashMap<String, Object>();
				state.put("Params", new ArrayList<Object>());
				if (findPlan(num(json, "planID")) == null) {
					state.put("State", "INVALID_REQUEST");
				} else if (isInPlan(userId)) {
					state.put("State", "USER_ALREADY_PAID");
				} else {
					Map<String, Object> transaction = new LinkedHashMap<String, Object>();
					transaction.put("id", mTransactions.size() + 1);
					transaction.put("userId", userId);
					transaction.put("planId", num(json, "planID"));
					transaction.put("state", mPurchaseAnswer);
					mTransactions.add(transaction);
					if ("COMPLETED".equals(mPurchaseAnswer)) {
						user.put("inPlan", true);
					}
					state.put("State", mPurchaseAnswer);
					state.put("Params", mPurchaseParams);
					state.put("TransactionID", transaction.get("id"));
				}
				return d(state);
			}
			case "ShoppingService/json/CompleteWithoutBilling": {
				if (user == null) {
					return text(401, "login required");
				}
				// No transaction is completed without billing.
				return d(false);
			}
			case "ShoppingService/json/IsInPlanOfType":
				if (user == null) {
					return text(401, "login required");
				}
				return d("ALL_YOU_CAN_EAT".equals(query.get("planType")) && String.valueOf(userId).equals(query.get("userID")) && isInPlan(userId));
			case "ShoppingService/json/GetUserSignedEULA":
				if (user == null) {
					return text(401, "login required");
				}
				// fall through: the user signed the latest EULA of the plan
			case "ShoppingService/json/GetLatestEULA": {
				String eula = mEulas.get(query.get("locale"));
				return text(200, eula != null ? eula : mEulas.get("en"));
			}
			case "ManagementService/json/DeleteAccount": {
				if (user == null || !userId.equals(num(json, "userId"))) {
					return text(401, "login required");
				}
				mAccounts.remove(userId);
				mTokens.values().removeIf(userId::equals);
				return d(true);
			}
			case "LoggingService/WriteToLog": {
				Map<String, String> form = decodeForm(body);
				mLogUploads.add(new String[] { form.get("campaignId"), form.get("log") });
				return text(200, "");
			}
			case "AnalyticsService/Collect": {
				Map<String, String> hit = new LinkedHashMap<String, String>(query);
				hit.putAll(decodeForm(body));
				mAnalyticsHits.add(hit);
				return text(200, "");
			}
			case "catalog": {
				com.google.gson.JsonArray apps = JsonParser.parseString(mCatalog).getAsJsonArray();
				for (JsonElement app : apps) {
					JsonObject o = app.getAsJsonObject();
					if (!o.has("APKPath")) {
						o.addProperty("APKPath", base + "apk/" + o.get("Package").getAsString() + ".apk");
					}
				}
				return new Object[] { 200, "application/json", apps.toString().getBytes(StandardCharsets.UTF_8), mCatalogModified };
			}
			case "missions":
				return new Object[] { 200, "application/json", mMissions.getBytes(StandardCharsets.UTF_8), mMissionsModified };
			case "notifications/notifications.json":
				return new Object[] { 200, "application/json", mNotifications.getBytes(StandardCharsets.UTF_8), null };
			case "update/manifest.json": {
				Map<String, Object> manifest = new LinkedHashMap<String, Object>();
				manifest.put("versionCode", mUpdateVersionCode);
				manifest.put("versionName", mUpdateVersionName);
				manifest.put("url", base + "update/GameConsole.apk");
				return new Object[] { 200, "application/json", mGson.toJson(manifest).getBytes(StandardCharsets.UTF_8), null };
			}
			case "update/GameConsole.apk":
				return new Object[] { 200, "application/vnd.android.package-archive", mUpdateApk, null };
			default:
				if (command.startsWith("apk/") && command.endsWith(".apk")) {
					String pkg = command.substring(4, command.length() - 4);
					byte[] apk = mApks.get(pkg);
					if (apk == null && mCatalog.contains("\"" + pkg + "\"")) {
						apk = zipNaming(pkg);
					}
					if (apk != null) {
						return new Object[] { 200, "application/vnd.android.package-archive", apk, null };
					}
				}
				return text(404, "not found");
		}
	}

	private Map<String, Object> newAccount() {
		Map<String, Object> account = new LinkedHashMap<String, Object>();
		account.put("id", mNextUserId++);
		account.put("inPlan", false);
		mAccounts.put((Long) account.get("id"), account);
		return account;
	}

	private Map<String, Object> findAccount(String key, String value, String key2, String value2) {
		for (Map<String, Object> account : mAccounts.values()) {
			if (value != null && value.equals(account.get(key)) && (key2 == null || (value2 != null && value2.equals(account.get(key2))))) {
				return account;
			}
		}
		return null;
	}

	private Map<String, Object> findPlan(Long id) {
		for (Map<String, Object> plan : mPlans) {
			if (id != null && id.intValue() == (Integer) plan.get("Id")) {
				return plan;
			}
		}
		return null;
	}

	/** A LoginRes: a new token for the account, or UserId -1 and no token. */
	private Map<String, Object> login(Map<String, Object> account) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		if (account == null) {
			res.put("UserId", -1);
		} else {
			String token = UUID.randomUUID().toString();
			mTokens.put(token, (Long) account.get("id"));
			res.put("Token", token);
			res.put("UserId", account.get("id"));
		}
		return res;
	}

	private static Map<String, Object> result(String code, Map<String, Object> loginResult) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		if (loginResult != null) {
			res.put("LoginResult", loginResult);
		}
		res.put("Code", code);
		return res;
	}

	private static String subscriberId(JsonObject json) {
		JsonObject details = json.has("networkDetails") ? json.getAsJsonObject("networkDetails") : new JsonObject();
		return str(details, "SusbriberId");
	}

	private static String str(JsonObject json, String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
	}

	private static Long num(JsonObject json, String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : null;
	}

	private Object[] d(Object value) {
		Map<String, Object> wrapped = new HashMap<String, Object>();
		wrapped.put("d", value);
		return new Object[] { 200, "application/json", mGson.toJson(wrapped).getBytes(StandardCharsets.UTF_8), null };
	}

	private static Object[] text(int status, String text) {
		return new Object[] { status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null };
	}

	// ---- files: the TLS key, the APKs it serves ----

	/** The self-signed key for 127.0.0.1, made once per machine by the JDK's keytool in the temp folder. */
	private static File keyStoreFile() throws IOException, InterruptedException {
		File file = new File(System.getProperty("java.io.tmpdir"), "console-server-standin.p12");
		if (!file.exists()) {
			File made = File.createTempFile("console-server-standin", ".p12");
			made.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
					made.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin", "-alias", "server",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost").redirectErrorStream(true).start();
			keytool.getInputStream().readAllBytes();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			Files.move(made.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** The build folder, read from Robolectric's test_config.properties when the class path holds one. */
	private static File buildDir() {
		try (InputStream in = ConsoleServerStandIn.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
			if (in != null) {
				Properties config = new Properties();
				config.load(in);
				return new File(config.getProperty("android_resource_apk")).getParentFile();
			}
		} catch (IOException e) {
			// no build folder: plain stand-in APKs
		}
		return null;
	}

	/** The file aapt built for a program (its manifest and resources), else a plain zip naming the package. */
	private static byte[] readFile(File dir, String name, String pkg) {
		try {
			if (dir != null && new File(dir, name).exists()) {
				return Files.readAllBytes(new File(dir, name).toPath());
			}
		} catch (IOException e) {
			// fall back to the plain zip
		}
		return zipNaming(pkg);
	}

	private static byte[] zipNaming(String pkg) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("package.txt"));
			zip.write(pkg.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			// a ByteArrayOutputStream does not fail
		}
		return bytes.toByteArray();
	}
}
