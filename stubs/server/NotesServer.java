/*
 * Stand-in for the NAS notes service (the "/qnote/api/v1/..." JSON API) and for the NAS login CGI
 * ("/cgi-bin/authLogin.cgi", "authLogout.cgi" and the other cgi-bin calls the login library makes),
 * which can't be had here. It keeps every account's books, notes, pages, tags, files, tasks and
 * calendar events in memory and computes each reply from them and the request. JDK only.
 *
 *   java -cp target/classes server.NotesServer [--finder <bind address>] <port> <user> <password> [<user> <password> ...]
 *
 * It listens on 127.0.0.1:<port>; the app then logs in with host 127.0.0.1 and that port.
 * --finder also answers the LAN finder broadcast on UDP 8097 (see FinderResponder).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import server.Store.Account;
import server.Store.Book;
import server.Store.FileItem;
import server.Store.Note;
import server.Store.Page;
import server.Store.Tag;

public class NotesServer {

	static final String SERVER_NAME = "NotesStandIn";
	static final String NOTES_VERSION = "2.1.0";
	static final String FIRMWARE_VERSION = "4.3.6";

	static final int OK = 0, AUTH = 101, NOT_FOUND = 102, WRONG_PASSWORD = 103, CONFLICT = 208, WRONG = 211;

	private final HttpServer http;
	private final ExecutorService executor;
	private final Store store;
	/** Session ids of the file-station (qsync) login, mapped to the notes session they came from. */
	private final Map<String, String> qsyncSids = new LinkedHashMap<String, String>();
	private final String nasUid;

	public NotesServer(int port, Map<String, String> users) throws IOException {
		store = new Store(users);
		nasUid = store.newToken(8);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newFixedThreadPool(4);
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	public void start() {
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		String finderAddress = null;
		List<String> rest = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--finder") && i + 1 < args.length) {
				finderAddress = args[++i];
			} else {
				rest.add(args[i]);
			}
		}
		if (rest.size() < 3 || rest.size() % 2 == 0) {
			System.err.println("usage: server.NotesServer [--finder <bind address>] <port> <user> <password> [<user> <password> ...]");
			System.exit(2);
		}
		Map<String, String> users = new LinkedHashMap<String, String>();
		for (int i = 1; i + 1 < rest.size(); i += 2) {
			users.put(rest.get(i), rest.get(i + 1));
		}
		NotesServer server = new NotesServer(Integer.parseInt(rest.get(0)), users);
		server.start();
		System.out.println("notes stand-in on http://127.0.0.1:" + server.getPort() + "/qnote/ for " + users.keySet());
		if (finderAddress != null) {
			FinderResponder finder = new FinderResponder(InetAddress.getByName(finderAddress), SERVER_NAME, server.getPort());
			finder.start();
			System.out.println("finder answering on " + finderAddress + ":" + FinderResponder.FINDER_PORT);
		}
	}

	// ---- HTTP plumbing ----------------------------------------------------------------------

	private static final class Reply {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(String text) {
			body = text.getBytes(Request.UTF8);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request req = new Request(exchange);
			synchronized (store) {
				reply = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = json(Json.obj("status", 503, "message", String.valueOf(e)));
			reply.code = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			exchange.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private static Reply json(Map<String, Object> obj) {
		return new Reply(Json.write(obj));
	}

	private static Reply status(int status, String message) {
		return json(Json.obj("status", status, "message", message));
	}

	private static Reply ok(Object... kv) {
		Map<String, Object> m = Json.obj("status", OK, "message", "");
		m.putAll(Json.obj(kv));
		return json(m);
	}

	private static Reply xml(String body) {
		Reply r = new Reply("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QDocRoot version=\"1.0\">" + body + "</QDocRoot>");
		r.type = "text/xml; charset=utf-8";
		return r;
	}

	private static Reply notFound() {
		Reply r = status(404, "no such call");
		r.code = 404;
		return r;
	}

	private Reply route(Request req) throws IOException {
		String path = req.path;
		if (path.startsWith("/cgi-bin/")) {
			return cgi(req, path.substring("/cgi-bin/".length()));
		}
		if (path.startsWith("/qnote/public/page/")) {
			return publicPage(req, decode(path.substring("/qnote/public/page/".length())));
		}
		if (!path.startsWith("/qnote/api/v1/")) {
			return notFound();
		}
		String call = path.substring("/qnote/api/v1/".length());
		if (call.equals("user/login")) {
			return login(req);
		}
		if (call.equals("sys/initdb")) {
			return ok();
		}
		String sid = req.sid();
		Account a = sid == null ? null : store.sessions.get(sid);
		if (a == null) {
			return status(AUTH, "not logged in or session expired");
		}
		String[] part = call.split("/");
		String area = part[0];
		if (area.equals("user")) {
			return user(req, a, call);
		} else if (area.equals("sys")) {
			return sys(req, a, call);
		} else if (area.equals("book")) {
			return book(req, a, call);
		} else if (area.equals("note")) {
			return note(req, a, call);
		} else if (area.equals("page")) {
			return page(req, a, call);
		} else if (area.equals("tag")) {
			return tag(req, a, call);
		} else if (area.equals("task")) {
			return task(req, a, call);
		} else if (area.equals("calendar")) {
			return calendar(req, a, call);
		} else if (call.equals("dump/meta")) {
			return dumpMeta(req, a);
		} else if (call.equals("sync/meta")) {
			return syncMeta(req, a);
		} else if (call.equals("sync/upload_data")) {
			return uploadData(req, a);
		}
		return notFound();
	}

	private static Matcher match(String regex, String call) {
		Matcher m = Pattern.compile(regex).matcher(call);
		return m.matches() ? m : null;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String localHost(Request req) {
		return req.exchange.getLocalAddress().getAddress().getHostAddress();
	}

	private static int localPort(Request req) {
		return req.exchange.getLocalAddress().getPort();
	}

	private static String serverMac() {
		byte[] mac = FinderResponder.macOf(SERVER_NAME);
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	// ---- NAS login CGI ----------------------------------------------------------------------

	private Reply cgi(Request req, String cgi) {
		String sid = req.get("sid");
		Account a = sid == null ? null : store.sessions.get(sid);
		if (cgi.equals("authLogin.cgi")) {
			StringBuilder sb = new StringBuilder();
			sb.append("<authPassed>").append(a != null ? 1 : 0).append("</authPassed>");
			if (a != null) {
				sb.append("<authSid>").append(sid).append("</authSid>");
				sb.append("<username>").append(Content.escape(a.name)).append("</username>");
				sb.append("<isAdmin>").append(a.uid == 0 ? 1 : 0).append("</isAdmin>");
			}
			sb.append("<WFM2>1</WFM2>");
			sb.append("<QWebPort>").append(localPort(req)).append("</QWebPort>");
			sb.append("<QWebSSLPort>443</QWebSSLPort>");
			sb.append("<hostname>").append(SERVER_NAME).append("</hostname>");
			sb.append("<firmware><version>").append(FIRMWARE_VERSION).append("</version></firmware>");
			sb.append("<model><modelName>").append(SERVER_NAME).append("</modelName><displayModelName>")
					.append(SERVER_NAME).append("</displayModelName></model>");
			return xml(sb.toString());
		}
		if (cgi.equals("authLogout.cgi")) {
			if (a != null) {
				store.sessions.remove(sid);
			}
			return xml("<authPassed>0</authPassed><logout>" + (a != null ? 1 : 0) + "</logout>");
		}
		if (cgi.equals("sysinfoReq.cgi")) {
			if (a == null) {
				return json(Json.obj("status", 3, "apps", Collections.emptyList()));
			}
			return json(Json.obj("status", 0, "apps", Collections.singletonList(Json.obj("name", "webFileManager", "enabled", 1))));
		}
		if (cgi.equals("application/appRequest.cgi") || cgi.equals("sys/sysRequest.cgi")) {
			return xml("<authPassed>" + (a != null ? 1 : 0) + "</authPassed>");
		}
		if (cgi.equals("filemanager/qsyncPrepare.cgi")) {
			return json(Json.obj("status", 0, "MAC0", serverMac(), "UID", nasUid));
		}
		if (cgi.equals("filemanager/wfm2Logout.cgi")) {
			return json(Json.obj("status", qsyncSids.remove(sid) != null ? 0 : 1));
		}
		if (cgi.equals("filemanager/utilRequest.cgi")) {
			String func = req.get("func", "");
			if (func.equals("qbox_get_qbox_info")) {
				boolean known = qsyncSids.containsKey(sid) || a != null;
				return json(Json.obj("status", known ? 0 : 3, "qbox_function_enable", 1, "qbox_user_enable", known ? 1 : 0));
			}
			if (a == null && !qsyncSids.containsKey(sid)) {
				return json(Json.obj("status", 3));
			}
			if (func.equals("qbox_get_sid")) {
				String qsid = store.newToken(12);
				qsyncSids.put(qsid, sid);
				return json(Json.obj("status", 0, "sid", qsid));
			}
			if (func.equals("qbox_get_nas_uid")) {
				return json(Json.obj("status", 0, "UID", nasUid));
			}
			if (func.equals("get_domain_ip_list")) {
				return json(Json.obj("status", 0, "local_ip_list", localHost(req)));
			}
		}
		return notFound();
	}

	// ---- user, sys --------------------------------------------------------------------------

	private Reply login(Request req) {
		Account a = store.accounts.get(req.get("user_name", ""));
		String password = null;
		try {
			password = new String(Base64.getDecoder().decode(req.get("password", "").trim()), Request.UTF8);
		} catch (IllegalArgumentException e) {
			// not Base64: a wrong password
		}
		if (a == null || password == null || !password.equals(a.password)) {
			return status(WRONG_PASSWORD, "wrong user name or password");
		}
		store.prepare(a);
		String sid = store.newToken(12);
		store.sessions.put(sid, a);
		Reply r = ok("uid", a.uid, "user_name", a.name, "photo", "", "sid", sid);
		r.headers.put("Set-Cookie", "QNSID=" + sid + "; Path=/");
		return r;
	}

	private Reply user(Request req, Account a, String call) {
		if (call.equals("user/logout")) {
			store.sessions.remove(req.sid());
			return ok();
		}
		if (call.equals("user/who")) {
			return ok("uid", a.uid, "user_name", a.name, "sid", req.sid());
		}
		if (call.equals("user/list")) {
			List<Object> list = new ArrayList<Object>();
			for (Account u : store.accounts.values()) {
				list.add(Json.obj("uid", u.uid, "user_name", u.name));
			}
			return ok("user_list", list);
		}
		Matcher m = match("user/lang/([^/]+)", call);
		if (m != null) {
			a.lang = decode(m.group(1));
			return ok("lang", a.lang);
		}
		return notFound();
	}

	private Reply sys(Request req, Account a, String call) {
		if (call.equals("sys/info")) {
			return ok("sys_book_id", a.sysBook, "trash_note_id", a.trashNote, "collision_note_id", a.collisionNote,
					"version", NOTES_VERSION);
		}
		if (call.equals("sys/network")) {
			String ip = localHost(req);
			String port = String.valueOf(localPort(req));
			return ok("server_name", SERVER_NAME, "model_name", SERVER_NAME, "display_model_name", SERVER_NAME,
					"public_ip_list", Collections.singletonList(ip), "private_ip_list", Collections.singletonList(ip),
					"dns_list", Collections.emptyList(), "default_port", port, "external_port", port);
		}
		return notFound();
	}

	// ---- shapes -----------------------------------------------------------------------------

	private Map<String, Object> bookJson(Account a, Book b, boolean withNotes) {
		List<Object> coauthors = new ArrayList<Object>();
		for (Map.Entry<String, Integer> c : b.coauthors.entrySet()) {
			coauthors.add(Json.obj("login_id", c.getKey(), "share_type", c.getValue()));
		}
		Map<String, Object> m = Json.obj("book_id", b.id, "book_name", b.name, "color", b.color,
				"create_time", Store.time(b.created), "update_time", Store.time(b.updated), "creator", b.owner.name,
				"is_default", b.isDefault ? 1 : 0, "sort", b.sort, "authority", store.authority(a, b),
				"book_type", b.type, "ver", b.ver, "coauthor_count", coauthors.size(), "coauthor_list", coauthors,
				"enabled", b.enabled ? 1 : 0);
		if (withNotes) {
			List<Object> notes = new ArrayList<Object>();
			for (Note n : sorted(store.notesOf(b, false))) {
				notes.add(noteJson(a, n));
			}
			m.put("note_list", notes);
		}
		return m;
	}

	private Map<String, Object> noteJson(Account a, Note n) {
		Book b = store.bookOf(n);
		Integer share = b.coauthors.get(a.name);
		return Json.obj("note_id", n.id, "note_name", n.name, "creator", n.creator, "note_type", n.type,
				"default_page_type", n.defaultPageType, "is_default", n.isDefault ? 1 : 0,
				"create_time", Store.time(n.created), "update_time", Store.time(n.updated),
				"page_number", store.pagesOf(n, false).size(), "color", n.color, "book_id", b.id, "book_name", b.name,
				"sort", n.sort, "ver", n.ver, "authority", store.authority(a, n), "share_type", share == null ? 0 : share,
				"enabled", n.enabled && b.enabled ? 1 : 0);
	}

	private Map<String, Object> pageJson(Account a, Page p) {
		Note n = store.noteOf(p);
		List<Object> tags = new ArrayList<Object>();
		for (Integer id : p.tags) {
			Tag t = store.tags.get(id);
			tags.add(Json.obj("page_number", store.tagPageCount(a, t), "tag_id", t.id, "tag_name", t.name));
		}
		String summary = p.encrypted() ? "" : Content.text(p.content);
		if (summary.length() > 200) {
			summary = summary.substring(0, 200);
		}
		return Json.obj("page_id", p.id, "page_name", p.name, "creator", p.creator, "page_type", p.type,
				"source_url", p.sourceUrl, "cover_url", p.coverUrl, "create_time", Store.time(p.created),
				"update_time", Store.time(p.updated), "book_id", n.bookId, "note_id", n.id, "sort", p.sort,
				"authority", store.authority(a, n), "ver", p.ver, "app_type", p.appType, "tag_list", tags,
				"enabled", p.enabled ? 1 : 0, "summary", summary, "encrypt", p.encrypted() ? 1 : 0,
				"encrypt_code", p.encrypted() ? Store.md5(p.code) : null, "public_link", p.publicLink,
				"pass_code", p.passCode, "memo", p.memo);
	}

	private static Map<String, Object> fileJson(FileItem f) {
		return Json.obj("file_id", f.id, "file_name", f.name, "ext", f.ext(), "file_size", (f.data.length + 1023) / 1024,
				"file_time", f.time, "mime", f.mime);
	}

	private static <T> List<T> sorted(List<T> list) {
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T x, T y) {
				return Integer.compare(sortOf(x), sortOf(y));
			}
		});
		return list;
	}

	private static int sortOf(Object o) {
		return o instanceof Book ? ((Book) o).sort : o instanceof Note ? ((Note) o).sort : ((Page) o).sort;
	}

	/** The ids and sorts of the indexed fields prefix[i][idKey] and prefix[i][sort]. */
	private static Map<Integer, Integer> sortFields(Request req, String prefix, String idKey) {
		Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
		for (int i = 0; req.has(prefix + "[" + i + "][" + idKey + "]"); i++) {
			map.put(req.getInt(prefix + "[" + i + "][" + idKey + "]", -1), req.getInt(prefix + "[" + i + "][sort]", 0));
		}
		return map;
	}

	// ---- books ------------------------------------------------------------------------------

	private Reply book(Request req, Account a, String call) {
		if (call.equals("book/list")) {
			List<Object> list = new ArrayList<Object>();
			for (Book b : sorted(store.visibleBooks(a, false))) {
				list.add(bookJson(a, b, true));
			}
			return ok("book_list", list);
		}
		if (call.equals("book/mk") || call.equals("book/mk/book_only")) {
			Book b = store.addBook(a, req.get("book_name", "Untitled"));
			if (call.equals("book/mk/book_only")) {
				return ok("book_id", b.id, "book_name", b.name);
			}
			Note n = store.addNote(a, b, "Untitled", null);
			Page p = store.addPage(a, n, "Untitled");
			return ok("book_id", b.id, "book_name", b.name, "note_id", n.id, "note_name", n.name, "page_id", p.id,
					"page_name", p.name);
		}
		if (call.equals("book/sort")) {
			for (Map.Entry<Integer, Integer> e : sortFields(req, "book_sort", "book_id").entrySet()) {
				Book b = store.book(a, e.getKey());
				if (b != null) {
					b.sort = e.getValue();
					b.updated = store.now();
				}
			}
			return ok();
		}
		Matcher m = match("book/item-(-?\\d+)/(read|edit|rm)", call);
		if (m == null) {
			return notFound();
		}
		Book b = store.book(a, Integer.parseInt(m.group(1)));
		if (m.group(2).equals("read")) {
			return b == null ? ok("book", Collections.emptyList()) : ok("book", bookJson(a, b, false));
		}
		if (b == null) {
			return status(NOT_FOUND, "no such book");
		}
		if (m.group(2).equals("edit")) {
			if (!store.canWrite(a, b) || b.type == Store.BOOK_SYSTEM) {
				return status(WRONG, "this book can't be changed");
			}
			if (req.has("book_name")) {
				b.name = req.get("book_name");
			}
			if ("false".equals(req.get("coauthor_list"))) {
				b.coauthors.clear();
			} else if (req.has("coauthor_list[0][login_id]")) {
				if (b.owner != a) {
					return status(WRONG, "only the owner shares a book");
				}
				b.coauthors.clear();
				for (int i = 0; req.has("coauthor_list[" + i + "][login_id]"); i++) {
					String login = req.get("coauthor_list[" + i + "][login_id]");
					if (store.accounts.containsKey(login) && !login.equals(a.name)) {
						b.coauthors.put(login, req.getInt("coauthor_list[" + i + "][share_type]", Store.SHARE_READ));
					}
				}
			}
			b.ver++;
			b.updated = store.now();
			return ok("ver", b.ver);
		}
		if (b.owner != a && b.coauthors.remove(a.name) != null) {
			// a co-author removing a shared book leaves it: the book is no longer shared with them
			b.updated = store.now();
			return ok();
		}
		if (b.owner != a || b.type == Store.BOOK_SYSTEM || b.isDefault) {
			return status(WRONG, "this book can't be removed");
		}
		store.removeBook(b);
		return ok();
	}

	// ---- notes ------------------------------------------------------------------------------

	private Reply note(Request req, Account a, String call) {
		if (call.equals("note/list")) {
			Book b = store.book(a, req.getInt("book_id", -1));
			if (b == null) {
				return status(NOT_FOUND, "no such book");
			}
			List<Object> list = new ArrayList<Object>();
			for (Note n : sorted(store.notesOf(b, false))) {
				list.add(noteJson(a, n));
			}
			return ok("note_list", list);
		}
		if (call.equals("note/mk") || call.equals("note/mk/note_only")) {
			Book b = store.book(a, req.getInt("book_id", a.defaultBook));
			if (b == null) {
				return status(NOT_FOUND, "no such book");
			}
			if (!store.canWrite(a, b) || b.type == Store.BOOK_SYSTEM) {
				return status(WRONG, "no notes can be made in this book");
			}
			Note n = store.addNote(a, b, req.get("note_name", "Untitled"), req.get("color"));
			if (call.equals("note/mk/note_only")) {
				return ok("note_id", n.id, "note_name", n.name);
			}
			Page p = store.addPage(a, n, "Untitled");
			return ok("note_id", n.id, "note_name", n.name, "page_id", p.id, "page_name", p.name);
		}
		if (call.equals("note/sort")) {
			for (Map.Entry<Integer, Integer> e : sortFields(req, "note_sort", "note_id").entrySet()) {
				Note n = store.note(a, e.getKey());
				if (n != null) {
					n.sort = e.getValue();
					n.updated = store.now();
				}
			}
			return ok();
		}
		if (call.equals("note/trash/clear")) {
			for (Page p : store.pagesOf(store.notes.get(a.trashNote), false)) {
				store.remove(p);
			}
			return ok();
		}
		Matcher m = match("note/item-(-?\\d+)/(read|edit|rm|move)", call);
		if (m == null) {
			return notFound();
		}
		Note n = store.note(a, Integer.parseInt(m.group(1)));
		if (m.group(2).equals("read")) {
			return n == null ? ok("note", Collections.emptyList()) : ok("note", noteJson(a, n));
		}
		if (n == null) {
			return status(NOT_FOUND, "no such note");
		}
		Book b = store.bookOf(n);
		if (!store.canWrite(a, b) || n.type != Store.NOTE_NORMAL) {
			return status(WRONG, "this note can't be changed");
		}
		if (m.group(2).equals("edit")) {
			if (req.has("note_name")) {
				n.name = req.get("note_name");
			}
			if (req.has("color")) {
				n.color = req.get("color");
			}
			n.ver++;
			n.updated = store.now();
			return ok("ver", n.ver);
		}
		if (m.group(2).equals("rm")) {
			if (n.isDefault) {
				return status(WRONG, "the default note can't be removed");
			}
			store.removeNote(n);
			return ok();
		}
		Book to = store.book(a, req.getInt("book_id", -1));
		if (to == null || !store.canWrite(a, to) || to.type == Store.BOOK_SYSTEM) {
			return status(NOT_FOUND, "no such book");
		}
		n.bookId = to.id;
		n.updated = store.now();
		for (Page p : store.pagesOf(n, false)) {
			p.updated = n.updated;
		}
		return ok();
	}

	// ---- pages ------------------------------------------------------------------------------

	private Reply page(Request req, Account a, String call) throws IOException {
		if (call.equals("page/list")) {
			Note n = store.note(a, req.getInt("note_id", -1));
			if (n == null) {
				return status(NOT_FOUND, "no such note");
			}
			List<Object> list = new ArrayList<Object>();
			for (Page p : sorted(store.pagesOf(n, false))) {
				list.add(pageJson(a, p));
			}
			return ok("page_list", list);
		}
		if (call.equals("page/mk")) {
			Note n = store.note(a, req.getInt("note_id", a.defaultNote));
			if (n == null) {
				return status(NOT_FOUND, "no such note");
			}
			if (!store.canWrite(a, store.bookOf(n)) || n.type != Store.NOTE_NORMAL) {
				return status(WRONG, "no pages can be made in this note");
			}
			Page p = store.addPage(a, n, "");
			setPageFields(req, a, p, "");
			String code = req.get("encrypt_code");
			if (code != null && code.length() > 0) {
				p.code = code;
			}
			return ok("book_id", n.bookId, "note_id", n.id, "page_id", p.id, "ver", p.ver);
		}
		if (call.equals("page/restore_all")) {
			for (Page p : store.pagesOf(store.notes.get(a.trashNote), false)) {
				store.restore(p, a);
			}
			return ok();
		}
		if (call.equals("page/sort")) {
			for (Map.Entry<Integer, Integer> e : sortFields(req, "page_sort", "page_id").entrySet()) {
				Page p = store.page(a, e.getKey());
				if (p != null) {
					p.sort = e.getValue();
					p.updated = store.now();
				}
			}
			return ok();
		}
		Matcher m = match("page/item-(-?\\d+)/(.+)", call);
		if (m == null) {
			return notFound();
		}
		Page p = store.page(a, Integer.parseInt(m.group(1)));
		if (p == null) {
			return status(NOT_FOUND, "no such page");
		}
		String verb = m.group(2);
		Note n = store.noteOf(p);
		boolean writable = store.canWrite(a, store.bookOf(n));
		if (verb.equals("read")) {
			if (p.encrypted() && !p.code.equals(req.get("encrypt_code"))) {
				return status(WRONG_PASSWORD, "wrong encrypt code");
			}
			Map<String, Object> page = pageJson(a, p);
			page.put("content", p.content);
			page.put("last_editor", p.lastEditor);
			page.put("public_type", p.publicType);
			List<Object> files = new ArrayList<Object>();
			for (FileItem f : p.attachments) {
				files.add(fileJson(f));
			}
			page.put("attach_list", files);
			return ok("ver", p.ver, "page", page);
		}
		Matcher file = match("(image|attachement)/read/(.+)", verb);
		if (file != null) {
			FileItem f = findFile(file.group(1).equals("image") ? p.images : p.attachments, decode(file.group(2)));
			if (f == null) {
				return notFound();
			}
			Reply r = new Reply("");
			r.body = f.data;
			r.type = f.mime;
			if (file.group(1).equals("attachement")) {
				r.headers.put("Content-Disposition", "attachment; filename=\"" + f.name.replace("\"", "") + "\"");
			}
			return r;
		}
		if (!writable) {
			return status(WRONG, "read only");
		}
		if (verb.equals("edit")) {
			if (req.has("ver") && req.getInt("ver", -1) != p.ver) {
				return json(Json.obj("status", CONFLICT, "message", "the page has a newer version", "ver", p.ver));
			}
			if (req.has("note_id") && req.getInt("note_id", -1) != p.noteId) {
				Note to = store.note(a, req.getInt("note_id", -1));
				if (to == null || to.type != Store.NOTE_NORMAL || !store.canWrite(a, store.bookOf(to))) {
					return status(NOT_FOUND, "no such note");
				}
				p.noteId = to.id;
			}
			setPageFields(req, a, p, null);
			if (req.has("public_type")) {
				p.publicType = req.getInt("public_type", 0);
			}
			store.touch(p, a);
			n = store.noteOf(p);
			return ok("book_id", n.bookId, "note_id", n.id, "page_id", p.id, "ver", p.ver);
		}
		if (verb.equals("rm")) {
			if (p.appType != Store.APP_NORMAL) {
				return status(WRONG, "the default calendar and task pages can't be removed");
			}
			store.trash(p);
			return ok();
		}
		if (verb.equals("restore")) {
			if (n.type != Store.NOTE_TRASH) {
				return status(WRONG, "the page is not in the trash");
			}
			store.restore(p, a);
			return ok();
		}
		if (verb.equals("move")) {
			Note to = store.note(a, req.getInt("note_id", -1));
			if (to == null || to.type != Store.NOTE_NORMAL || !store.canWrite(a, store.bookOf(to))) {
				return status(NOT_FOUND, "no such note");
			}
			p.noteId = to.id;
			p.updated = store.now();
			return ok();
		}
		if (verb.equals("public")) {
			if (p.publicLink == null) {
				p.publicLink = store.newToken(8);
			}
			String pass = req.get("pass_code");
			p.passCode = pass == null || pass.length() == 0 ? null : pass;
			p.updated = store.now();
			return ok("public_link", p.publicLink);
		}
		if (verb.equals("private")) {
			p.publicLink = null;
			p.passCode = null;
			p.updated = store.now();
			return ok();
		}
		if (verb.equals("password")) {
			if (!p.encrypted()) {
				return status(WRONG, "the page is not encrypted");
			}
			if (!p.code.equals(req.get("password"))) {
				return status(WRONG_PASSWORD, "wrong password");
			}
			String code = req.get("new_password", "");
			if (code.length() == 0) {
				return status(WRONG, "empty password");
			}
			p.code = code;
			store.touch(p, a);
			return ok("ver", p.ver);
		}
		if (verb.equals("encrypt")) {
			String code = req.get("encrypt_code", "");
			if (req.getInt("encrypt", 1) == 1) {
				if (p.encrypted()) {
					return status(WRONG, "the page is already encrypted");
				}
				if (code.length() == 0) {
					return status(WRONG, "empty encrypt code");
				}
				p.code = code;
			} else {
				if (!p.encrypted()) {
					return status(WRONG, "the page is not encrypted");
				}
				if (!p.code.equals(code)) {
					return status(WRONG_PASSWORD, "wrong encrypt code");
				}
				p.code = null;
			}
			store.touch(p, a);
			return ok("ver", p.ver);
		}
		if (verb.equals("image/add") || verb.equals("attachement/add")) {
			Request.Upload up = req.firstFile();
			if (up == null) {
				return status(WRONG, "no file");
			}
			FileItem f = new FileItem();
			f.id = store.newFileId();
			f.name = up.fileName;
			f.mime = up.contentType == null ? "application/octet-stream" : up.contentType;
			f.data = up.data;
			f.time = store.now();
			p.updated = f.time;
			if (verb.equals("attachement/add")) {
				p.attachments.add(f);
				Map<String, Object> m2 = Json.obj("status", OK, "message", "");
				m2.putAll(fileJson(f));
				return json(m2);
			}
			p.images.add(f);
			String host = req.exchange.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = localHost(req) + ":" + localPort(req);
			}
			Reply r = new Reply("<img src=\"http://" + host + "/qnote/api/v1/page/item-" + p.id + "/image/read/" + f.id + "\" />");
			r.type = "text/html; charset=utf-8";
			return r;
		}
		Matcher rm = match("attachement/rm/(.+)", verb);
		if (rm != null) {
			FileItem f = findFile(p.attachments, decode(rm.group(1)));
			if (f == null) {
				return status(NOT_FOUND, "no such attachment");
			}
			p.attachments.remove(f);
			p.updated = store.now();
			return ok();
		}
		return notFound();
	}

	private static FileItem findFile(List<FileItem> files, String idOrName) {
		for (FileItem f : files) {
			if (f.id.equals(idOrName)) {
				return f;
			}
		}
		for (FileItem f : files) {
			if (f.name.equals(idOrName)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Copies the page fields present in the request (prefix "" for page/mk and edit, "page[" for
	 * upload_data). Tags are replaced when tag_list[0] is sent, and cleared by an empty tag_list.
	 */
	private void setPageFields(Request req, Account a, Page p, String prefix) {
		boolean nested = prefix != null && prefix.length() > 0;
		String pre = nested ? prefix : "";
		String post = nested ? "]" : "";
		if (req.has(pre + "page_name" + post)) {
			p.name = req.get(pre + "page_name" + post);
		}
		if (req.has(pre + "content" + post)) {
			p.content = req.get(pre + "content" + post);
		}
		if (req.has(pre + "page_type" + post)) {
			p.type = req.getInt(pre + "page_type" + post, p.type);
		}
		if (req.has(pre + "source_url" + post)) {
			p.sourceUrl = req.get(pre + "source_url" + post);
		}
		if (req.has(pre + "cover_url" + post)) {
			p.coverUrl = req.get(pre + "cover_url" + post);
		}
		if (req.has(pre + "sort" + post)) {
			p.sort = req.getInt(pre + "sort" + post, p.sort);
		}
		if (req.has(pre + "memo" + post)) {
			p.memo = req.get(pre + "memo" + post);
		}
		String gps = nested ? pre + "gps][" : "gps[";
		if (req.has(gps + "lat]")) {
			try {
				p.lat = Double.valueOf(req.get(gps + "lat]"));
				p.lon = Double.valueOf(req.get(gps + "lon]", "0"));
			} catch (NumberFormatException e) {
				p.lat = p.lon = null;
			}
		}
		String tagKey = nested ? pre + "tag_list][" : "tag_list[";
		if (req.has(tagKey + "0]")) {
			List<String> names = new ArrayList<String>();
			for (int i = 0; req.has(tagKey + i + "]"); i++) {
				names.add(req.get(tagKey + i + "]"));
			}
			store.setTags(p, a, names);
		} else if ("".equals(req.get(nested ? pre + "tag_list]" : "tag_list"))) {
			store.setTags(p, a, Collections.<String>emptyList());
		}
	}

	private Reply publicPage(Request req, String code) {
		Page p = null;
		for (Page x : store.pages.values()) {
			if (x.enabled && code.equals(x.publicLink)) {
				p = x;
			}
		}
		Reply r;
		if (p == null) {
			r = new Reply("<html><body>No such page.</body></html>");
			r.code = 404;
		} else if (p.passCode != null && !p.passCode.equals(req.get("pass_code"))) {
			r = new Reply("<html><body><form method=\"get\">Pass code: <input type=\"password\" name=\"pass_code\"/>"
					+ "<input type=\"submit\"/></form></body></html>");
			r.code = 403;
		} else if (p.encrypted()) {
			r = new Reply("<html><body>This page is encrypted.</body></html>");
			r.code = 403;
		} else {
			String body = p.content.replaceAll("(?is)</?body[^>]*>", "");
			r = new Reply("<html><head><meta charset=\"utf-8\"/><title>" + Content.escape(p.name) + "</title></head><body><h1>"
					+ Content.escape(p.name) + "</h1>" + body + "</body></html>");
		}
		r.type = "text/html; charset=utf-8";
		return r;
	}

	// ---- tags -------------------------------------------------------------------------------

	private Reply tag(Request req, Account a, String call) {
		if (call.equals("tag/list")) {
			List<Object> list = new ArrayList<Object>();
			for (Tag t : store.tags.values()) {
				if (t.ownerUid == a.uid) {
					list.add(Json.obj("tag_id", t.id, "tag_name", t.name, "tag_user_id", t.ownerUid, "page_number",
							store.tagPageCount(a, t)));
				}
			}
			return ok("tag_list", list);
		}
		if (call.equals("tag/rename")) {
			Tag t = store.tagByName(a, Content.unescape(req.get("old_name", "")));
			String name = req.get("new_name", "").trim();
			if (t == null) {
				return status(NOT_FOUND, "no such tag");
			}
			if (name.length() == 0) {
				return status(WRONG, "bad tag name");
			}
			// a rename onto another tag of the account merges the two: its pages move to that tag
			Tag into = store.tagByName(a, name);
			if (into == null) {
				into = t;
			}
			into.name = name;
			long now = store.now();
			for (Page p : store.pages.values()) {
				if (p.tags.contains(t.id)) {
					p.tags.remove(Integer.valueOf(t.id));
					if (!p.tags.contains(into.id)) {
						p.tags.add(into.id);
					}
					p.updated = now;
				}
			}
			if (into != t) {
				store.tags.remove(t.id);
			}
			return ok("tag_id", String.valueOf(into.id));
		}
		Matcher m = match("tag/item-(-?\\d+)/page", call);
		if (m == null) {
			return notFound();
		}
		Tag t = store.tags.get(Integer.parseInt(m.group(1)));
		int owner = req.getInt("user_id", a.uid);
		List<Object> list = new ArrayList<Object>();
		if (t != null && t.ownerUid == owner) {
			for (Page p : store.livePages(a)) {
				if (p.tags.contains(t.id)) {
					list.add(pageJson(a, p));
				}
			}
		}
		return ok("page_list", list);
	}

	// ---- tasks ------------------------------------------------------------------------------

	private Reply task(Request req, Account a, String call) {
		if (call.equals("task/list")) {
			List<Object> list = new ArrayList<Object>();
			for (Page p : store.livePages(a)) {
				if (p.encrypted()) {
					continue;
				}
				List<Object> tasks = new ArrayList<Object>();
				for (Content.Task t : Content.tasks(p.content)) {
					tasks.add(Json.obj("task_id", t.id, "description", t.description, "is_done", t.done ? 1 : 0));
				}
				if (!tasks.isEmpty() || p.id == a.taskPage) {
					Note n = store.noteOf(p);
					list.add(Json.obj("book_id", n.bookId, "note_id", n.id, "page_id", p.id, "page_name", p.name,
							"task_list", tasks));
				}
			}
			return ok("task_list", list);
		}
		boolean done = req.getInt("is_done", 0) != 0 || "true".equalsIgnoreCase(req.get("is_done"));
		if (call.equals("task/mk")) {
			String id = req.get("task_id", "");
			if (id.length() == 0) {
				id = store.newToken(6);
			}
			if (findTask(a, id) != null) {
				return status(WRONG, "the task exists");
			}
			Page p = store.pages.get(a.taskPage);
			p.content = Content.append(p.content, Content.taskMarkup(id, req.get("description", ""), done));
			return taskReply(a, p, id);
		}
		Matcher m = match("task/item-(.+)/(set|edit)", call);
		if (m == null) {
			return notFound();
		}
		String id = decode(m.group(1));
		Page p = findTask(a, id);
		if (p == null) {
			return status(NOT_FOUND, "no such task");
		}
		for (Content.Task t : Content.tasks(p.content)) {
			if (id.equals(t.id)) {
				String desc = m.group(2).equals("edit") ? req.get("description", t.description) : t.description;
				p.content = Content.replace(p.content, t.start, t.end, Content.taskMarkup(id, desc, done));
				break;
			}
		}
		return taskReply(a, p, id);
	}

	private Page findTask(Account a, String id) {
		for (Page p : store.livePages(a)) {
			for (Content.Task t : Content.tasks(p.content)) {
				if (id.equals(t.id)) {
					return p;
				}
			}
		}
		return null;
	}

	private Reply taskReply(Account a, Page p, String id) {
		store.touch(p, a);
		Note n = store.noteOf(p);
		return ok("book_id", n.bookId, "note_id", n.id, "page_id", p.id, "task_id", id, "ver", p.ver);
	}

	// ---- calendar ---------------------------------------------------------------------------

	private Reply calendar(Request req, Account a, String call) {
		if (call.equals("calendar/mk") || call.endsWith("/edit")) {
			boolean allDay = "TRUE".equalsIgnoreCase(req.get("all_day"));
			String start = req.get("start_time", "").trim();
			String end = req.get("end_time");
			if (parseEventTime(start, false) == null || (end != null && parseEventTime(end, true) == null)) {
				return status(WRONG, "bad time");
			}
			if (allDay) {
				start = start.substring(0, 10);
				end = null;
			}
			String desc = req.get("description", "");
			Page p;
			String id;
			if (call.equals("calendar/mk")) {
				id = req.get("calendar_id", "");
				if (id.length() == 0) {
					id = store.newToken(6);
				}
				if (findEvent(a, id) != null) {
					return status(WRONG, "the event exists");
				}
				p = store.pages.get(a.calendarPage);
				p.content = Content.append(p.content, Content.eventMarkup(id, start, end, desc));
			} else {
				Matcher m = match("calendar/item-(.+)/edit", call);
				if (m == null) {
					return notFound();
				}
				id = decode(m.group(1));
				p = findEvent(a, id);
				if (p == null) {
					return status(NOT_FOUND, "no such event");
				}
				for (Content.Event e : Content.events(p.content)) {
					if (id.equals(e.id)) {
						p.content = Content.replace(p.content, e.startPos, e.endPos, Content.eventMarkup(id, start, end, desc));
						break;
					}
				}
			}
			store.touch(p, a);
			Note n = store.noteOf(p);
			return ok("book_id", n.bookId, "note_id", n.id, "page_id", p.id, "calendar_id", id, "ver", p.ver);
		}
		long from;
		long to;
		if (call.equals("calendar/query")) {
			Long f = parseEventTime(req.get("start_date", ""), false);
			Long t = parseEventTime(req.get("end_date", ""), true);
			if (f == null || t == null) {
				return status(WRONG, "bad date");
			}
			from = f;
			to = t;
		} else {
			Matcher m = match("calendar/(\\d+)/(\\d+)", call);
			if (m == null) {
				return notFound();
			}
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, 1);
			from = c.getTimeInMillis();
			c.add(Calendar.MONTH, 1);
			to = c.getTimeInMillis() - 1;
		}
		Integer bookId = req.has("book_id") ? req.getInt("book_id", -1) : null;
		Integer noteId = req.has("note_id") ? req.getInt("note_id", -1) : null;
		String tagName = req.get("tag_name");
		List<Object> list = new ArrayList<Object>();
		for (Page p : store.livePages(a)) {
			Note n = store.noteOf(p);
			if (p.encrypted() || (bookId != null && n.bookId != bookId) || (noteId != null && n.id != noteId)) {
				continue;
			}
			if (tagName != null) {
				Tag t = store.tagByName(a, tagName);
				if (t == null || !p.tags.contains(t.id)) {
					continue;
				}
			}
			for (Content.Event e : Content.events(p.content)) {
				Long s = parseEventTime(e.start, false);
				Long en = e.end == null || e.allDay() ? parseEventTime(e.start, true) : parseEventTime(e.end, true);
				if (s == null || en == null || s > to || en < from) {
					continue;
				}
				list.add(Json.obj("calendar_id", e.id, "start_time", Store.time(s), "end_time", Store.time(e.end == null && !e.allDay() ? s : en),
						"description", e.description == null ? "" : e.description, "color", n.color, "book_id", n.bookId,
						"note_id", n.id, "page_id", p.id, "all_day", e.allDay() ? 1 : 0));
			}
		}
		return ok("calendar_list", list);
	}

	private Page findEvent(Account a, String id) {
		for (Page p : store.livePages(a)) {
			for (Content.Event e : Content.events(p.content)) {
				if (id.equals(e.id)) {
					return p;
				}
			}
		}
		return null;
	}

	/** "yyyy-MM-dd HH:mm[:ss]" or "yyyy-MM-dd" (the day's start, or its last second when atEnd). */
	private static Long parseEventTime(String s, boolean atEnd) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			if (s.length() != pattern.length()) {
				continue;
			}
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setLenient(false);
			try {
				long t = f.parse(s).getTime();
				return pattern.length() == 10 && atEnd ? t + 24L * 3600 * 1000 - 1000 : t;
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}

	// ---- dump and sync ----------------------------------------------------------------------

	private Reply dumpMeta(Request req, Account a) {
		long since = 0;
		try {
			since = Long.parseLong(req.get("last_dump_time", "0").trim()) * 1000L;
		} catch (NumberFormatException e) {
			return status(WRONG, "bad last_dump_time");
		}
		boolean delta = since > 0;
		List<Object> bookList = new ArrayList<Object>();
		List<Object> noteList = new ArrayList<Object>();
		List<Object> pageList = new ArrayList<Object>();
		for (Book b : store.visibleBooks(a, delta)) {
			if (b.updated >= since) {
				bookList.add(bookJson(a, b, false));
			}
			for (Note n : store.notesOf(b, delta)) {
				if (n.updated >= since || (delta && !b.enabled && b.updated >= since)) {
					noteList.add(noteJson(a, n));
				}
				for (Page p : store.pagesOf(n, delta)) {
					if (p.updated >= since) {
						pageList.add(pageJson(a, p));
					}
				}
			}
		}
		return ok("book_list", bookList, "note_list", noteList, "page_list", pageList,
				"dump_time", System.currentTimeMillis() / 1000);
	}

	/**
	 * Compares the client's items (data_type, server_id, enabled, update_time in ms) with the
	 * server's: the newer side wins (download/upload), items gone on the server are rm_local, and
	 * server items the client lacks that changed since last_sync_time are download.
	 */
	private Reply syncMeta(Request req, Account a) {
		long since = 0;
		try {
			since = Long.parseLong(req.get("last_sync_time", "0").trim());
		} catch (NumberFormatException e) {
			return status(WRONG, "bad last_sync_time");
		}
		Map<String, Object[]> server = new LinkedHashMap<String, Object[]>();
		for (Book b : store.visibleBooks(a, true)) {
			server.put("book:" + b.id, new Object[] { b.enabled, b.updated });
			for (Note n : store.notesOf(b, true)) {
				server.put("note:" + n.id, new Object[] { n.enabled && b.enabled, n.updated });
				for (Page p : store.pagesOf(n, true)) {
					server.put("page:" + p.id, new Object[] { p.enabled, p.updated });
				}
			}
		}
		List<Object> list = new ArrayList<Object>();
		Map<String, Boolean> seen = new LinkedHashMap<String, Boolean>();
		for (int i = 0; req.has("meta_list[" + i + "][data_type]"); i++) {
			String key = req.get("meta_list[" + i + "][data_type]") + ":" + req.getInt("meta_list[" + i + "][server_id]", -1);
			long clientTime = 0;
			try {
				clientTime = Long.parseLong(req.get("meta_list[" + i + "][update_time]", "0"));
			} catch (NumberFormatException e) {
				// an unknown client time is the oldest
			}
			seen.put(key, true);
			Object[] s = server.get(key);
			String action;
			if (s == null || !(Boolean) s[0]) {
				action = "rm_local";
			} else if ((Long) s[1] > clientTime) {
				action = "download";
			} else if ((Long) s[1] < clientTime) {
				action = "upload";
			} else {
				continue;
			}
			list.add(syncItem(key, s, action, req.get("meta_list[" + i + "][file_feature]", "")));
		}
		for (Map.Entry<String, Object[]> e : server.entrySet()) {
			if (!seen.containsKey(e.getKey()) && (Boolean) e.getValue()[0] && (Long) e.getValue()[1] >= since) {
				list.add(syncItem(e.getKey(), e.getValue(), "download", ""));
			}
		}
		return ok("sync_list", list, "sync_time", System.currentTimeMillis());
	}

	private static Map<String, Object> syncItem(String key, Object[] s, String action, String feature) {
		int colon = key.indexOf(':');
		return Json.obj("data_type", key.substring(0, colon), "server_id", Integer.parseInt(key.substring(colon + 1)),
				"enabled", s != null && (Boolean) s[0] ? 1 : 0, "update_time", s == null ? 0L : s[1], "file_feature", feature,
				"action", action);
	}

	/** Creates (no server_id) or updates one book, note or page sent by the client; a page may bring a zip of files/ and images/. */
	private Reply uploadData(Request req, Account a) throws IOException {
		String type = req.get("data_type", "");
		int id = req.getInt("server_id", -1);
		boolean create = !req.has("server_id") || id <= 0;
		if (type.equals("book")) {
			Book b = create ? store.addBook(a, req.get("book_name", "Untitled")) : store.book(a, id);
			if (b == null || !store.canWrite(a, b) || b.type == Store.BOOK_SYSTEM) {
				return status(NOT_FOUND, "no such book");
			}
			if (req.has("book_name")) {
				b.name = req.get("book_name");
			}
			if (req.has("color")) {
				b.color = req.get("color");
			}
			b.sort = req.getInt("sort", b.sort);
			b.updated = store.now();
			return ok("server_id", b.id);
		}
		if (type.equals("note")) {
			Book b = store.book(a, req.getInt("book_id", a.defaultBook));
			if (b == null || !store.canWrite(a, b) || b.type == Store.BOOK_SYSTEM) {
				return status(NOT_FOUND, "no such book");
			}
			Note n = create ? store.addNote(a, b, req.get("note_name", "Untitled"), req.get("color")) : store.note(a, id);
			if (n == null || n.type != Store.NOTE_NORMAL) {
				return status(NOT_FOUND, "no such note");
			}
			n.bookId = b.id;
			if (req.has("note_name")) {
				n.name = req.get("note_name");
			}
			if (req.has("color")) {
				n.color = req.get("color");
			}
			n.sort = req.getInt("sort", n.sort);
			n.defaultPageType = req.getInt("default_page_type", n.defaultPageType);
			n.updated = store.now();
			return ok("server_id", n.id);
		}
		if (type.equals("page")) {
			Note n = store.note(a, req.getInt("page[note_id]", a.defaultNote));
			if (n == null || n.type != Store.NOTE_NORMAL || !store.canWrite(a, store.bookOf(n))) {
				return status(NOT_FOUND, "no such note");
			}
			Page p = create ? store.addPage(a, n, "") : store.page(a, id);
			if (p == null) {
				return status(NOT_FOUND, "no such page");
			}
			p.noteId = n.id;
			setPageFields(req, a, p, "page[");
			Request.Upload zip = req.files.get("page_data");
			if (zip != null) {
				ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.data));
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					if (entry.isDirectory()) {
						continue;
					}
					FileItem f = new FileItem();
					f.id = store.newFileId();
					f.name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
					f.mime = entry.getName().startsWith("images/") ? "image/" + (f.ext().equalsIgnoreCase("jpg") ? "jpeg" : f.ext().toLowerCase())
							: "application/octet-stream";
					f.data = Request.readAll(in);
					f.time = store.now();
					(entry.getName().startsWith("images/") ? p.images : p.attachments).add(f);
				}
			}
			if (!create) {
				store.touch(p, a);
			} else {
				p.updated = store.now();
			}
			return ok("server_id", p.id, "ver", p.ver);
		}
		return status(WRONG, "unknown data_type");
	}
}
