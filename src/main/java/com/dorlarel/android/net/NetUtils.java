package com.dorlarel.android.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorlarel.android.ap.mobilefocuspluses.ui.DeviceInfoM;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.cache.CacheConfig;
import cz.msebera.android.httpclient.impl.client.cache.CachingHttpClientBuilder;
import cz.msebera.android.httpclient.impl.client.cache.CachingHttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NetUtils {
	private static final Class<NetUtils> TAG = NetUtils.class;
	/**
	 * Milliseconds, used as both the connect timeout and the socket read timeout, so one request
	 * can wait about 20 s in each phase.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * Set only by the four-argument exeHttpXMSPost, which clears it at start. Being static,
	 * concurrent calls overwrite each other's result.
	 */
	private static boolean IsConnectTimeOut = false;

	public NetUtils() {
	}

	/**
	 * True while the active network is connected or still connecting. False when there is no
	 * active network.
	 */
	public static boolean checkNetworkStatus(Activity activity) {
		boolean netWorkState = false;
		// 得到網路連接信息
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
		// 去進行判斷網路是否連接
		if (activeNetworkInfo != null) {
			netWorkState = activeNetworkInfo.isConnectedOrConnecting();
		}
		return netWorkState;
	}

	/***
	 * GET XMS Response指定網址的網頁內容
	 *
	 * @param strURL
	 *            網址字串
	 * @return String 網頁內容
	 * @throws Exception
	 */
	public static String exeXMSHttpGet(String strURL, String _user, String _pass, String cookie) throws Exception {
		// A GET with basic credentials and a cookie but no Bearer token.
		return exeHttpGet(strURL, _user, _pass, null, cookie);
	}

	/**
	 * GET Response指定網址的網頁內容
	 *
	 * @param strURL
	 *            網址字串
	 * @return String 網頁內容
	 */
	@SuppressWarnings("deprecation")
	public static String exeHttpGet(String strURL) {
		return exeHttpGet(strURL, null, null, null, null);
	}

	/**
	 * GET Response指定網址的網頁內容
	 *
	 * @param strURL
	 *            網址字串
	 * @return String 網頁內容
	 */
	@SuppressWarnings("deprecation")
	public static String exeHttpGet(String strURL, String _user, String _pass) {
		return exeHttpGet(strURL, _user, _pass, null, null);
	}

	@SuppressWarnings("deprecation")
	public static String exeHttpGet(String strURL, String _user, String _pass, String strTokenKey) {
		return exeHttpGet(strURL, _user, _pass, strTokenKey, null);
	}

	@SuppressWarnings("deprecation")
	public static String exeHttpGet(String strURL, String _user, String _pass, String tokenKey, String cookie) {
		String strResponse = null;
		CloseableHttpResponse aHttpResponse = null;
		try {
			aHttpResponse = exeHttpGetResponse(strURL, _user, _pass, tokenKey, cookie);

			if (aHttpResponse != null) {
				int statusCode = aHttpResponse.getStatusLine().getStatusCode();
				LogUtils.d(" statusCode = " + statusCode);
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = aHttpResponse.getEntity();
					if (entity != null) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
						StringBuffer strBuffer = new StringBuffer("");
						String line = "";
						String NL = System.getProperty("line.separator");

						while ((line = reader.readLine()) != null) {
							strBuffer.append(line + NL);
						}

						reader.close();
						if (aHttpResponse.getEntity() != null) {
							EntityUtils.consume(entity);
						}

						strResponse = strBuffer.toString();
					}

					LogUtils.d("  Req " + strURL + " , strResponse=" + strResponse);
				} else {
					LogUtils.e(" Req " + strURL + " is NG(statusCode=" + statusCode + ") !!!");
				}
				// Closing the response releases its connection. The client built for this request
				// is not closed here.
				aHttpResponse.close();
				aHttpResponse = null;
			} else {
				LogUtils.e(" Req " + strURL + ", aHttpResponse is null !!!");
			}
		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
			closeQuietly(aHttpResponse, null);
		}
		return strResponse;
	}

	/**
	 * init the HttpClient Object
	 *
	 * @return the initialized HttpClient instance Object
	 */
	public static CloseableHttpClient getHttpClient(String _user, String _pass) {

		CloseableHttpClient mHttpClient = null;
		try {

			CachingHttpClientBuilder builder = CachingHttpClients.custom();

			// Credentials are registered only for a non-empty user with a non-null password.
			// AuthScope(null, -1) applies them to any host and port.
			if (_user != null && _pass != null && !"".equals(_user)) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(_user, _pass));

				builder.setDefaultCredentialsProvider(credsProvider);
			}
			// Caches at most 1000 responses, and only bodies of up to 8192 bytes. Every request
			// method builds its own client, so nothing cached is shared between calls.
			final CacheConfig cacheConfig = CacheConfig.custom().setMaxCacheEntries(1000).setMaxObjectSize(8192).build();

			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(TIMEOUT) // 连接超时时间
					.setSocketTimeout(TIMEOUT) // 读写超时时间
					.build();
			builder.setCacheConfig(cacheConfig).setDefaultRequestConfig(requestConfig);

			mHttpClient = builder.build();
		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		}

		return mHttpClient;
	} // GetHttpClient

	public static CloseableHttpResponse exeHttpGetResponse(String strURL, String _user, String _pass) {
		return exeHttpGetResponse(strURL, _user, _pass, null, null);
	}

	/***
	 * @param strURL :
	 *            Get URL
	 * @param _user  :
	 *            XMS user name
	 * @param _pass  :
	 *            XMS password
	 * @return HttpResponse : to get InputStream
	 */
	public static CloseableHttpResponse exeHttpGetResponse(String strURL, String _user, String _pass, String tokenKey,
			String cookie) {
		CloseableHttpResponse aHttpResponse = null;
		CloseableHttpClient httpClient = null;

		try {
			LogUtils.d(TAG, " Req URL = " + strURL + ", strUserName = " + _user + ", strPassword = ***");

			httpClient = getHttpClient(_user, _pass);
			HttpGet Get = new HttpGet();

			if (tokenKey != null) {
				String act = "Authorization";
				String strToken = "Bearer " + tokenKey;

				Get.setHeader(act, strToken);
				LogUtils.d(" strTokenKey=***");
			}

			if (cookie != null) {
				Get.setHeader("Cookie", cookie);
			}

			Get.setURI(new URI(strURL));
			aHttpResponse = httpClient.execute(Get);

		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		}

		return aHttpResponse;
	}

	public static String exeHttpPut(String strURL, String requestBody, String _user, String _pass) {
		String strOutput = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse aHttpResponse = null;

		try {
			httpClient = getHttpClient(_user, _pass);

			HttpPut put = new HttpPut();
			put.setURI(new java.net.URI(strURL));
			// The body is returned whatever the status code. StringEntity without a charset
			// encodes the text as ISO-8859-1.
			StringEntity stringentity = new StringEntity(requestBody);
			stringentity.setContentType("text/xml");

			put.setEntity(stringentity);
			aHttpResponse = httpClient.execute(put);

			BufferedReader reader = new BufferedReader(new InputStreamReader(aHttpResponse.getEntity().getContent()));
			StringBuffer strBuffer = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");

			while ((line = reader.readLine()) != null) {
				strBuffer.append(line + NL);
			}

			reader.close();
			if (aHttpResponse.getEntity() != null) {
				EntityUtils.consume(aHttpResponse.getEntity());
			}
			strOutput = strBuffer.toString();

			if (aHttpResponse != null) {
				aHttpResponse.close();
				aHttpResponse = null;
			}

		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		} finally {
			closeQuietly(aHttpResponse, httpClient);
		}

		LogUtils.d(" strOutput = " + strOutput);

		return strOutput;
	}

	public static String exeHttpPost(String strURL, String postString, String _user, String _pass) {

		LogUtils.d(" postString = " + postString + " strURL = " + strURL);

		String strOutput = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse aHttpResponse = null;
		try {
			httpClient = getHttpClient(_user, _pass);

			HttpPost post = new HttpPost();
			post.setURI(new java.net.URI(strURL));

			String act = "Content-Type";
			// Only the header declares the multipart boundary. postString must already contain the
			// "----DVRBoundary" delimited parts, because it is sent unchanged.
			String strToken = "multipart/form-data; boundary=----DVRBoundary";
			post.setHeader(act, strToken);
			post.setEntity(new StringEntity(postString));

			LogUtils.d(" exeHttpPost request = " + post.toString());
			aHttpResponse = httpClient.execute(post);

			int statusCode = aHttpResponse.getStatusLine().getStatusCode();

			LogUtils.d(" statusCode = " + statusCode + " length = " + aHttpResponse.getEntity().getContentLength());

			if (statusCode == 200) {

				BufferedReader reader = new BufferedReader(new InputStreamReader(aHttpResponse.getEntity().getContent()));
				StringBuffer strBuffer = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");

				while ((line = reader.readLine()) != null) {
					strBuffer.append(line + NL);
				}

				reader.close();
				LogUtils.d(" response.getEntity() = " + aHttpResponse.getEntity());
				if (aHttpResponse.getEntity() != null) {
					EntityUtils.consume(aHttpResponse.getEntity());
				}
				strOutput = strBuffer.toString();
			} else {
				LogUtils.e(" Req " + strURL + " is NG(statusCode=" + statusCode + ") !!!");
			}
			if (aHttpResponse != null) {
				aHttpResponse.close();
				aHttpResponse = null;
			}
		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		} finally {
			closeQuietly(aHttpResponse, httpClient);
		}

		LogUtils.d(" strOutput = " + strOutput);

		return strOutput;
	}

	/***
	 * PTZ POST the informations
	 *
	 * @param strURL
	 *            The URL of the PTZ servlet that will process the informations
	 * @param postString
	 *            The PTZ information to be posted
	 * @return String: the response of the servlet after posting the string
	 */
	public static String exeHttpPTZPost(String strURL, String postString, String _user, String _pass, String cookie) {
		String strOutput = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse aHttpResponse = null;
		try {
			LogUtils.d("### postString = " + postString + " strURL = " + strURL + ", _user=" + _user + ", _pass=***");

			httpClient = getHttpClient(_user, _pass);

			HttpPost post = new HttpPost();
			post.setURI(new java.net.URI(strURL));
			if (cookie != null)
				post.setHeader("Cookie", cookie);
			post.setHeader("Content-Type", "application/json");
			post.setEntity(new StringEntity(postString));

			LogUtils.d(" exeHttpPost request = " + post.toString());
			aHttpResponse = httpClient.execute(post);

			int statusCode = aHttpResponse.getStatusLine().getStatusCode();

			LogUtils.d(" statusCode = " + statusCode + " length = " + aHttpResponse.getEntity().getContentLength());

			if (statusCode == 200) {
				strOutput = EntityUtils.toString(aHttpResponse.getEntity());
			} else {
				LogUtils.e(" Req " + strURL + " is NG(statusCode=" + statusCode + ") !!!");
			}

		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		} finally {
			try {
				if (aHttpResponse != null) {
					aHttpResponse.close();
				}
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (Exception ex) {
				// errors while closing are ignored
			}
		}
		LogUtils.d("### strResponse=" + strOutput);
		return strOutput;
	}

	/***
	 * PTZ POST the informations
	 *
	 * @param strURL
	 *            The URL of the PTZ servlet that will process the informations
	 * @param postString
	 *            The PTZ information to be posted
	 * @return String: the response of the servlet after posting the string
	 */
	public static String exeHttpXMSPTZPost(String strURL, String postString, String _user, String _pass, String cookie) {
		String strOutput = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse aHttpResponse = null;
		try {
			LogUtils.d(" XMS postString = " + postString + " strURL = " + strURL);

			httpClient = getHttpClient(_user, _pass);

			HttpPost post = new HttpPost();
			post.setURI(new java.net.URI(strURL));
			// The Cookie header is set unconditionally, so cookie should be non-null.
			post.setHeader("Cookie", cookie);
			post.setHeader("Content-Type", "application/json");
			post.setEntity(new StringEntity(postString));

			LogUtils.d(" exeHttpPost request = " + post.toString());
			aHttpResponse = httpClient.execute(post);

			int statusCode = aHttpResponse.getStatusLine().getStatusCode();

			LogUtils.d(" statusCode = " + statusCode + " length = " + aHttpResponse.getEntity().getContentLength());

			if (statusCode == 200) {
				strOutput = EntityUtils.toString(aHttpResponse.getEntity());
			} else {
				LogUtils.e(" Req " + strURL + " is NG(statusCode=" + statusCode + ") !!!");
			}
			if (aHttpResponse != null) {
				aHttpResponse.close();
				aHttpResponse = null;
			}
		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		} finally {
			closeQuietly(aHttpResponse, httpClient);
		}
		return strOutput;
	}

	/***
	 * XMS POST the informations
	 *
	 * @param strURL
	 *            The URL of the PTZ servlet that will process the informations
	 * @param postString
	 *            The PTZ information to be posted
	 * @return String: the response of the servlet after posting the string
	 */
	public static String exeHttpXMSPost(String strURL, String postString, String _user, String _pass, String licence,
			String cookie) {

		LogUtils.d(" postString = " + postString + " strURL = " + strURL);
		String strOutput = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse aHttpResponse = null;
		try {

			httpClient = getHttpClient(_user, _pass);
			URI uri = new java.net.URI(strURL);

			String host = uri.getHost();

			HttpPost post = new HttpPost();
			post.setURI(uri);

			String act = "Authorization";
			String strToken = "Bearer " + licence;

			post.setHeader(act, strToken);

			act = "Content-Type";
			strToken = "application/json";
			post.setHeader(act, strToken);

			// Host is taken from the URI without its port.
			act = "Host";
			strToken = host;
			post.setHeader(act, strToken);

			if (cookie != null)
				post.setHeader("Cookie", cookie);

			// UTF-8 so non-Latin characters in the JSON body survive. The single-argument
			// StringEntity used elsewhere would encode as ISO-8859-1.
			post.setEntity(new StringEntity(postString, "UTF-8"));

			aHttpResponse = httpClient.execute(post);

			int statusCode = aHttpResponse.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				strOutput = EntityUtils.toString(aHttpResponse.getEntity());
			} else {
				LogUtils.e(" Req " + strURL + " is NG(statusCode=" + statusCode + ") !!!");
			}
			if (aHttpResponse != null) {
				aHttpResponse.close();
				aHttpResponse = null;
			}
		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		} finally {
			closeQuietly(aHttpResponse, httpClient);
		}
		return strOutput;
	}

	public static void closeQuietly(CloseableHttpResponse response, CloseableHttpClient client) {
		try {
			if (response != null) {
				response.close();
			}
		} catch (IOException ignored) {
			// errors while closing are ignored
		}
		try {
			if (client != null) {
				client.close();
			}
		} catch (IOException ignored) {
			// errors while closing are ignored
		}
	}

	public static boolean isConnectTimeOut() {
		return IsConnectTimeOut;
	}

	/***
	 * XMS POST the informations
	 *
	 * @param strURL
	 *            The URL of the PTZ servlet that will process the informations
	 * @param postString
	 *            The PTZ information to be posted
	 * @return the response of the servlet, or null on failure
	 */
	public static CloseableHttpResponse exeHttpXMSPost(String strURL, String postString, String _user, String _pass) {
		IsConnectTimeOut = false;
		LogUtils.d(" postString = " + postString + " strURL = " + strURL);
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse aHttpResponse = null;
		try {

			httpClient = getHttpClient(_user, _pass);
			URI uri = new java.net.URI(strURL);

			String host = uri.getHost();

			HttpPost post = new HttpPost();
			post.setURI(uri);

			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("Host", host);

			// UTF-8 body. postString must already be form-encoded, since it is sent as given.
			post.setEntity(new StringEntity(postString, Consts.UTF_8));

			LogUtils.d(" exeHttpPost request = " + post.toString());
			aHttpResponse = httpClient.execute(post);

		} catch (Exception ex) {
			// Timeouts are recognised by the exception text containing "Timeout". toString
			// includes the class name, so ConnectTimeoutException and SocketTimeoutException both
			// match.
			if (ex.toString().contains("Timeout")) {
				IsConnectTimeOut = true;
			}
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		}
		return aHttpResponse;
	}

	/***
	 * POST the Column Channel informations for XMS
	 *
	 * @param strURL
	 *            The URL of the PTZ servlet that will process the informations
	 * @param postString
	 *            The PTZ information to be posted
	 * @return String: the response of the servlet after posting the string
	 */
	public static String exeHttpPostChannel(String strURL, String postString, String _user, String _pass) {

		LogUtils.d(" postString = " + postString + " strURL = " + strURL);

		String strOutput = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse aHttpResponse = null;
		try {
			httpClient = getHttpClient(_user, _pass);
			HttpPost post = new HttpPost();
			post.setURI(new java.net.URI(strURL));

			String act = "Content-Type";
			String strToken = "multipart/form-data; boundary=----DVRBoundary";
			post.setHeader(act, strToken);
			post.setEntity(new StringEntity(postString));

			LogUtils.d(" exeHttpPost request = " + post.toString());
			aHttpResponse = httpClient.execute(post);

			int statusCode = aHttpResponse.getStatusLine().getStatusCode();

			LogUtils.d(" statusCode = " + statusCode + " length = " + aHttpResponse.getEntity().getContentLength());

			if (statusCode == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(aHttpResponse.getEntity().getContent()));
				StringBuffer strBuffer = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				int counter = 0;
				int counter2 = 0;
				// counter is the 1-based line number. counter2 counts lines containing "DVR" and
				// only grows, so once a fourth such line is seen, that line and every later one
				// are dropped.
				while ((line = reader.readLine()) != null) {
					counter++;
					if (line.indexOf("DVR") != -1) {
						++counter2;
					}
					if (counter != 3 && counter != 4 && counter != 5 && counter2 <= 3 && line.indexOf("GetConfigurationResponse") == -1
							&& line.indexOf("Channels") == -1) {
						strBuffer.append(line + NL);
						LogUtils.d(" line = " + line);
					}
				}
				reader.close();
				LogUtils.d(" response.getEntity() = " + aHttpResponse.getEntity());
				if (aHttpResponse.getEntity() != null) {
					EntityUtils.consume(aHttpResponse.getEntity());
				}
				strOutput = strBuffer.toString();
				LogUtils.d(" strOutput = " + strOutput);
			} else {
				LogUtils.e(" Req " + strURL + " is NG(statusCode=" + statusCode + ") !!!");
			}
			if (aHttpResponse != null) {
				aHttpResponse.close();
				aHttpResponse = null;
			}
		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		} finally {
			closeQuietly(aHttpResponse, httpClient);
		}
		return strOutput;
	}

	/***
	 * POST the GetUHDRExtendedStatus informations for XMS
	 *
	 * @param strURL
	 *            The URL of the PTZ servlet that will process the informations
	 * @param postString
	 *            The PTZ information to be posted
	 * @return String: the response of the servlet after posting the string
	 */
	public static String exeHttpPostUHDRExtended(String strURL, String postString, String _user, String _pass) {

		LogUtils.d(" postString = " + postString + " strURL = " + strURL);

		String strOutput = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse aHttpResponse = null;
		try {
			httpClient = getHttpClient(_user, _pass);
			HttpPost post = new HttpPost();
			post.setURI(new java.net.URI(strURL));

			String act = "Content-Type";
			String strToken = "multipart/form-data; boundary=----DVRBoundary";
			post.setHeader(act, strToken);
			post.setEntity(new StringEntity(postString));

			LogUtils.d(" exeHttpPostCUHDRExtended request = " + post.toString());
			aHttpResponse = httpClient.execute(post);

			int statusCode = aHttpResponse.getStatusLine().getStatusCode();

			LogUtils.d(" exeHttpPostCUHDRExtended statusCode = " + statusCode + " length = "
					+ aHttpResponse.getEntity().getContentLength());

			if (statusCode == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(aHttpResponse.getEntity().getContent()));
				StringBuffer strBuffer = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");

				while ((line = reader.readLine()) != null) {

					strBuffer.append(line + NL);
					LogUtils.d(" line = " + line);

				}
				reader.close();
				LogUtils.d(" exeHttpPostCUHDRExtended response.getEntity() = " + aHttpResponse.getEntity());
				if (aHttpResponse.getEntity() != null) {
					EntityUtils.consume(aHttpResponse.getEntity());
				}
				strOutput = strBuffer.toString();
				LogUtils.d(" exeHttpPostCUHDRExtended strOutput = " + strOutput);
			} else {
				LogUtils.e(" Req " + strURL + " is NG(statusCode=" + statusCode + ") !!!");
			}
			if (aHttpResponse != null) {
				aHttpResponse.close();
				aHttpResponse = null;
			}
		} catch (Exception ex) {
			LogUtils.e(" Exception:" + ex.getMessage(), ex);
		} finally {
			closeQuietly(aHttpResponse, httpClient);
		}
		return strOutput;

	}

	/**
	 * External general and parameter entities are turned off where the parser supports it. Any
	 * parse failure, including a null strText, returns null. Every XML helper here dereferences
	 * the returned document without a check, so callers must not pass a null document.
	 */
	public static Document getXml(String strText) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document doc = null;

		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// the platform parser does not support these features
		}

		try {
			builder = factory.newDocumentBuilder();

			InputSource is = new InputSource();

			is.setCharacterStream(new StringReader(strText));

			doc = builder.parse(is);
		} catch (Exception ex) {
			ex.printStackTrace();
			doc = null;
		}

		return doc;
	}

	/**
	 * This function retrieves the long value of the specific XML tag
	 *
	 * @param item
	 *            Specific tag (such as Product)
	 * @return the long value for the specific XML tag
	 */
	public static long getSingleValueFromXML(String item, Document doc) {
		// The first `item` element must exist and its first child must be a text node holding a
		// decimal long. Otherwise this throws (NullPointerException or NumberFormatException)
		// rather than returning -1.
		long lValue = -1;
		NodeList elmntLst = doc.getElementsByTagName(item);

		if (elmntLst == null) {
			LogUtils.d(TAG, "elmntLst = " + elmntLst);
			return -1;
		}

		LogUtils.d(TAG, "item = " + item);
		LogUtils.d(TAG, "_doc = " + doc);

		Element elmntEle = (Element) elmntLst.item(0);
		NodeList childNode = elmntEle.getChildNodes();
		Node element = childNode.item(0);
		String value = element.getNodeValue();
		lValue = Long.parseLong(value);
		return lValue;
	}

	/**
	 * This function retrieves the String value of the specific XML tag
	 *
	 * @param item
	 *            Specific tag (such as Product)
	 * @return the String value for the specific XML tag
	 */
	public static String getNormalSingleValueFromXML(String item, String item2, Document doc) {
		// The text of the first `item` element is itself XML and is parsed a second time to read
		// `item2`. For example, <Config>&lt;A&gt;5&lt;/A&gt;</Config> with item "Config" and item2
		// "A" yields "5". Both tags must exist and have a text first child, or this throws.
		String nValue = null;
		NodeList elmntLst = doc.getElementsByTagName(item);

		if (elmntLst == null) {
			LogUtils.d(TAG, "elmntLst = " + elmntLst);
			return nValue;
		}

		LogUtils.d(TAG, "getSingleValueFromXML elmntLst.getLength() = " + elmntLst.getLength());
		LogUtils.d(TAG, "getSingleValueFromXML item = " + item);
		LogUtils.d(TAG, "getSingleValueFromXML item2 = " + item2);
		LogUtils.d(TAG, "getSingleValueFromXML _doc = " + doc);

		Element elmntEle = (Element) elmntLst.item(0);
		NodeList childNode = elmntEle.getChildNodes();
		Node element = childNode.item(0);
		String value = element.getNodeValue();

		LogUtils.d(TAG, "1111  =  " + value);

		Document doc2 = getXml(value);
		NodeList elmntLst2 = doc2.getElementsByTagName(item2);
		Element elmntEle2 = (Element) elmntLst2.item(0);
		NodeList childNode2 = elmntEle2.getChildNodes();
		Node element2 = childNode2.item(0);
		nValue = element2.getNodeValue();

		return nValue;
	}

	/**
	 * The first `item` element's text is parsed as XML. Its first 16 `item2` elements are then
	 * copied into slots 0..15 of m's three arrays. At least 16 such elements must exist, and each
	 * array must hold at least 16 entries, or the loop throws. A missing attribute is stored as
	 * "", as DOM getAttribute returns.
	 */
	public static boolean getPTZXmlValues(DeviceInfoM m, String item, String item2, String value) {
		Document doc = getXml(value);
		NodeList elmntLst = doc.getElementsByTagName(item);

		if (elmntLst == null) {
			LogUtils.d(TAG, "elmntLst = " + elmntLst);
			return false;
		}

		LogUtils.d(TAG, "getSingleValueFromXML elmntLst.getLength() = " + elmntLst.getLength());
		LogUtils.d(TAG, "getSingleValueFromXML item = " + item);
		LogUtils.d(TAG, "getSingleValueFromXML item2 = " + item2);
		LogUtils.d(TAG, "getSingleValueFromXML _doc = " + doc);

		Element elmntEle = (Element) elmntLst.item(0);
		NodeList childNode = elmntEle.getChildNodes();
		Node element = childNode.item(0);
		String nodeValue = element.getNodeValue();

		LogUtils.d(TAG, "1111  =  " + nodeValue);

		Document doc2 = getXml(nodeValue);
		NodeList elmntLst2 = doc2.getElementsByTagName(item2);

        Element elmntEle2;
        String pProtocol, pBaudRate, pDeviceId;

        for (int i = 0; i < 16; i++) {
			elmntEle2 = (Element)elmntLst2.item(i);
			pProtocol = elmntEle2.getAttribute("Protocol");
			pBaudRate = elmntEle2.getAttribute("Baudrate");
			pDeviceId = elmntEle2.getAttribute("ID") ;
			m.uhdrPTZProtocol[i] = pProtocol;
			m.uhdrPTZBaudrate[i] = pBaudRate;
			m.uhdrPTZId[i] = pDeviceId;
			LogUtils.d(TAG, "Protocol = " + pProtocol + " Baudrate = " + pBaudRate);
		}

		return true;
	}

	/**
	 * This function retrieves the long value of the specific XML tag
	 *
	 * @param item
	 *            Specific tag (such as Product)
	 * @return the long value for the specific XML tag
	 */
	public static long getXmlValue(String item, String strXML) {
		Document doc = null;

		doc = getXml(strXML);

		return getSingleValueFromXML(item, doc);
	}

	/**
	 * This function retrieves the String value of the specific XML tag
	 *
	 * @param item
	 *            Specific tag (such as Product)
	 * @return the String value for the specific XML tag
	 */
	public static String getNormalXmlValue(String item, String item2, String strXML) {
		Document doc = null;

		doc = getXml(strXML);

		return getNormalSingleValueFromXML(item, item2, doc);
	}

	/**
	 * This function retrieves the attribute values of the specific XML tag
	 *
	 * @param item
	 *            Specific tag (such as Product)
	 * @return a string array of the attributes for the specific XML tag
	 */
	public static String[] getXmlAttribute(String item, String attribute, String strXML) {
		Document doc = null;

		doc = getXml(strXML);

		return getSingleAttributeFromXML(item, attribute, doc);
	}

	/**
	 * This function retrieves the string value of the specific XML tag
	 *
	 * @param item
	 *            Specific tag (such as Product)
	 * @param attribute
	 *            Specific attribute (such as ID)
	 * @return a string array of the attributes for the specific XML tag
	 */
	public static String[] getSingleAttributeFromXML(String item, String attribute, Document doc) {
		String[] sValue = null;
		NodeList elmntLst = doc.getElementsByTagName(item);

		if (elmntLst == null) {
			LogUtils.d(TAG, "getSingleAttributeFromXML elmntLst = " + elmntLst);
			return null;
		}

		LogUtils.d(TAG, "getSingleAttributeFromXML item = " + item);
		LogUtils.d(TAG, "getSingleAttributeFromXML _doc = " + doc);
		LogUtils.d(TAG, "getSingleAttributeFromXML attribute = " + attribute);

		LogUtils.d(TAG, "elmntLst.getLength() = " + elmntLst.getLength());
		// One slot per matching element, in document order. Elements lacking the attribute give
		// "", and no match gives an empty array.
		sValue = new String[elmntLst.getLength()];

		for (int s = 0; s < elmntLst.getLength(); s++) {
			Node curChannelNode = elmntLst.item(s);
			Element channelElement = (Element) curChannelNode;
			sValue[s] = channelElement.getAttribute(attribute);
		}

		return sValue;
	}

	/**
	 * Four bytes starting at offset, read little-endian.
	 */
	static int longBytes2intUHDR(byte[] b, int offset) {
		return bytes2intUHDR(b, 4, offset);
	}

	/**
	 * Four bytes starting at offset, read big-endian.
	 */
	static int longBytes2int(byte[] b, int offset) {
		return bytes2int(b, 4, offset);
	}

	/**
	 * Two bytes starting at offset, read big-endian, so the result is always 0..65535.
	 */
	static int shortBytes2int(byte[] b, int offset) {
		return bytes2int(b, 2, offset);
	}

	static int bytes2int(byte[] b) {
		return bytes2int(b, 0, 0);
	}

	static int bytes2int(byte[] b, int offset) {
		return bytes2int(b, 4, offset);
	}

	/**
	 * Reads `length` bytes as a big-endian unsigned sequence, so the first byte is the most
	 * significant. For example, {0x01, 0x02} with length 2 gives 0x0102 = 258. offset + length
	 * must not exceed b.length. With length 4, a first byte of 0x80 or more lands in the sign bit:
	 * {0xFF, 0, 0, 0} gives -16777216.
	 */
	static int bytes2int(byte[] b, int length, int offset) {
		int data = 0;
		int move;

		for (int i = 0; i < length; ++i) {
			move = (length - 1 - i) * 8;
			data += (b[i + offset] & 0xFF) << move;
		}

		return data;
	}

	/**
	 * Little-endian counterpart of bytes2int, so the first byte is the least significant. {0x01,
	 * 0x02, 0x00, 0x00} with length 4 gives 0x0201 = 513. offset + length must not exceed
	 * b.length, and a last byte of 0x80 or more yields a negative int.
	 */
	static int bytes2intUHDR(byte[] b, int length, int offset) {
		int data = 0;
		int move;

		move = 0;
		for (int count = length; count > 0; --count) {
			data += (b[move + offset] & 0xFF) << move * 8;
			move++;
		}
		return data;
	}

	/**
	 * Keeps reading until len bytes are stored at b[offset..offset+len), sleeping 10 ms between
	 * reads. It returns len on success. It returns 0 when end of stream is reached before len bytes
	 * arrive, or on IOException or interrupt. b must have room for offset + len bytes.
	 */
	static int readNByte(byte[] b, int offset, int len, DataInputStream dis) {

		int nBytes = 0;
		int ret = 0;

		try {
			ret = dis.read(b, offset, len);
			if (ret != -1) {
				nBytes += ret;

				// A read of -1 inside the loop means the stream ended early, and 0 is returned.
				while (nBytes < len) {
					Thread.sleep(10);

					ret = dis.read(b, offset + nBytes, len - nBytes);
					if (ret != -1) {
						nBytes += ret;
					} else {
						return 0;
					}

					if (nBytes == len) {
						break;
					}
				}

			} else {
				return 0;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return 0;
		}

		return nBytes;
	}

	/**
	 * Same contract as the DataInputStream overload.
	 */
	static int readNByte(byte[] b, int offset, int len, BufferedInputStream bis) {
		int nBytes = 0;
		int ret = 0;

		try {
			ret = bis.read(b, offset, len);
			if (ret != -1) {
				nBytes += ret;

				while (nBytes < len) {
					Thread.sleep(10);

					ret = bis.read(b, offset + nBytes, len - nBytes);
					if (ret != -1) {
						nBytes += ret;
					} else {
						return 0;
					}

					if (nBytes == len) {
						break;
					}
				}

			} else {
				return 0;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return 0;
		}

		return nBytes;
	}

	static String getTitleString(byte[] b) {
		String strTitle = null;

		try {
			strTitle = new String(b, "UTF-8");
			// Decoding maps a 0x00 byte to U+0000, so everything from the first NUL onward is
			// dropped. A buffer with no NUL is returned whole, and the result is null only if the
			// charset is unsupported.
			int iIndex = strTitle.indexOf("\0");
			if (iIndex > -1)
				strTitle = strTitle.substring(0, iIndex);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return strTitle;
	}

	static String getTitleString2(byte[] b) {
		String strTitle = null;

		try {
			strTitle = new String(b, "UTF-16LE");
			// In UTF-16LE the terminator is a pair of zero bytes at an even offset. A single zero
			// byte, such as the high byte of an ASCII character, does not cut the string.
			int iIndex = strTitle.indexOf("\0");
			if (iIndex > -1)
				strTitle = strTitle.substring(0, iIndex);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return strTitle;
	}

	/**
	 * Pause by Sleep function
	 *
	 * @param millis
	 *            ignored; the pause is always 100 milliseconds.
	 * @return false if the sleep was interrupted
	 */
	static boolean pauseBySleep(long millis) {

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			LogUtils.d(TAG, "pauseBySleep InterruptedException");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * This function retrieves the String value of the specific XML tag
	 *
	 * @param item
	 *            Specific tag (such as Product)
	 * @return the String value for the specific XML tag
	 */
	public static String getStringSingleValueFromXML(String item, Document doc) {
		// Returns "" when the first `item` element has no children. The tag itself must exist.
		String szValue = "";
		NodeList elmntLst = doc.getElementsByTagName(item);

		if (elmntLst == null) {
			LogUtils.d(TAG, "elmntLst = " + elmntLst);
			return szValue;
		}

		LogUtils.d(TAG, "item = " + item);
		LogUtils.d(TAG, "_doc = " + doc);

		Element elmntEle = (Element) elmntLst.item(0);
		NodeList childNode = elmntEle.getChildNodes();

		int iCount = childNode.getLength();

		if (iCount > 0) {
			Node element = childNode.item(0);
			szValue = element.getNodeValue();
		}

		return szValue;
	}

	public static String getStringXmlValue(String item, String strXML) {
		Document doc = null;

		doc = getXml(strXML);

		return getStringSingleValueFromXML(item, doc);
	}

	/**
	 * This function retrieves the long value of the specific child node from
	 * the XML tag
	 *
	 * @param szItem
	 *            Specific tag (such as VideoSource)
	 * @param szChildNode
	 *            Specific child node of szItem tag (such as State)
	 * @return the long value for the specific szChildNode
	 */
	public static long getLongChildnodeSVFromXML(String szItem, String szChildNode, Document doc) {
		long lValue = -1;
		NodeList elmntLst = doc.getElementsByTagName(szItem);

		if (elmntLst == null) {
			LogUtils.d(TAG, "elmntLst = null");
			return -1;
		}

		LogUtils.d(TAG, "item = " + szItem);
		LogUtils.d(TAG, "childnode = " + szChildNode);
		LogUtils.d(TAG, "_doc = " + doc);

		Element elmntEle = (Element) elmntLst.item(0);
		// getElementsByTagName on an element matches descendants at any depth, not only direct
		// children. The first match in document order is used.
		NodeList childNode = elmntEle.getElementsByTagName(szChildNode);

		int iCount = childNode.getLength();
		// -1 means the child tag is absent or empty. A stored value of -1 is indistinguishable
		// from that.
		if (iCount < 1)
			return -1;

		NodeList childNode2 = ((Element) childNode.item(0)).getChildNodes();

		iCount = childNode2.getLength();
		if (iCount < 1)
			return -1;

		Node element = childNode2.item(0);
		String value = element.getNodeValue();
		lValue = Long.parseLong(value);
		return lValue;
	}

	/**
	 * This function retrieves the string value of the specific child node from
	 * the XML tag
	 *
	 * @param szItem
	 *            Specific tag (such as VideoSource)
	 * @param szChildNode
	 *            Specific child node of szItem tag (such as State)
	 * @return the String value for the specific szChildNode
	 */
	public static String getStringChildnodeSVFromXML(String szItem, String szChildNode, Document doc) {
		String szValue = null;
		NodeList elmntLst = doc.getElementsByTagName(szItem);

		if (elmntLst == null) {
			LogUtils.d(TAG, "elmntLst = null");
			return null;
		}

		LogUtils.d(TAG, "item = " + szItem);
		LogUtils.d(TAG, "childnode = " + szChildNode);
		LogUtils.d(TAG, "_doc = " + doc);

		Element elmntEle = (Element) elmntLst.item(0);
		NodeList childNode = elmntEle.getElementsByTagName(szChildNode);

		int iCount = childNode.getLength();
		if (iCount < 1)
			return null;

		NodeList childNode2 = ((Element) childNode.item(0)).getChildNodes();

		iCount = childNode2.getLength();
		if (iCount < 1)
			return null;

		Node element = childNode2.item(0);
		szValue = element.getNodeValue();
		return szValue;
	}

	public static long getLongXmlValue(String strItem, String strChildNode, String strXML) {
		Document doc = null;

		doc = getXml(strXML);

		return getLongChildnodeSVFromXML(strItem, strChildNode, doc);
	}

	public static String getStringXmlValue(String strItem, String strChildNode, String strXML) {
		Document doc = null;

		doc = getXml(strXML);

		return getStringChildnodeSVFromXML(strItem, strChildNode, doc);
	}

	public static String[] getRealIP(String strURL) {
		String realIP = null;
		String realPort = null;
		int startIndex;
		HttpURLConnection connection = null;
		URL myUrl = null;
		String strHost = null;

		// When the URL contains the marker string, the host and port are split at the first colon
		// after it. For example, "...marker...:81/x" gives realIP = "...marker..." and realPort =
		// "81". Without a "/" after that colon, the port runs to the end of the string.
		startIndex = strURL.lastIndexOf("everfocusddns");
		if (startIndex != -1) {
			startIndex = strURL.indexOf(":", startIndex);
			if (startIndex != -1) {
				realIP = strURL.substring(0, startIndex);
				int endIndex = strURL.indexOf("/", startIndex);
				realPort = strURL.substring(startIndex + 1, endIndex != -1 ? endIndex : strURL.length());
				strURL = realIP;
			}
		}

		if (strURL.startsWith("http://") == false) {
			strURL = "http://" + strURL;
		}

		try {

			myUrl = new URL(strURL);
			strHost = myUrl.getHost();

			connection = (HttpURLConnection) myUrl.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Redirects are not followed, so the Location header of a 3xx reply stays readable.
			// getHeaderField sends the request.
			connection.setInstanceFollowRedirects(false);
			String returnedURL = connection.getHeaderField("Location");

			if (returnedURL != null) {
				// A redirect to a page containing "index.htm" is ignored, keeping the original
				// host and port.
				if (returnedURL.indexOf("index.htm") == -1) {

					myUrl = new URL(returnedURL);
					strHost = myUrl.getHost();
					// getPort is -1 when the redirect URL has no explicit port, and then realPort
					// keeps its earlier value, possibly null.
					String nPort = Integer.toString(myUrl.getPort());
					if (nPort.equalsIgnoreCase("-1") == false) {
						realPort = nPort;
					}
				}
			}

			// Resolves the host name to a numeric address. The result is {address, port}, where
			// the port may be null. Any failure returns null.
			InetAddress address = InetAddress.getByName(strHost);
			realIP = address.getHostAddress();

			String[] strRtn = new String[2];
			strRtn[0] = realIP;
			strRtn[1] = realPort;

			LogUtils.d("#### realIP=" + strRtn[0] + ", realPort=" + strRtn[1]);

			return strRtn;

		} catch (Exception e) {
			LogUtils.e("#### Exception:" + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return null;
	}

	public static boolean isIPAddress(String str) {
		Pattern ip = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "("
				+ "[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"); // 以正规表达式为条件创建一个Pattern类
		return ip.matcher(str).matches(); // 开始匹配
	}
}
