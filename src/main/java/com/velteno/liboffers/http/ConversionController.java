package com.velteno.liboffers.http;

import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts appstore opens and session starts to the conversion server, synchronously, as JSON:
 * <pre>
 * POST {url}/store {"advertisingId", "appName", "targetBundleId", "imageName", "splitGroup", "redirectUrl"}
 * POST {url}/start {"advertisingId", "appName"}
 *   answer {"conversion": {"sourceId", "imageName", "splitGroup"}}, or {} when the start is no conversion
 * </pre>
 * Null values are left out. There is no address until updateConversionServerUrl sets one.
 */
public class ConversionController
{
	private static final int TIMEOUT_MILLIS = 10000;

	private String conversionServerUrl;

	// ------------------------------------------------------------------
	public void updateConversionServerUrl(String conversionServerUrl)
	{
		this.conversionServerUrl = conversionServerUrl;
	}

	/**
	 * On success the container's result is the server's answer as text.
	 */
	public void postStoreEvent(CallbackContainer<String> container, String advertisingId, String appName,
			String targetBundleId, String imageName, String splitGroup, String redirectUrl)
	{
		try
		{
			JSONObject event = new JSONObject();
			event.put("advertisingId", advertisingId);
			event.put("appName", appName);
			event.put("targetBundleId", targetBundleId);
			event.put("imageName", imageName);
			event.put("splitGroup", splitGroup);
			event.put("redirectUrl", redirectUrl);
			container.succeeded(post("store", event));
		}
		catch (IOException | JSONException e)
		{
			container.failed(e.toString());
		}
	}

	/**
	 * On success the container's result is the conversion, or null when the start is none.
	 */
	public void postStartEvent(CallbackContainer<ConversionResponse> container, String advertisingId, String appName)
	{
		try
		{
			JSONObject event = new JSONObject();
			event.put("advertisingId", advertisingId);
			event.put("appName", appName);
			JSONObject conversion = new JSONObject(post("start", event)).optJSONObject("conversion");
			container.succeeded(conversion == null ? null : new ConversionResponse(conversion.optString("sourceId", null),
					conversion.optString("imageName", null), conversion.optString("splitGroup", null)));
		}
		catch (IOException | JSONException e)
		{
			container.failed(e.toString());
		}
	}

	// ------------------------------------------------------------------
	private String post(String path, JSONObject body) throws IOException
	{
		String base = conversionServerUrl;
		if (base == null)
		{
			throw new IOException("No conversion server address set");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(base.endsWith("/") ? base + path : base + "/" + path).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			try
			{
				out.write(body.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("Conversion server answered HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			try
			{
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int count;
				while ((count = in.read(data)) != -1)
				{
					answer.write(data, 0, count);
				}
				return answer.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
