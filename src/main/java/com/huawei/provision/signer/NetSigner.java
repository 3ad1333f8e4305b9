/*
 * Sends one signing request to an HTTP service: it serializes the parameter map to JSON, POSTs it
 * to the configured URL, and keeps the reply body as a UTF-8 string. request() reports success
 * only as a boolean. getResponse() gives the body afterwards and stays null until a request has
 * read one. Both password entries are left out of the logged copy of the parameters but are sent
 * in the request body.
 */
package com.huawei.provision.signer;

import com.huawei.provision.lib.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 网络签名类
 *
 */
public class NetSigner {
    private static final Logger LOG = LogManager.getLogger(NetSigner.class);

    /**
     * Used for both the connect and read timeouts, in milliseconds (10 seconds each).
     */
    private static final int MAX_TIMEOUT = 10000;

    private Map<String, Object> requestParams;

    private String response;

    private String urlStr;

    /**
     * 网络签名类构造函数
     *
     * @param urlStr 签名服务器地址
     * @param requestParams 签名请求参数
     */
    public NetSigner(String urlStr, Map<String, Object> requestParams) {
        this.requestParams = requestParams;
        this.urlStr = urlStr;
    }

    /**
     * 请求签名，将网络返回值保存到{@code response}。
     *
     * @see NetSigner#getResponse() NetSigner#getResponse()
     * @return 获取返回值结果
     */
    public boolean request() {
        HttpURLConnection urlConnection;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlStr);
            // A URL whose connection is not HTTP or HTTPS, such as a file URL, makes the method
            // return false before anything is sent.
            if (url.openConnection() instanceof HttpURLConnection) {
                urlConnection = (HttpURLConnection)url.openConnection();
            } else {
                return false;
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(MAX_TIMEOUT);
            urlConnection.setReadTimeout(MAX_TIMEOUT);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            // The full map, including both password fields, is serialized for the request body.
            String params = Utils.GSON.toJson(requestParams);

            // 日志中不输出密码相关参数
            Map<String, Object> copy = new HashMap<>(requestParams);
            // Removing the keys from a copy keeps them in the map that is sent. The key names must
            // match those that ProvisionSigner.generateRequestParams puts in the map.
            copy.remove("encryptedPassword");
            copy.remove("passwordDigest");
            LOG.info("request params: {}", Utils.GSON.toJson(copy));

            byte[] paramBytes = params.getBytes(StandardCharsets.UTF_8);
            // The body is written before the reply is read. HttpURLConnection throws an
            // IOException from getInputStream for error status codes, which ends up as a false
            // return.
            urlConnection.connect();
            outputStream = urlConnection.getOutputStream();
            outputStream.write(paramBytes);
            outputStream.flush();

            inputStream = urlConnection.getInputStream();
            response = new String(Utils.readFully(inputStream), StandardCharsets.UTF_8);
            return true;
        } catch (MalformedURLException | ProtocolException e) {
            LOG.error("Failed to request: " + e.getMessage());
        } catch (IOException e) {
            LOG.error("Failed to handle request io: " + e.getMessage());
        } finally {
            // Both streams are closed on success and on failure, whichever of them was opened.
            Utils.closeQuietly(outputStream);
            Utils.closeQuietly(inputStream);
        }
        return false;
    }

    /**
     * 获取{@code request}接口的请求结果
     *
     * @see NetSigner#request() NetSigner#request()
     * @see ProvisionSigner#getVerifiedSignInner(Map) ProvisionSigner#getVerifiedSignInner(Map)
     * @return 请求结果
     */
    public String getResponse() {
        return response;
    }
}
