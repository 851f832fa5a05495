// Stand-in for the timetable web site that SearchWeb reads (a server that cannot be reached here).
// It serves the three kinds of page that SearchWeb and its SAX handlers parse - station search,
// station, timetable - each computed from timetable.txt beside this file, in Windows-31J.
// A character that Windows-31J lacks is sent as a character reference, as such sites do.
// The app reaches it through the JVM's proxy setting (http.proxyHost 127.0.0.1, http.proxyPort),
// so SearchWeb keeps its own URLs. Run it alone:
//   mvn -q test-compile exec:java -Dexec.mainClass=site.TimetableSite -Dexec.classpathScope=test -Dexec.arguments=8080
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimetableSite {
	static final String[] DAYS = {"", "平日", "土曜日", "休日"};
	static final Pattern STATION = Pattern.compile(".*/station/(\\d+)\\.htm");
	static final Pattern TIMES = Pattern.compile(".*/line/(\\w+)/(down|up)_(\\d+)_(\\d)\\.htm");

	/** Line id to its name, its stations (id, name) in order, and its trains per day. */
	Map<String, String> mLineNames = new LinkedHashMap<String, String>();
	Map<String, List<String[]>> mStations = new LinkedHashMap<String, List<String[]>>();
	Map<String, String[]> mTrains = new LinkedHashMap<String, String[]>();
	/** Short name to name; the first is the default type. */
	Map<String, String> mTypes = new LinkedHashMap<String, String>();
	String mUpdated;
	HttpServer mServer;
	public int mRequests;

	public TimetableSite(String sDataFile) throws IOException {
		File file = new File(sDataFile);
		mUpdated = new SimpleDateFormat("yyyy/MM/dd").format(new Date(file.lastModified()));
		for (String sLine : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] w = sLine.trim().split("\\s+");
			if (w[0].equals("LINE")) {
				mLineNames.put(w[1], w[2]);
				mStations.put(w[1], new ArrayList<String[]>());
			} else if (w[0].equals("STATION")) {
				mStations.get(w[1]).add(new String[] {w[2], w[3]});
			} else if (w[0].equals("TYPE")) {
				mTypes.put(w[1], w[2]);
			} else if (w[0].equals("TRAINS")) {
				String[] times = new String[w.length - 3];
				System.arraycopy(w, 3, times, 0, times.length);
				mTrains.put(w[1] + " " + w[2], times);
			}
		}
	}

	public int start(int nPort) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		mRequests++;
		URI uri = ex.getRequestURI();
		String sHost = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String sPath = uri.getPath();
		Matcher mat;
		String sPage = null;
		if (sPath.endsWith("/cgi-bin/find.cgi")) {
			sPage = search("http://" + sHost + "/newdata/station/", keyword(uri.getRawQuery()));
		} else if ((mat = STATION.matcher(sPath)).matches()) {
			sPage = station(mat.group(1));
		} else if ((mat = TIMES.matcher(sPath)).matches()) {
			sPage = times(mat.group(1), mat.group(2).equals("down"), mat.group(3), Integer.parseInt(mat.group(4)));
		}
		byte[] body = encode(sPage != null ? sPage : "<html><body>not found</body></html>");
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=Shift_JIS");
		ex.sendResponseHeaders(sPage != null ? 200 : 404, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The page in Windows-31J, each character it lacks written as "&#N;". */
	static byte[] encode(String sPage) throws IOException {
		CharsetEncoder enc = Charset.forName("Windows-31J").newEncoder();
		StringBuilder sb = new StringBuilder();
		sPage.codePoints().forEach(cp -> {
			String sChar = new String(Character.toChars(cp));
			sb.append(enc.canEncode(sChar) ? sChar : "&#" + cp + ";");
		});
		return sb.toString().getBytes("Windows-31J");
	}

	/** The text parameter, its bytes in Shift_JIS written as %XX. */
	static String keyword(String sQuery) throws IOException {
		for (String sParam : (sQuery == null ? "" : sQuery).split("&")) {
			if (sParam.startsWith("text=")) return URLDecoder.decode(sParam.substring(5), "Windows-31J");
		}
		return "";
	}

	/** One result block a station whose name holds the keyword. */
	String search(String sBase, String sKeyword) {
		StringBuilder sb = new StringBuilder("<html><body>\n");
		List<String> lstDone = new ArrayList<String>();
		for (List<String[]> lstSta : mStations.values()) {
			for (String[] sta : lstSta) {
				if (sKeyword.length() > 0 && sta[1].contains(sKeyword) && !lstDone.contains(sta[0])) {
					lstDone.add(sta[0]);
					sb.append("<div class=\"rsltSet01\"><a href=\"" + sBase + sta[0] + ".htm\">" + sta[1] + "</a></div>\n");
				}
			}
		}
		return sb.append("</body></html>\n").toString();
	}

	/** For each line at the station its name, then one link a direction that departs from it. */
	String station(String sID) {
		StringBuilder sb = new StringBuilder("<html><body><table>\n");
		for (String sLine : mStations.keySet()) {
			List<String[]> lstSta = mStations.get(sLine);
			int nIdx = indexOf(lstSta, sID);
			if (nIdx == -1) continue;
			sb.append("<tr><td class=\"lowBg06\"><a href=\"#\">" + mLineNames.get(sLine) + "</a></td><td class=\"lowBg10\">");
			if (nIdx < lstSta.size() - 1)
				sb.append("<a href=\"../line/" + sLine + "/down_" + sID + "_1.htm\">" + lstSta.get(lstSta.size() - 1)[1] + "方面</a> ");
			if (nIdx > 0)
				sb.append("<a href=\"../line/" + sLine + "/up_" + sID + "_1.htm\">" + lstSta.get(0)[1] + "方面</a>");
			sb.append("</td></tr>\n");
		}
		return sb.append("</table></body></html>\n").toString();
	}

	static int indexOf(List<String[]> lstSta, String sID) {
		for (int ii = 0; ii < lstSta.size(); ii++) {
			if (lstSta.get(ii)[0].equals(sID)) return ii;
		}
		return -1;
	}

	/** The station's departures of one way and day, by hour, with links to the other days first. */
	String times(String sLine, boolean bDown, String sID, int nDay) {
		List<String[]> lstSta = new ArrayList<String[]>(mStations.get(sLine));
		if (!bDown) Collections.reverse(lstSta);
		int nIdx = indexOf(lstSta, sID);
		String[] trains = mTrains.get(sLine + " " + nDay);
		if (nIdx == -1 || nIdx == lstSta.size() - 1 || trains == null) return null;

		StringBuilder sb = new StringBuilder("<html><body>\n");
		for (int dd = 1; dd <= 3; dd++) {
			if (dd != nDay)
				sb.append("<a href=\"" + (bDown ? "down_" : "up_") + sID + "_" + dd + ".htm\"><img src=\"day.gif\" alt=\"" + DAYS[dd] + "\"></a>\n");
		}
		sb.append("<table><tr><td class=\"lowBg01\"><table>\n<tr>");
		for (String sName : new String[] {mLineNames.get(sLine) + "時刻表", lstSta.get(nIdx)[1], mLineNames.get(sLine),
				lstSta.get(lstSta.size() - 1)[1] + "方面", DAYS[nDay]}) {
			sb.append("<td class=\"lowBg04\">" + sName + "</td>");
		}
		sb.append("</tr>\n");
		// departure here = departure from the first station + 3 minutes a station; after midnight
		// counts on past 24:00 so that it stays last
		Map<Integer, StringBuilder> mapHour = new LinkedHashMap<Integer, StringBuilder>();
		for (String sTrain : trains) {
			String sType = sTrain.replaceAll("[0-9:]", "");
			String[] hm = sTrain.substring(sType.length()).split(":");
			int nMin = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) + nIdx * 3;
			if (nMin < 4 * 60) nMin += 24 * 60;
			StringBuilder sbHour = mapHour.get(nMin / 60);
			if (sbHour == null) mapHour.put(nMin / 60, sbHour = new StringBuilder());
			if (sType.length() > 0) sbHour.append("<span>[" + sType + "]</span>");
			sbHour.append(String.format("<span>%02d</span>", nMin % 60));
		}
		for (Map.Entry<Integer, StringBuilder> entry : mapHour.entrySet()) {
			sb.append("<tr><td class=\"lowBg06\">" + entry.getKey() % 24 + "</td><td>" + entry.getValue() + "</td></tr>\n");
		}
		sb.append("</table></td></tr></table>\n");
		for (Map.Entry<String, String> type : mTypes.entrySet()) {
			sb.append("<p>[" + type.getKey() + "]…" + type.getValue() + "</p>\n");
		}
		return sb.append("<p>更新日：" + mUpdated + "</p>\n</body></html>\n").toString();
	}

	public static void main(String[] args) throws IOException {
		TimetableSite site = new TimetableSite(new File(new File("stubs", "ekikara"), "timetable.txt").getPath());
		int nPort = site.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("timetable site stand-in on 127.0.0.1:" + nPort + " (point http.proxyHost/http.proxyPort here)");
	}
}
