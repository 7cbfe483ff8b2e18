/*
 * Performs one blocking HTTP or HTTPS request described by an HttpRequest and reports the outcome
 * as an HttpResponse2, turning bad URLs, connection setup and I/O failures into error codes
 * instead of exceptions. execute builds the URL, opens a plain or TLS connection and passes it to
 * executeRequest, which sends headers and body and reads a 200 reply as a UTF-8 string. The
 * connection is disconnected at the end of each call.
 */
package com.xiaomi.mitv.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.xiaomi.mitv.log.SocialLogger;

public class HttpClient2 {
	public static HttpResponse2 execute(HttpRequest request) {
		if (request == null) {
			return new HttpResponse2(ErrorCode.INNER_ERROR, "empty request");
		}
		String url = buildUrl(request);
		if (TextUtils.isEmpty(url)) {
			return new HttpResponse2(ErrorCode.URL_ERROR, "empty url");
		}

		HttpURLConnection urlConnection;
		try {
			URL mUrl = new URL(url);

			// Anything not plain HTTP is opened as HTTPS and needs the request's SSL context, else
			// CONN_ERROR.
			if (request.isHttp()) {
				urlConnection = (HttpURLConnection) mUrl.openConnection();
			} else {
				if (request.getSslContext() == null) {
					return new HttpResponse2(ErrorCode.CONN_ERROR, "empty ssl");
				}

				final List<String> hostnames = request.getHostnames();
				final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

				// With no allow-list the default verifier decides; with one, the host must equal
				// an entry ignoring case and still pass the default verifier.
				HostnameVerifier hostnameVerifier = new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						if (hostnames == null || hostnames.size() <= 0) {
							return defaultVerifier.verify(hostname, session);
						}

						for (String hn : hostnames) {
							if (hn.equalsIgnoreCase(hostname)) return defaultVerifier.verify(hostname, session);
						}
						return false;
					}
				};

				HttpsURLConnection urlConnection1 = (HttpsURLConnection) mUrl.openConnection();
				urlConnection = urlConnection1;
				// Set on this connection only, leaving the process-wide HTTPS defaults untouched.
				urlConnection1.setSSLSocketFactory(request.getSslContext().getSocketFactory());
				urlConnection1.setHostnameVerifier(hostnameVerifier);
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return new HttpResponse2(ErrorCode.URL_ERROR, "malformed url");
		} catch (IOException e1) {
			e1.printStackTrace();
			return new HttpResponse2(ErrorCode.CONN_ERROR, "url conn failed");
		}


		return executeRequest(request, urlConnection);
	}


	private static HttpResponse2 executeRequest(HttpRequest request,
	                                            HttpURLConnection urlConnection) {

		HttpResponse2 response ;
		InputStream in = null;
		try {
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(30000);
			urlConnection.setRequestMethod(request.getMethod());
			urlConnection.setUseCaches(false);
			// Redirects are not followed, so a 3xx reply reaches the status check and becomes
			// SERVER_ERROR.
			urlConnection.setInstanceFollowRedirects(false);
			List<Param> headers = request.getHeaders();
			if (headers != null && headers.size() > 0) {
				for (Param header : headers) {
					// Headers with a null entry, name or value are skipped.
					if (header == null || header.getName() == null || header.getValue() == null)
						continue;
					urlConnection.setRequestProperty(header.getName(), header.getValue());
				}
			}

			if (request.hasBody()) {
				urlConnection.setDoOutput(true);
				// Sent as UTF-8 with a fixed length, so no chunked encoding is used; a null or
				// empty body enables output but writes nothing.
				if (request.getBody() != null && !request.getBody().isEmpty()) {
					byte[] body = request.getBody().getBytes("UTF-8");
					urlConnection.setFixedLengthStreamingMode(body.length);

					BufferedOutputStream output;
					output = new BufferedOutputStream(urlConnection.getOutputStream());
					output.write(body);
					output.flush();
					output.close();
				}
			} else {
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(false);
			}

			final int code = urlConnection.getResponseCode();
			// Only 200 counts as success; for example 404 gives SERVER_ERROR with the message 'res
			// code : 404'.
			if (code == 200) {
				in = urlConnection.getInputStream();
				final String body = readString(in, "UTF-8");
				response = new HttpResponse2(body);
			} else {
				response = new HttpResponse2(ErrorCode.SERVER_ERROR, "res code : " + code);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure here, timeouts included, becomes SERVER_ERROR with the exception
			// message, which can be null.
			response = new HttpResponse2(ErrorCode.SERVER_ERROR, e.getMessage());

		} finally {
			// readBytes closes the stream on success, so this close matters when a read fails
			// midway.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return response;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Gives an encoded query such as 'a=1&b=x' with no leading '?'.
	 */
	public static String buildQuery(List<Param> param) {
		return joinParams(param, "&", true);
	}


	/**
	 * Skips null params and those with a null name or value, appends name=value plus sep, then
	 * drops the last separator. With encode on, (q, 'a b'), (k, null), (n, '1') gives 'q=a+b&n=1';
	 * a null or empty list gives ''.
	 */
	private static String joinParams(List<Param> params, String sep, boolean encode) {
		if (params != null && params.size() > 0) {
			StringBuilder queryStringBuilder = new StringBuilder();
			for (Param param : params) {
				if (param == null) continue;
				if (param.getValue() == null || param.getName() == null) {
					continue;
				}
				try {
					String name = encode
							? URLEncoder.encode(param.getName(), "UTF-8")
							: param.getName();
					String value = encode
							? URLEncoder.encode(param.getValue(), "UTF-8")
							: param.getValue();
					queryStringBuilder.append(name).append("=").append(value).append(sep);
				} catch (UnsupportedEncodingException e) {
					SocialLogger.debug(
							"Failed to convert param  to string : %s ", e.getMessage());

					return null;
				}
			}
			if (queryStringBuilder.length() > 0) {
				queryStringBuilder.deleteCharAt(queryStringBuilder.length() - 1);
			}
			return queryStringBuilder.toString();
		}
		return "";
	}


	private static String buildUrl(HttpRequest request) {

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(request.getScheme()).append("://").append(request.getHost());
		if (request.getPort() != 80) {
			urlBuilder.append(":").append(request.getPort());
		}
		urlBuilder.append(request.getPath()).append("?")
				.append(buildQuery(request.getParams()));
		return urlBuilder.toString();
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		return readBytes(in, 1024);
	}

	/**
	 * Reads to end of stream with a buffer of at least one byte and closes the stream; a null
	 * stream gives null.
	 */
	private static byte[] readBytes(InputStream in, int bufferSizeBytes) throws IOException {
		if (in != null) {
			if (bufferSizeBytes < 1) bufferSizeBytes = 1;

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buf = new byte[bufferSizeBytes];
			int bytesRead;

			while ((bytesRead = in.read(buf)) != -1) {
				outStream.write(buf, 0, bytesRead);
			}

			outStream.close();
			in.close();

			return outStream.toByteArray();
		}
		return null;
	}

	private static String readString(InputStream in, String charsetName)
			throws IOException, IllegalCharsetNameException {
		final byte[] value = readBytes(in);
		if (value == null) return "";

		// A null or unsupported name falls back to UTF-8; an illegal name makes
		// Charset.isSupported throw IllegalCharsetNameException.
		if (charsetName == null || !Charset.isSupported(charsetName)) {
			charsetName = "UTF-8";
		}
		return new String(value, charsetName);
	}


}
