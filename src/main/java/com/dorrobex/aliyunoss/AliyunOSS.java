/*
 * Bridges script calls to the Alibaba Cloud OSS Android SDK. initOSSClient builds one shared
 * client on a background thread, and upload, download and deleteObject reuse that client and
 * report back through the module context. Until initialization has run, mOssClient is null and
 * those three methods return without any callback. Credentials come either from a plain key pair
 * or, when serverUrl is given, from a signer that posts each string to be signed to that server
 * synchronously over OkHttp.
 */
package com.dorrobex.aliyunoss;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AliyunOSS extends UZModule {
	/**
	 * Written by initOSSClient on a worker thread and read by every other entry point.
	 */
	private OSS mOssClient;
	boolean isSuccess = false;

	public AliyunOSS(UZWebView webView) {
		super(webView);
	}

	/**
	 * Reads all parameters and builds the client off the calling thread, then reports through the
	 * boolean callback, so the script sees {"status": true} once the client exists.
	 */
	public void jsmethod_initOSSClient(final UZModuleContext moduleContext) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String accessKeyId = moduleContext.optString("accessKeyId");
				String accessKeySecret = moduleContext
						.optString("accessKeySecret");
				String endpoint = moduleContext.optString("endpoint");
				String serverUrl = moduleContext.optString("serverUrl");// 联网请求后台服务用

				OSSCredentialProvider credentialProvider;
				// A non-empty serverUrl takes precedence: the key pair is then ignored and every
				// signature is delegated to the server.
				if (!TextUtils.isEmpty(serverUrl)) {
					credentialProvider = new OSSCustomSignerCredentialProvider() {
						@Override
						public String signContent(String content) {
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("signContent", content);
							return requestPostBySyn(serverUrl, hashMap);
						}
					};
				} else {
					credentialProvider = new OSSPlainTextAKSKCredentialProvider(
							accessKeyId, accessKeySecret);
				}

				// Replaces any earlier client, so calling initialization again switches endpoint
				// and credentials for all later requests.
				mOssClient = new OSSClient(mContext.getApplicationContext(),
						endpoint, credentialProvider);
				if (null != mOssClient) {
					callback(moduleContext, true);
				} else {
					callback(moduleContext, false);
				}
			}
		}).start();
	}

	/**
	 * The file parameter goes through makeRealPath before the put is queued; on success the script
	 * receives oper "complete" with the request id and ETag.
	 */
	public void jsmethod_upload(final UZModuleContext moduleContext) {
		if (null != mOssClient) {
			String bucketName = moduleContext.optString("bucketName");
			String objectKey = moduleContext.optString("objectKey");
			String filePath = moduleContext.optString("file");
			filePath=moduleContext.makeRealPath(filePath);
			PutObjectRequest put = new PutObjectRequest(bucketName, objectKey,
					filePath);
			mOssClient.asyncPutObject(put,
					new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
						@Override
						public void onSuccess(PutObjectRequest request,
								PutObjectResult result) {
							JSONObject ret = new JSONObject();
							try {
								ret.put("oper", "complete");
								ret.put("requestId", result.getRequestId());
								ret.put("etag", result.getETag());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							callback(moduleContext, ret, null);
						}

						@Override
						public void onFailure(PutObjectRequest request,
								ClientException clientException,
								ServiceException serviceException) {
							// The two checks are independent, so when both exceptions are set the
							// script receives two error callbacks, a generic one and then one with
							// the service details.
							JSONObject err;
							// Request exception
							if (clientException != null) {
								// Client exception
								clientException.printStackTrace();
								err = new JSONObject();
								try {
									err.put("msg", "upload failed");
									callback(moduleContext, null, err);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if (serviceException != null) {
								err = new JSONObject();
								try {
									err.put("code", serviceException.getErrorCode());
									err.put("msg", serviceException.getMessage());
									err.put("requestId",
											serviceException.getRequestId());
									err.put("hostId", serviceException.getHostId());
									callback(moduleContext, null, err);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
		}
	}

	/**
	 * Routes results of upload and download through moduleContext.error: success passes ret with a
	 * null err, failure passes a null ret with err, both with false as the last argument.
	 */
	public void callback(UZModuleContext moduleContext, JSONObject ret,
			JSONObject err) {
		moduleContext.error(ret, err, false);
	}

	/**
	 * An optional process string is attached as the x-oss-process setting; the save path is
	 * resolved up front and captured for the asynchronous callback.
	 */
	public void jsmethod_download(final UZModuleContext moduleContext) {
		if (null != mOssClient) {
			String bucketName = moduleContext.optString("bucketName");
			String objectKey = moduleContext.optString("objectKey");
			String process = moduleContext.optString("process");// 图片处理策略
			final String saveFileName = moduleContext.makeRealPath(moduleContext.optString("saveFileName"));// 下载图片的存储路径
			GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
			if (!TextUtils.isEmpty(process)) {
				get.setxOssProcess(process);
			}
			mOssClient.asyncGetObject(get,
					new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
						@Override
						public void onSuccess(GetObjectRequest request,
								GetObjectResult result) {
							// 请求成功
							// Both streams are opened inside onSuccess and closed when the copy ends or
							// fails.
							try (FileOutputStream output = new FileOutputStream(saveFileName);
									InputStream inputStream = result.getObjectContent()) {
								// Copies the object in 2048-byte chunks while summing the bytes
								// written, e.g. a 5000-byte object read as 2048, 2048 and 904
								// gives contentLength 5000.
								byte[] buffer = new byte[2048];
								int len;
								int contentLen = 0;
								JSONObject ret = new JSONObject();
								try {
									ret.put("oper", "complete");
									ret.put("path", saveFileName);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								while ((len = inputStream.read(buffer)) != -1) {
									// buffer中取出数据写到本地文件
									output.write(buffer, 0, len);
									contentLen += len;
								}
								try {
									ret.put("contentLength", contentLen);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								callback(moduleContext, ret, null);
							} catch (IOException e) {
								e.printStackTrace();
								JSONObject err = new JSONObject();
								try {
									err.put("code", -1);
									err.put("msg", e.getMessage());
									callback(moduleContext, null, err);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(GetObjectRequest request,
								ClientException clientException,
								ServiceException serviceException) {
							JSONObject err;
							// 请求异常
							if (clientException != null) {
								// 本地异常`如网络异常等
								clientException.printStackTrace();
								err = new JSONObject();
								try {
									err.put("msg", "download failed");
									callback(moduleContext, null, err);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							if (serviceException != null) {
								// 服务异常
								err = new JSONObject();
								try {
									err.put("code", serviceException.getErrorCode());
									err.put("msg", serviceException.getMessage());
									err.put("requestId",
											serviceException.getRequestId());
									err.put("hostId", serviceException.getHostId());
									callback(moduleContext, null, err);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
		}
	}

	/**
	 * Both names must be non-empty, otherwise nothing is sent and no callback fires; the outcome
	 * reaches the script only as true or false, without exception details.
	 */
	public void jsmethod_deleteObject(final UZModuleContext moduleContext) {
		if (null != mOssClient) {
			final String bucketName = moduleContext.optString("bucketName");
			final String objectKey = moduleContext.optString("objectKey");
			if (!TextUtils.isEmpty(bucketName) && !TextUtils.isEmpty(objectKey)) {
				DeleteObjectRequest delete = new DeleteObjectRequest(bucketName,
						objectKey);
				mOssClient
						.asyncDeleteObject(
								delete,
								new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
									@Override
									public void onFailure(
											DeleteObjectRequest request,
											ClientException clientException,
											ServiceException serviceException) {
										callback(moduleContext, false);
									}

									@Override
									public void onSuccess(
											DeleteObjectRequest request,
											DeleteObjectResult result) {
										callback(moduleContext, true);
									}
								});
			}
		}
	}

	/**
	 * Wraps the flag as {"status": flag} and also passes the flag as the second argument of
	 * success.
	 */
	public void callback(UZModuleContext moduleContext, boolean status) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", status);
			moduleContext.success(ret, status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 同步post请求提交表单
	 *
	 */
	private String requestPostBySyn(String reqUrl, HashMap<String, String> paramsMap) {
		// A fresh client is built for every call, with 10-second connect, read and write timeouts.
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(10, TimeUnit.SECONDS)
				.build();
		try {
			StringBuilder tempParams = new StringBuilder();
			int pos = 0;
			// Builds a form-style body of key=value pairs joined by "&", with only the values
			// URL-encoded as UTF-8; for the single entry from signContent this yields
			// "signContent=" followed by the encoded text.
			for (String key : paramsMap.keySet()) {
				if (pos > 0) {
					tempParams.append("&");
				}
				tempParams.append(String.format("%s=%s", key,
						URLEncoder.encode(paramsMap.get(key), "utf-8")));
				pos++;
			}
			String params = tempParams.toString();
			RequestBody body = RequestBody.create(MediaType
					.parse("text/plain; charset=utf-8"), params);
			Request request = addHeaders().url(reqUrl).post(body).build();
			Call call = okHttpClient.newCall(request);
			Response response = call.execute();
			// Only a successful status returns the body text; otherwise the response is closed and
			// null is returned, as it is after any exception.
			if (response.isSuccessful()) {
				return response.body().string();
			}
			response.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Every request carries the same fixed headers plus the device model and OS release read from
	 * Build.
	 */
	private Request.Builder addHeaders() {
		return new Request.Builder()
				.addHeader("Connection", "keep-alive").addHeader("platform", "2")
				.addHeader("phoneModel", Build.MODEL)
				.addHeader("systemVersion", Build.VERSION.RELEASE)
				.addHeader("appVersion", "3.2.0");
	}
}
