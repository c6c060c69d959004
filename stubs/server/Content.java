/*
 * Part of the stand-in for the NAS notes service (see NotesServer): reads and writes the task and
 * calendar markup inside page content, in the server form the app's ServerClientXmlMap converts:
 *   task:     <li class="qn_CheckItem_Selected|qn_CheckItem_Normal" qn_task="checked|unchecked" task_id="ID">text</li>
 *   calendar: <div qn_calendar="event" class="qn_calendar" calendar_id="ID"><img src="ICON"/>
 *             <span class="qn_calendar start">yyyy-MM-dd[ HH:mm]</span> - <span class="qn_calendar end">...</span>
 *             - <span class="qn_calendar desc">text</span></div>   (all-day: date only, no end span)
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Content {

	static final String CALENDAR_ICON = "/qnote/js/lib/tinymce/skins/lightgray/img/qn_calendar.png";

	private static final Pattern TASK = Pattern.compile("<li\\b([^>]*\\bqn_task\\s*=\\s*\"[^\"]*\"[^>]*)>(.*?)</li>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern EVENT = Pattern.compile("<div\\b([^>]*\\bqn_calendar\\s*=\\s*\"event\"[^>]*)>(.*?)</div>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern SPAN = Pattern.compile("<span\\b[^>]*\\bclass\\s*=\\s*\"qn_calendar (start|end|desc)\"[^>]*>(.*?)</span>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	private Content() {
	}

	static final class Task {
		String id;
		String description;
		boolean done;
		int start;
		int end;
	}

	static final class Event {
		String id;
		String start;
		String end;
		String description;
		int startPos;
		int endPos;

		boolean allDay() {
			return start != null && start.trim().length() <= 10;
		}
	}

	static List<Task> tasks(String content) {
		List<Task> list = new ArrayList<Task>();
		if (content == null) {
			return list;
		}
		Matcher m = TASK.matcher(content);
		while (m.find()) {
			Task t = new Task();
			t.id = attribute(m.group(1), "task_id");
			t.done = "checked".equals(attribute(m.group(1), "qn_task"));
			t.description = text(m.group(2));
			t.start = m.start();
			t.end = m.end();
			list.add(t);
		}
		return list;
	}

	static List<Event> events(String content) {
		List<Event> list = new ArrayList<Event>();
		if (content == null) {
			return list;
		}
		Matcher m = EVENT.matcher(content);
		while (m.find()) {
			Event e = new Event();
			e.id = attribute(m.group(1), "calendar_id");
			Matcher s = SPAN.matcher(m.group(2));
			while (s.find()) {
				String v = text(s.group(2)).trim();
				if (s.group(1).equalsIgnoreCase("start")) {
					e.start = v;
				} else if (s.group(1).equalsIgnoreCase("end")) {
					e.end = v;
				} else {
					e.description = v;
				}
			}
			e.startPos = m.start();
			e.endPos = m.end();
			if (e.start != null) {
				list.add(e);
			}
		}
		return list;
	}

	static String taskMarkup(String id, String description, boolean done) {
		return (done ? "<li class=\"qn_CheckItem_Selected\" qn_task=\"checked\"" : "<li class=\"qn_CheckItem_Normal\" qn_task=\"unchecked\"")
				+ " task_id=\"" + escape(id) + "\">" + escape(description == null ? "" : description) + "</li>";
	}

	static String eventMarkup(String id, String start, String end, String description) {
		StringBuilder sb = new StringBuilder();
		sb.append("<div qn_calendar=\"event\" class=\"qn_calendar\" calendar_id=\"").append(escape(id)).append("\">");
		sb.append("<img src=\"").append(CALENDAR_ICON).append("\"/>");
		sb.append("<span class=\"qn_calendar start\">").append(escape(start)).append("</span>");
		if (end != null && end.length() > 0) {
			sb.append(" - <span class=\"qn_calendar end\">").append(escape(end)).append("</span>");
		}
		sb.append(" - <span class=\"qn_calendar desc\">").append(escape(description == null ? "" : description)).append("</span>");
		sb.append("</div>");
		return sb.toString();
	}

	/** Inserts markup before the closing body tag, or at the end when there is none. */
	static String append(String content, String markup) {
		if (content == null || content.trim().length() == 0) {
			return "<body>" + markup + "</body>";
		}
		int i = content.toLowerCase().lastIndexOf("</body>");
		return i < 0 ? content + markup : content.substring(0, i) + markup + content.substring(i);
	}

	static String replace(String content, int start, int end, String markup) {
		return content.substring(0, start) + markup + content.substring(end);
	}

	/** Plain text of markup: tags dropped, entities decoded, spaces collapsed. */
	static String text(String markup) {
		if (markup == null) {
			return "";
		}
		return unescape(TAG.matcher(markup).replaceAll(" ")).replaceAll("\\s+", " ").trim();
	}

	static String attribute(String attrs, String name) {
		Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"").matcher(attrs);
		return m.find() ? unescape(m.group(1)) : null;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unescape(String s) {
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x") || e.startsWith("#X")) {
				r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
			} else if (e.startsWith("#")) {
				r = String.valueOf((char) Integer.parseInt(e.substring(1)));
			} else if (e.equals("amp")) {
				r = "&";
			} else if (e.equals("lt")) {
				r = "<";
			} else if (e.equals("gt")) {
				r = ">";
			} else if (e.equals("quot")) {
				r = "\"";
			} else if (e.equals("apos")) {
				r = "'";
			} else if (e.equals("nbsp")) {
				r = " ";
			} else {
				r = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
