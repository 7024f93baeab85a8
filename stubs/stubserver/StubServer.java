/*
 * Stand-in for the two servers the app talks to, which can't be had:
 * - the collection server (ASRStore, under /ASRStore/): users, the sentences to read, the results
 *   and their audio;
 * - the recognition server (LASF, under /lasf/): connect, asr, asr/log, sync/contacts, asr/rvd.
 * It cannot recognise words: its asr answer tells what it heard (length and voiced share).
 * State is kept in memory; uploaded audio also goes to a folder when one is given.
 * Run: java stubserver.StubServer [port (80)] [audio folder]
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

public class StubServer {
	private static final String[] SPEEX_MODES = { "speex-nb", "speex-wb", "speex-uwb" };
	/** 20 ms frames whose mean absolute sample is above this count as voiced (the app's speech threshold). */
	private static final int VOICE_THRESHOLD = 320;
	private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File audioDir;
	private final List<String[]> sentences = new ArrayList<String[]>();

	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, Integer> results = new HashMap<String, Integer>();
	private final Map<String, Integer> nextSentence = new HashMap<String, Integer>();
	private final List<String> reconizes = new ArrayList<String>();
	private final List<String> responses = new ArrayList<String>();
	private final Map<String, Long> uids = new HashMap<String, Long>();
	private final Map<String, ByteArrayOutputStream> asrAudio = new HashMap<String, ByteArrayOutputStream>();
	private final Map<String, Long> asrBegin = new HashMap<String, Long>();
	private final List<String> logs = new ArrayList<String>();
	private final List<String> contacts = new ArrayList<String>();
	private final Map<String, byte[]> audio = new LinkedHashMap<String, byte[]>();

	private StubServer(int port, File audioDir) throws IOException {
		this.audioDir = audioDir;
		BufferedReader in = new BufferedReader(new InputStreamReader(
				StubServer.class.getResourceAsStream("sentences.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() > 0) {
				sentences.add(line.split("\t"));
			}
		}
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port, null);
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	/** The JSON bodies received at /lasf/asr/log, unzipped. */
	public synchronized List<String> getLogs() {
		return new ArrayList<String>(logs);
	}

	/** The contact names received at /lasf/sync/contacts. */
	public synchronized List<String> getContacts() {
		return new ArrayList<String>(contacts);
	}

	/** Uploaded audio by name: "ASRStore/<ixid>.spx" (UploadServlet), "lasf/<ixid>.pcm" (asr/rvd). */
	public synchronized Map<String, byte[]> getAudio() {
		return new LinkedHashMap<String, byte[]>(audio);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File dir = args.length > 1 ? new File(args[1]) : null;
		if (dir != null) {
			dir.mkdirs();
		}
		new StubServer(port, dir);
		System.out.println("stub servers on http://127.0.0.1:" + port + "/ASRStore/ and /lasf/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			String method = param(ex, "method");
			switch (path) {
			case "/ASRStore/UserServlet":
				if ("query".equals(method)) {
					Integer count = userCount(param(ex, "id"));
					send(ex, count == null ? 400 : 200, count == null ? "unknown id" : count.toString());
				} else if ("add".equals(method) && addUser(new String(body, StandardCharsets.UTF_8))) {
					success(ex, null);
				} else {
					send(ex, 400, "bad request");
				}
				break;
			case "/ASRStore/ReconizeServlet":
				if (!"add".equals(method)) {
					send(ex, 400, "bad request");
					break;
				}
				synchronized (this) {
					reconizes.add(new String(body, StandardCharsets.UTF_8));
				}
				success(ex, null);
				break;
			case "/ASRStore/ExpandServlet":
				String[] s = nextSentence(param(ex, "userId"));
				JsonObject sentence = new JsonObject();
				sentence.addProperty("sentenceId", s[0]);
				sentence.addProperty("finalText", s[1]);
				sentence.addProperty("category", s.length > 2 ? s[2] : "");
				send(ex, 200, sentence.toString());
				break;
			case "/ASRStore/UploadServlet":
				if (!"uploadPcm".equals(method)) {
					send(ex, 400, "bad request");
					break;
				}
				Map<String, byte[]> parts = multipart(ex, body);
				String json = new String(parts.get("reconizeresponse"), StandardCharsets.UTF_8);
				JsonObject response = JsonParser.parseString(json).getAsJsonObject();
				long ixid = response.has("ixid") ? response.get("ixid").getAsLong() : 0;
				synchronized (this) {
					responses.add(json);
					results.merge(string(response.get("userId")), 1, Integer::sum);
				}
				keepAudio("ASRStore", ixid + ".spx", parts.get("rvd"));
				success(ex, null);
				break;
			case "/lasf/connect":
				JsonObject connect = new JsonObject();
				connect.addProperty("uid", uid(form(new String(body, StandardCharsets.UTF_8)).get("did")));
				JsonObject ip = new JsonObject();
				String host = ex.getRequestHeaders().getFirst("Host");
				ip.addProperty("ip", host != null ? host.replaceFirst(":\\d+$", "")
						: ex.getLocalAddress().getHostString());
				JsonArray servers = new JsonArray();
				servers.add(ip);
				connect.add("servers", servers);
				success(ex, connect);
				break;
			case "/lasf/asr":
				success(ex, asr(body));
				break;
			case "/lasf/asr/log":
				String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
				InputStream log = new ByteArrayInputStream(body);
				if ("gzip".equalsIgnoreCase(encoding)) {
					log = new GZIPInputStream(log);
				}
				String text = new String(log.readAllBytes(), StandardCharsets.UTF_8);
				synchronized (this) {
					logs.add(text);
				}
				success(ex, null);
				break;
			case "/lasf/sync/contacts":
				JsonArray names = JsonParser.parseString(form(new String(body, StandardCharsets.UTF_8))
						.get("contacts")).getAsJsonArray();
				synchronized (this) {
					for (JsonElement name : names) {
						contacts.add(name.getAsString());
					}
				}
				JsonObject count = new JsonObject();
				count.addProperty("count", names.size());
				success(ex, count);
				break;
			case "/lasf/asr/rvd":
				Map<String, byte[]> rvd = multipart(ex, body);
				keepAudio("lasf", Long.parseLong(new String(rvd.get("ixid"), StandardCharsets.UTF_8).trim())
						+ ".pcm", rvd.get("rvd"));
				success(ex, null);
				break;
			default:
				send(ex, 404, "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private synchronized Integer userCount(String id) {
		return users.containsKey(id) ? results.getOrDefault(id, 0) : null;
	}

	private synchronized boolean addUser(String json) {
		String id = string(JsonParser.parseString(json).getAsJsonObject().get("id"));
		if (id == null || id.length() == 0) {
			return false;
		}
		users.put(id, json);
		return true;
	}

	private synchronized String[] nextSentence(String userId) {
		int turn = nextSentence.merge(String.valueOf(userId), 1, Integer::sum) - 1;
		return sentences.get(turn % sentences.size());
	}

	private synchronized long uid(String did) {
		return uids.computeIfAbsent(String.valueOf(did), k -> 10001L + uids.size());
	}

	/** One packet: the URL-encoded form, '\n', then the Speex frames of the ixid. */
	private JsonObject asr(byte[] body) throws IOException {
		long begin = System.currentTimeMillis();
		int newline = 0;
		while (newline < body.length && body[newline] != '\n') {
			newline++;
		}
		Map<String, String> form = form(new String(body, 0, newline, StandardCharsets.ISO_8859_1));
		String ixid = form.get("ixid");
		boolean over = "1".equals(form.get("over"));
		byte[] frames;
		long first;
		synchronized (this) {
			ByteArrayOutputStream buf = asrAudio.computeIfAbsent(ixid, k -> new ByteArrayOutputStream());
			if (newline < body.length) {
				buf.write(body, newline + 1, body.length - newline - 1);
			}
			first = asrBegin.computeIfAbsent(ixid, k -> begin);
			frames = buf.toByteArray();
			if (over) {
				asrAudio.remove(ixid);
				asrBegin.remove(ixid);
			}
		}
		JsonObject answer = new JsonObject();
		if (over) {
			String aue = form.getOrDefault("aue", "speex-wb;7");
			int mode = Math.max(0, Arrays.asList(SPEEX_MODES).indexOf(aue.split(";")[0]));
			int quality = aue.contains(";") ? Integer.parseInt(aue.substring(aue.indexOf(';') + 1).trim()) : 8;
			int rate = 8000 << mode;
			// the size of one CBR frame at this mode and quality
			SpeexEncoder encoder = new SpeexEncoder();
			encoder.init(mode, quality, rate, 1);
			encoder.processData(new short[encoder.getFrameSize()], 0, encoder.getFrameSize());
			int frameBytes = encoder.getProcessedDataByteSize();
			SpeexDecoder decoder = new SpeexDecoder();
			decoder.init(mode, rate, 1, false);
			short[] pcm = new short[encoder.getFrameSize() * 2];
			int total = 0;
			int voiced = 0;
			for (int off = 0; off + frameBytes <= frames.length; off += frameBytes) {
				decoder.processData(frames, off, frameBytes);
				int n = decoder.getProcessedData(pcm, 0);
				long sum = 0;
				for (int i = 0; i < n; i++) {
					sum += Math.abs(pcm[i]);
				}
				total++;
				if (n > 0 && sum / n > VOICE_THRESHOLD) {
					voiced++;
				}
			}
			int share = total == 0 ? 0 : Math.round(voiced * 100f / total);
			answer.addProperty("confidence", share);
			answer.addProperty("rawText", voiced == 0 ? ""
					: String.format(Locale.ROOT, "听到%.1f秒语音，有声占比%d%%", total * 0.02, share));
		}
		long now = System.currentTimeMillis();
		answer.addProperty("asrDur", now - begin);
		answer.addProperty("allDur", now - first);
		return answer;
	}

	private void keepAudio(String where, String name, byte[] data) throws IOException {
		synchronized (this) {
			audio.put(where + "/" + name, data);
		}
		if (audioDir != null) {
			File dir = new File(audioDir, where);
			dir.mkdirs();
			Files.write(new File(dir, name).toPath(), data);
		}
	}

	/** A header, or else a query-string parameter. */
	private static String param(HttpExchange ex, String name) {
		String value = ex.getRequestHeaders().getFirst(name);
		String query = ex.getRequestURI().getRawQuery();
		return value != null || query == null ? value : form(query).get(name);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** multipart/form-data: each part's name and its bytes. */
	private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		// the first delimiter may open the body without a line break before it
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (pos >= 0) {
			int head = pos + delimiter.length - 2;
			int data = indexOf(body, blank, head);
			if (data < 0 || (body[head] == '-' && body[head + 1] == '-')) {
				break;
			}
			int end = indexOf(body, delimiter, data + 4);
			Matcher name = PART_NAME.matcher(new String(body, head, data - head, StandardCharsets.UTF_8));
			if (end < 0 || !name.find()) {
				break;
			}
			parts.put(name.group(1), Arrays.copyOfRange(body, data + 4, end));
			pos = end + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String string(JsonElement e) {
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static void success(HttpExchange ex, JsonObject answer) throws IOException {
		JsonObject json = new JsonObject();
		json.addProperty("status", "success");
		if (answer != null) {
			for (Map.Entry<String, JsonElement> e : answer.entrySet()) {
				json.add(e.getKey(), e.getValue());
			}
		}
		send(ex, 200, json.toString());
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (text.startsWith("{") ? "application/json" : "text/plain")
				+ ";charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
