/*
 * Configurable HTTP client wrapper: callers set the URL, query parameters, headers and timeout,
 * then call get or post, which build the URI from the parameters and hand the request to send.
 * send runs the request on a fresh client and records the status and the response. It then uses
 * the content type to decide whether to keep the body as text, parsed JSON, parsed XML, or raw
 * bytes with a file name. The results are kept in fields that the getters read after the call
 * returns.
 */
package com.melrivex.common.basic.http;

import com.google.json.JsonSanitizer;
import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.http.authorization.Authorization;
import com.melrivex.common.basic.http.mime.InputStreamContent;
import com.melrivex.common.basic.http.mime.MultipartContent;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.JsonUtil;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.XmlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dom4j.Document;
import org.json.JSONObject;

public class HttpQuery {
  private String url;
  private String urlEncoding;
  /**
   * A value may be null, which sends an empty value, or an object array, which repeats the key
   * once per element; see getUri.
   */
  private Map<String, Object> parameters;
  /**
   * These headers are applied to every request in send; send also reads them as the fallback for
   * the response type and charset.
   */
  private Map<String, String> headers;
  /**
   * Connect timeout in milliseconds, read when send builds its client; it is 0 until set.
   */
  private int connectionTimeout;
  /**
   * The fields from here on are written by send and read by the getters; they stay null or zero
   * until a request has run.
   */
  private int status;
  private HttpResponse response;
  private String responseText;
  private JSONObject responseJson;
  private Document responseXml;
  private byte[] responseBytes;
  private String responseFileName;

  public HttpQuery() {
  }

  public HttpQuery(String url) {
    this.url = url;
  }

  public HttpQuery(String url, String urlEncoding) {
    this.url = url;
    this.urlEncoding = urlEncoding;
  }

  public void setUrlEncoding(String urlEncoding) {
    this.urlEncoding = urlEncoding;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Creates the map on first use; a second value for the same name replaces the first.
   */
  public void setHeader(String name, String value) {
    if (headers == null) {
      headers = new HashMap<String, String>();
    }
    headers.put(name, value);
  }

  /**
   * Replaces the whole map; because the map is kept by reference, later setHeader calls add to the
   * map passed in here.
   */
  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public void setParameter(String name, Object value) {
    if (parameters == null) {
      parameters = new HashMap<String, Object>();
    }
    parameters.put(name, value);
  }

  public void setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;
  }

  public void setAuthorization(Authorization authorization) {
    // The header value is the authorization's string form, such as "Basic dXNlcjpwYXNz".
    setHeader("Authorization", authorization.toString());
  }

  /**
   * Besides going out as a request header, this value is used by send as the response type when
   * the response has no Content-Type.
   */
  public void setAccept(String accept) {
    setHeader("Accept", accept);
  }

  /**
   * Also used by send as the response charset in that same fallback.
   */
  public void setAcceptCharset(String charset) {
    setHeader("Accept-Charset", charset);
  }

