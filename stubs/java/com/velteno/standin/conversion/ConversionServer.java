// Stand-in for liboffers' conversion server (stubs/): a small working server on 127.0.0.1 (port 0)
// speaking ConversionController's JSON (see there). It stores every store open; a start is answered
// with a conversion when an earlier store open from the same advertising id targeted the starting
// app (the latest such open gives sourceId = its appName, imageName, splitGroup), else with none.
package com.velteno.standin.conversion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ConversionServer
{
	private final HttpServer m_server;
	private final List<JSONObject> m_storeOpens = new ArrayList<JSONObject>();
	private final List<JSONObject> m_starts = new ArrayList<JSONObject>();

	private ConversionServer(HttpServer server)
	{
		m_server = server;
	}

	public static ConversionServer start() throws IOException
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ConversionServer server = new ConversionServer(http);
		http.createContext("/", server::handle);
		http.start();
		return server;
	}

	public String url()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	public synchronized List<JSONObject> storeOpens()
	{
		return new ArrayList<JSONObject>(m_storeOpens);
	}

	/** Every start received, with the conversion it was answered with under "conversion", if any. */
	public synchronized List<JSONObject> starts()
	{
		return new ArrayList<JSONObject>(m_starts);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String answer = "{}";
		try
		{
			String path = exchange.getRequestURI().getPath();
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				status = 405;
			}
			else if ("/store".equals(path))
			{
				answer = store(body(exchange));
			}
			else if ("/start".equals(path))
			{
				answer = start(body(exchange));
			}
			else
			{
				status = 404;
			}
		}
		catch (JSONException e)
		{
			status = 400;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static JSONObject body(HttpExchange exchange) throws IOException, JSONException
	{
		return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private synchronized String store(JSONObject event) throws JSONException
	{
		m_storeOpens.add(event);
		return new JSONObject().put("stored", m_storeOpens.size()).toString();
	}

	private synchronized String start(JSONObject event) throws JSONException
	{
		String id = event.optString("advertisingId", null);
		String app = event.optString("appName", null);
		JSONObject answer = new JSONObject();
		for (int i = m_storeOpens.size() - 1; i >= 0 && id != null && app != null; i--)
		{
			JSONObject open = m_storeOpens.get(i);
			if (id.equals(open.optString("advertisingId", null)) && app.equals(open.optString("targetBundleId", null)))
			{
				answer.put("conversion", new JSONObject().put("sourceId", open.optString("appName", null))
						.put("imageName", open.optString("imageName", null)).put("splitGroup", open.optString("splitGroup", null)));
				break;
			}
		}
		m_starts.add(new JSONObject(event.toString()).put("conversion", answer.opt("conversion")));
		return answer.toString();
	}
}
