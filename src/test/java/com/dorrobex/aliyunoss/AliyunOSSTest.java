/*
 * Tests the AliyunOSS module against OssStandIn, an OSS imitation on a loopback port that accepts
 * only the key pair myKeyId and mySecret. Before each test, a fresh server, web view and module
 * are set up, and a.txt holding "hello oss" is written to the app's files folder. Helpers call the
 * module's jsmethod_ methods with contexts built by Answers and return the next {ret, err}
 * callback. All uploads and downloads use the single key dir/a in mybucket.
 */
package com.dorrobex.aliyunoss;

import static com.dorrobex.Answers.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorrobex.Answers;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockWebServer;
import oss.OssStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AliyunOSSTest {
	private MockWebServer server;
	private String endpoint;
	private Application app;
	private UZWebView webView;
	private AliyunOSS module;
	/**
	 * JUnit makes a new instance for each test, so no callback left over from one test reaches
	 * another.
	 */
	private Answers answers = new Answers();

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port, which the next line reads back to build the endpoint.
		server = OssStandIn.start(0, "myKeyId", "mySecret");
		endpoint = "http://127.0.0.1:" + server.getPort();
		app = RuntimeEnvironment.getApplication();
		webView = new UZWebView(app);
		module = new AliyunOSS(webView);
		// These are 9 bytes, the contentLength the download test expects.
		Files.write(new File(app.getFilesDir(), "a.txt").toPath(), "hello oss".getBytes("UTF-8"));
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private void init(String secret) throws Exception {
		module.jsmethod_initOSSClient(call(webView, "{accessKeyId: 'myKeyId', accessKeySecret: '" + secret
				+ "', endpoint: '" + endpoint + "'}", answers));
		assertTrue(answers.next()[0].getBoolean("status"));
	}

	private JSONObject[] upload(String file) throws Exception {
		module.jsmethod_upload(call(webView, "{bucketName: 'mybucket', objectKey: 'dir/a', file: '" + file + "'}", answers));
		return answers.next();
	}

	private JSONObject[] download(String more) throws Exception {
		// more is spliced inside the object literal, so it must begin with a comma, as ", process:
		// ..." does.
		module.jsmethod_download(call(webView, "{bucketName: 'mybucket', objectKey: 'dir/a', saveFileName: 'fs://b'" + more + "}", answers));
		return answers.next();
	}

	@Test
	public void uploadWithKeyPairAnswersRequestIdAndEtag() throws Exception {
		init("mySecret");
		JSONObject ret = upload("fs://a.txt")[0];
		assertEquals("complete", ret.getString("oper"));
		assertEquals(32, ret.getString("requestId").length());
		assertEquals("337B33C02F89493026843983FF272A30", ret.getString("etag"));
	}

	@Test
	public void uploadWithWrongSecretAnswersSignatureDoesNotMatch() throws Exception {
		init("wrongSecret");
		JSONObject[] answer = upload("fs://a.txt");
		assertNull(answer[0]);
		assertEquals("SignatureDoesNotMatch", answer[1].getString("code"));
		assertTrue(answer[1].getString("msg").contains("signature"));
		assertEquals(32, answer[1].getString("requestId").length());
		// hostId echoes the Host header the request was sent with, which is the endpoint's host
		// and port.
		assertEquals("127.0.0.1:" + server.getPort(), answer[1].getString("hostId"));
	}

	@Test
	public void serverUrlSignsEveryRequest() throws Exception {
		module.jsmethod_initOSSClient(call(webView, "{serverUrl: '" + endpoint + "/sign', endpoint: '" + endpoint + "'}", answers));
		assertTrue(answers.next()[0].getBoolean("status"));
		assertEquals("complete", upload("fs://a.txt")[0].getString("oper"));
		// takeRequest yields requests in arrival order, so the first recorded request is the sign
		// call, which means init sent none, and the PUT it signed comes second.
		assertEquals("/sign", server.takeRequest().getPath());
		assertEquals("/mybucket/dir/a", server.takeRequest().getPath());
	}

	@Test
	public void downloadSavesTheObject() throws Exception {
		init("mySecret");
		upload("fs://a.txt");
		JSONObject ret = download("")[0];
		File saved = new File(app.getFilesDir(), "b");
		assertEquals("complete", ret.getString("oper"));
		assertEquals(saved.getPath(), ret.getString("path"));
		assertEquals(9, ret.getInt("contentLength"));
		assertArrayEquals("hello oss".getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void downloadWithProcessSavesTheResizedPicture() throws Exception {
		init("mySecret");
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "p.png"));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		upload("fs://p.png");
		// Resizing 200x100 to width 50 keeps the ratio: the scale is 50/200 = 0.25, so the height
		// becomes 25.
		download(", process: 'image/resize,w_50'");
		Bitmap saved = BitmapFactory.decodeFile(new File(app.getFilesDir(), "b").getPath());
		assertEquals(50, saved.getWidth());
		assertEquals(25, saved.getHeight());
	}

	@Test
	public void downloadOfMissingKeyAnswersNoSuchKey() throws Exception {
		init("mySecret");
		assertEquals("NoSuchKey", download("")[1].getString("code"));
	}

	@Test
	public void deleteObjectRemovesTheObject() throws Exception {
		init("mySecret");
		upload("fs://a.txt");
		module.jsmethod_deleteObject(call(webView, "{bucketName: 'mybucket', objectKey: 'dir/a'}", answers));
		assertTrue(answers.next()[0].getBoolean("status"));
		assertEquals("NoSuchKey", download("")[1].getString("code"));
	}
}