  public void setAcceptLanguage(String language) {
    setHeader("Accept-Language", language);
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public int getStatus() {
    return status;
  }

  public String getResponseText() {
    return responseText;
  }

  public JSONObject getResponseJson() {
    return responseJson;
  }

  public Document getResponseXml() {
    return responseXml;
  }

  public byte[] getResponseBytes() {
    return responseBytes;
  }

  public String getResponseFileName() {
    return responseFileName;
  }

  /**
   * Wraps the bytes kept from the last non-text response; each call returns a new stream
   * positioned at byte zero.
   */
  public InputStream getResponseStream() {
    return new ByteArrayInputStream(responseBytes);
  }

  /**
   * Reads from the last response, so a request must have been sent first.
   */
  public Header[] getResponseHeaders(String headerName) {
    return response.getHeaders(headerName);
  }

  public Header getResponseFirstHeader(String headerName) {
    return response.getFirstHeader(headerName);
  }

  /**
   * Parameters travel only in the query string built by getUri.
   */
  public void get() {
    HttpGet request = new HttpGet(getUri());
    send(request);
  }

  /**
   * Sends no body; any parameters still go into the query string.
   */
  public void post() {
    post(null, null);
  }

  /**
   * Defaults the body and part text to UTF-8.
   */
  public void post(Object content) {
    post(content, "UTF-8");
  }

  /**
   * Chooses the body by the content's runtime type. A File or an InputStreamContent becomes a
   * single multipart part named "file". A MultipartContent becomes one part per entry. Anything
   * else is sent as its toString text.
   */
  public void post(Object content, String encoding) {
    InputStream stream = null;
    try {
      HttpPost request = new HttpPost(getUri());
      if (content instanceof File) {
        File file = (File) content;
        MultipartEntity entity = createMultipartEntity(encoding);
        entity.addPart("file", new FileBody(file));
        request.setEntity(entity);
      } else if (content instanceof InputStreamContent) {
        InputStreamContent streamContent = (InputStreamContent) content;
        stream = streamContent.getStream();
        MultipartEntity entity = createMultipartEntity(encoding);
        entity.addPart("file", new InputStreamBody(stream, streamContent.getFileName()));
        request.setEntity(entity);
      } else if (content instanceof MultipartContent) {
        MultipartEntity entity = createMultipartEntity(encoding);
        for (Map.Entry<String, Object> entry : ((MultipartContent) content).entrySet()) {
          String key = entry.getKey();
          Object value = entry.getValue();
          if (value instanceof File) {
            entity.addPart(key, new FileBody((File) value));
          } else {
            // Values that are not files are sent as text parts, and a null value becomes an empty
            // string.
            String text = (value == null) ? "" : value.toString();
            entity.addPart(key, new StringBody(text, Charset.forName(encoding)));
          }
        }
        request.setEntity(entity);
      } else if (content != null) {
        String text = content.toString();
        // Here the encoding names the text charset; an unknown name raises
        // UnsupportedEncodingException, which is rethrown below as a SystemException.
        request.setEntity(new StringEntity(text, encoding));
      }
      send(request);
    } catch (UnsupportedEncodingException e) {
      throw new SystemException(BasicExceptionCode.IO_UNSUPPORTED_ENCODING, e);
    } finally {
      // The stream is closed only after send has written it into the request, which is why closing
      // waits for finally.
      Closer.close(stream);
    }
  }

  /**
   * Runs the request on a client made for this call and shut down afterwards, then fills the
   * response fields according to the content type.
   */
  private void send(HttpUriRequest request) {
    HttpClient client = createHttpClient(connectionTimeout);
    try {
      if (headers != null) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          request.setHeader(entry.getKey(), entry.getValue());
        }
      }
      response = client.execute(request);
      status = response.getStatusLine().getStatusCode();
      HttpEntity entity = response.getEntity();
      // Without a body, only the status and the response object are updated.
      if (entity == null) {
        return;
      }

      String type = null;
      String charset = null;
      Header header = entity.getContentType();
      // Only the first element of Content-Type is read: for "application/json; charset=GBK" the
      // type is "application/json" and the charset is "GBK". With no charset parameter the charset
      // stays null and the text is decoded as UTF-8.
      HeaderElement[] elems = (header == null) ? null : header.getElements();
      if (elems != null && elems.length > 0) {
        type = elems[0].getName();
        NameValuePair pair = elems[0].getParameterByName("charset");
        if (pair != null) {
          charset = pair.getValue();
        }
      }
      // This fallback applies only when the response has no Content-Type at all: the request's
      // Accept and Accept-Charset values are used, so setAccept("text/plain") makes an untyped
      // body readable as text. A typed response without a charset does not borrow Accept-Charset.
      if (type == null && headers != null && headers.containsKey("Accept")) {
        type = headers.get("Accept");
        charset = headers.get("Accept-Charset");
      }
      if (type == null) {
        String message = "Unknown response content type. Set Content-Type header in response,"
            + " or set Accept/Accept-Charset header in request."
            + " For example: httpQuery.setAccept(\"text/plain\"); httpQuery.setAcceptCharset(\"GBK\")";
        throw new PlainSystemException(message);
      }

      // Branch order matters: "text/xml" must be caught by the XML test before the general "text/"
      // test. Matching is by case-sensitive prefix, and the parsed JSON is cast to JSONObject.
      if (type.startsWith("application/json")) {
        responseText = getResponseText(entity, charset);
        // The sanitized form is what getResponseText later returns.
        responseText = JsonSanitizer.sanitize(responseText);
        responseJson = (JSONObject) JsonUtil.parse(responseText);
      } else if (type.startsWith("application/xml") || type.startsWith("text/xml")) {
        responseText = getResponseText(entity, charset);
        responseXml = XmlUtil.parse(responseText);
      } else if (type.startsWith("text/")) {
        responseText = getResponseText(entity, charset);
      } else {
        // Any other type, such as application/pdf, is kept whole as bytes together with a file
        // name.
        responseBytes = getResponseBytes(entity);

        // Get file anme from response headers; a name from an earlier response is not kept.
        responseFileName = null;
        header = response.getFirstHeader("Content-Disposition");
        if (header != null) {
          elems = header.getElements();
          // Only an "attachment" disposition supplies the name: attachment; filename="a.pdf" gives
          // "a.pdf".
          if (!ArrayUtil.isEmpty(elems) && elems[0].getName().equalsIgnoreCase("attachment")) {
            NameValuePair pair = elems[0].getParameterByName("filename");
            if (pair != null) {
              responseFileName = pair.getValue();
            }
          }
        }

        // Get file name from request url.
        if (StringUtil.isEmpty(responseFileName)) {
          responseFileName = url.replaceFirst("/*\\?.*", "").replaceFirst(".*/", "");
          if (StringUtil.isEmpty(responseFileName)) {
            responseFileName = "file";
          }
        }
      }
    } catch (IOException e) {
      // I/O failures while sending or reading surface as a SystemException with the IO code.
      throw new SystemException(BasicExceptionCode.IO, e);
    } finally {
      // The body must be fully read inside the try, since this shutdown releases the connection it
      // streams from.
      client.getConnectionManager().shutdown();
    }
  }

  /**
   * Decodes with the given charset, or with UTF-8 when there is none. Lines are rejoined with
   * "\n", so "a\r\nb\n" yields "a\nb" with no trailing newline. An unknown charset name throws
   * UnsupportedEncodingException, which is an IOException, so it too ends as an IO
   * SystemException.
   */
  private static String getResponseText(HttpEntity entity, String charset) {
    BufferedReader reader = null;
    try {
      if (charset == null) {
        reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
      } else {
        reader = new BufferedReader(new InputStreamReader(entity.getContent(), charset));
      }
      StringBuilder sb = new StringBuilder();
      String s = reader.readLine();
      while (s != null) {
        if (sb.length() > 0) {
          sb.append("\n");
        }
        sb.append(s);
        s = reader.readLine();
      }
      return sb.toString();
    } catch (IOException e) {
      throw new SystemException(BasicExceptionCode.IO, e);
    } finally {
      Closer.close(reader);
    }
  }

  /**
   * Copies the whole body into memory in 2048-byte chunks until read returns -1 at the end of the
   * stream.
   */
  private static byte[] getResponseBytes(HttpEntity entity) {
    InputStream in = null;
    ByteArrayOutputStream out = null;
    try {
      in = entity.getContent();
      out = new ByteArrayOutputStream();
      byte[] buffer = new byte[2048];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new SystemException(BasicExceptionCode.IO, e);
    } finally {
      Closer.close(out, in);
    }
  }

  /**
   * A null encoding passes a null charset to MultipartEntity; every multipart body built here uses
   * BROWSER_COMPATIBLE mode.
   */
  private MultipartEntity createMultipartEntity(String encoding) {
    Charset charset = (encoding == null) ? null : Charset.forName(encoding);
    return new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
  }

  /**
   * Builds a client whose https scheme on port 443 uses a TLSv1.2 context with browser-compatible
   * host name checking; any setup failure is wrapped as an UNEXPECTED SystemException.
   */
  public static HttpClient createHttpClient(int connectionTimeout) {
    try {
      // TLS: 安全传输层协议(Transport Layer Security). SSL的升级版.
      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      // Null arguments select the default key managers, trust managers and source of randomness.
      sslContext.init(null, null, null);
      SSLSocketFactory ssf = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

      ClientConnectionManager ccm = new BasicClientConnectionManager();
      ccm.getSchemeRegistry().register(new Scheme("https", 443, ssf));
      HttpParams params = new BasicHttpParams();
      // Only a positive value is applied, in milliseconds; zero or a negative value leaves the
      // connect timeout unset.
      if (connectionTimeout > 0) {
        // 连接超时.
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
      }
      return new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
      throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
    }
  }

  /**
   * Appends each parameter to the URL using urlEncoding, or UTF-8 when that is null. Null values
   * become "key=", and object arrays repeat the key, so {"id": new Object[]{1, 2}} gives
   * "?id=1&id=2". Parameter order follows the map's iteration order.
   */
  private String getUri() {
    UriBuilder builder = new UriBuilder(url, urlEncoding);
    if (parameters != null) {
      for (Map.Entry<String, Object> entry : parameters.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (value == null) {
          builder.addParameter(key, "");
        } else if (value.getClass().isArray()) {
          builder.addParameters(key, (Object[]) value);
        } else {
          builder.addParameter(key, value);
        }
      }
    }
    return builder.toString();
  }

  /**
   * Manual check: sends a GET with GBK-encoded query parameters, declares a plain-text GBK
   * response through the Accept headers, and prints the status and body.
   */
  public static void main(String[] args) throws Exception {
    HttpQuery query = new HttpQuery("http://js.ums86.com:8899/sms/Api/Send.do");
    query.setUrlEncoding("GBK");
    query.setAccept("text/plain");
    query.setAcceptCharset("GBK");
    query.setParameter("SpCode", "YOUR_SP_CODE");
    query.setParameter("LoginName", "YOUR_LOGIN_NAME");
    query.setParameter("Password", "YOUR_PASSWORD");
    query.setParameter("MessageContent", "您的验证码为123456");
    query.setParameter("UserNumber", "188xxxxxxxx");
    query.setParameter("SerialNumber", "");
    query.setParameter("ScheduleTime", "");
    query.setParameter("f", "1");
    query.get();
    System.out.println(query.getStatus());
    System.out.println(query.getResponseText());
  }
}
