/*
 * Stand-in for the UrlPlus relay's mobile web page (see UrlPlusRelay), which can't be had here:
 * each accepted message gets a link http://127.0.0.1:<web_port>/m/<n>, and what its reader does
 * there becomes a report to the agent:
 *   /m/<n>                                       opens the page: 2310 (web connection)
 *   /m/<n>/event?no=1&answer=TEXT                2320 (event entry no 1 to 3)
 *   /m/<n>/coupon?no=1&type=U                    2330 (coupon no 1 to 3 used, U, or use cancelled, C)
 *   /m/<n>/cert?no=1&rslt=1000&desc=TEXT         2340 (identity check no 1 to 3 and its result)
 *   /m/<n>/certsms                               2350 (identity check SMS)
 */
package stubs.urlplus;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import priralio.urlplus.api.UrlPlus;

import bririvio.util.Util;

public class UrlPlusWeb implements HttpHandler
{
	final UrlPlusRelay mRelay;
	final HttpServer mServer;
	final Hashtable<String, Map<String, String>> mMessages = new Hashtable<String, Map<String, String>>();
	int mSeq = 0;

	public UrlPlusWeb(UrlPlusRelay relay, int port) throws Exception
	{
		mRelay = relay;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/m/", this);
		mServer.start();
	}

	public int getPort() { return mServer.getAddress().getPort(); }

	public void stop() { mServer.stop(0); }

	/** Keeps the message and returns its link. */
	synchronized String add(Map<String, String> msg)
	{
		String n = String.valueOf(++mSeq);
		mMessages.put(n, msg);
		return "http://127.0.0.1:" + getPort() + "/m/" + n;
	}

	public void handle(HttpExchange exchange)
	{
		try
		{
			String[] path = Util.explode(exchange.getRequestURI().getPath().substring(3), "/");
			Map<String, String> msg = mMessages.get(path[0]);
			String action = path.length > 1 ? path[1] : "";
			HashMap<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : Util.explode(raw == null ? "" : raw, "&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}

			HashMap<String, String> rpt = new HashMap<String, String>();
			String now = UrlPlusRelay.now();
			String type = null;
			if (msg == null)
				action = null;
			if ("".equals(action))
			{
				type = UrlPlus.T_REQ_CONN;
				rpt.put(UrlPlus.CONN_DT, now);
			}
			else if ("event".equals(action))
			{
				type = UrlPlus.T_REQ_EVNT;
				rpt.put(UrlPlus.EVNT_NO, query.get("no"));
				rpt.put(UrlPlus.EVNT_ANSWER, query.get("answer"));
				rpt.put(UrlPlus.EVNT_DT, now);
			}
			else if ("coupon".equals(action))
			{
				type = UrlPlus.T_REQ_COUP;
				rpt.put(UrlPlus.COUP_NO, query.get("no"));
				rpt.put(UrlPlus.COUP_TYPE, query.get("type"));
				rpt.put(UrlPlus.COUP_DT, now);
			}
			else if ("cert".equals(action))
			{
				type = UrlPlus.T_REQ_CERT;
				rpt.put(UrlPlus.CERT_NO, query.get("no"));
				rpt.put(UrlPlus.CERT_RSLT, query.get("rslt"));
				rpt.put(UrlPlus.CERT_DESC, query.get("desc"));
				rpt.put(UrlPlus.CERT_DT, now);
			}
			else if ("certsms".equals(action))
			{
				type = UrlPlus.T_REQ_CERT_SMS;
				rpt.put(UrlPlus.CERT_DT, now);
			}

			String body;
			if (type == null)
			{
				body = "not found";
				exchange.sendResponseHeaders(404, 0);
			}
			else
			{
				mRelay.addReport(type, msg, rpt);
				String text = msg.get(UrlPlus.MW_TEXT);
				body = text == null ? "" : text;
				exchange.sendResponseHeaders(200, 0);
			}
			Util.llog("WEB {} T=[{}]", exchange.getRequestURI(), type);
			OutputStream out = exchange.getResponseBody();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e)
		{
			Util.llog("web request fail. err=[{}]", e);
			exchange.close();
		}
	}
}
