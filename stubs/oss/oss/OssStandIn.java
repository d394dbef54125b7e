// Stand-in for Aliyun OSS and for the app's signing backend (the serverUrl of AliyunOSS.initOSSClient),
// on one loopback port with one accessKeyId and accessKeySecret: PUT, GET and DELETE of /bucket/key,
// checked as OSS checks them, GET's x-oss-process=image/resize, and POST /sign.
// Run: main PORT ACCESS_KEY_ID ACCESS_KEY_SECRET
package oss;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class OssStandIn extends Dispatcher {
	private final String accessKeyId;
	private final String accessKeySecret;
	private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

	public OssStandIn(String accessKeyId, String accessKeySecret) {
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
	}

	/** Port 0 takes a free port. */
	public static MockWebServer start(int port, String accessKeyId, String accessKeySecret) throws IOException {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new OssStandIn(accessKeyId, accessKeySecret));
		server.start(InetAddress.getByName("127.0.0.1"), port);
		return server;
	}

	public static void main(String[] args) throws IOException {
		MockWebServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("OSS stand-in: endpoint http://127.0.0.1:" + server.getPort()
				+ ", serverUrl http://127.0.0.1:" + server.getPort() + "/sign");
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		HttpUrl url = request.getRequestUrl();
		String method = request.getMethod();
		try {
			if (method.equals("POST") && url.encodedPath().equals("/sign")) {
				String content = URLDecoder.decode(request.getBody().readUtf8().replaceFirst("^signContent=", ""), "UTF-8");
				return new MockResponse().setBody("OSS " + accessKeyId + ":" + sign(content));
			}
			String object = "/" + String.join("/", url.pathSegments());
			String process = url.queryParameter("x-oss-process");
			String authorization = request.getHeader("Authorization");
			if (authorization == null || !authorization.startsWith("OSS " + accessKeyId + ":")) {
				return error(request, requestId, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
			}
			// Only the signature is compared here; the signed Date header is never checked against
			// the clock, unlike OSS, which rejects a request whose Date is too far off with
			// RequestTimeTooSkewed.
			if (!authorization.equals("OSS " + accessKeyId + ":" + sign(stringToSign(request, object, process)))) {
				return error(request, requestId, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
			}
			if (method.equals("PUT")) {
				byte[] body = request.getBody().readByteArray();
				// Any bucket name is accepted here, unlike OSS, which answers NoSuchBucket for a
				// bucket that does not exist.
				objects.put(object, body);
				return ok(requestId, body).setBody("");
			}
			if (method.equals("DELETE")) {
				objects.remove(object);
				return new MockResponse().setResponseCode(204).setHeader("x-oss-request-id", requestId);
			}
			byte[] body = objects.get(object);
			if (body == null) {
				return error(request, requestId, 404, "NoSuchKey", "The specified key does not exist.");
			}
			if (process != null) {
				body = resize(body, process);
				if (body == null) {
					return error(request, requestId, 400, "InvalidArgument", "The process " + process + " is not supported.");
				}
			}
			return ok(requestId, body);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** VERB, Content-MD5, Content-Type, Date, the x-oss- headers, then the resource. */
	private static String stringToSign(RecordedRequest request, String object, String process) {
		StringBuilder content = new StringBuilder(request.getMethod()).append('\n');
		for (String name : new String[] {"Content-MD5", "Content-Type", "Date"}) {
			String value = request.getHeader(name);
			content.append(value == null ? "" : value).append('\n');
		}
		TreeMap<String, String> ossHeaders = new TreeMap<String, String>();
		for (String name : request.getHeaders().names()) {
			if (name.toLowerCase().startsWith("x-oss-")) {
				ossHeaders.put(name.toLowerCase(), request.getHeader(name).trim());
			}
		}
		for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
			content.append(header.getKey()).append(':').append(header.getValue()).append('\n');
		}
		content.append(object);
		if (process != null) {
			content.append("?x-oss-process=").append(process);
		}
		return content.toString();
	}

	private String sign(String content) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(accessKeySecret.getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes("UTF-8")));
	}

	private static MockResponse ok(String requestId, byte[] body) throws Exception {
		StringBuilder etag = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
			etag.append(String.format("%02X", b));
		}
		return new MockResponse().setHeader("x-oss-request-id", requestId)
				.setHeader("ETag", etag.append('"').toString()).setBody(new Buffer().write(body));
	}

	private static MockResponse error(RecordedRequest request, String requestId, int status, String code, String message) {
		return new MockResponse().setResponseCode(status).setHeader("x-oss-request-id", requestId)
				.setHeader("Content-Type", "application/xml")
				.setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
						+ "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + request.getHeader("Host")
						+ "</HostId>\n</Error>\n");
	}

	/** image/resize with w_N, h_N or both: the picture scaled to fit, in its own format; null for any other rule. */
	private static byte[] resize(byte[] picture, String process) throws IOException {
		if (!process.matches("image/resize(,[wh]_[1-9][0-9]*)+")) {
			return null;
		}
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(picture));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext()) {
			return null;
		}
		ImageReader reader = readers.next();
		reader.setInput(in);
		BufferedImage image = reader.read(0);
		double scale = Double.MAX_VALUE;
		for (String param : process.substring("image/resize,".length()).split(",")) {
			int size = Integer.parseInt(param.substring(2));
			scale = Math.min(scale, (double) size / (param.charAt(0) == 'w' ? image.getWidth() : image.getHeight()));
		}
		BufferedImage scaled = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)),
				Math.max(1, (int) Math.round(image.getHeight() * scale)),
				image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, reader.getFormatName(), out);
		return out.toByteArray();
	}
}
