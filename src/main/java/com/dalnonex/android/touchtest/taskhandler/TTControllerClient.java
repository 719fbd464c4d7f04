/*
 * Client for a controller server that fetches data from it and posts data to it for one agent. The
 * constructor builds one query URL per server method from the base URL and the agent token, and
 * each public method adds the session ID to one of them. Fetches go through readBody, which asks
 * for gzip and decodes the reply as text. Posts go through postCollection and postEncrypted: the
 * maps become JSON, the JSON is gzipped, and the result is encrypted with an 8-byte DES key cut
 * from a SHA-512 digest of device and session data before it is sent. Both paths end in
 * executeWithRetry, which makes up to 30 attempts one second apart and reacts to 401 and 410
 * replies by showing an alert or relaunching the device agent. Byte counts of each request and
 * response, headers included, are reported to the network monitors.
 */
package com.dalnonex.android.touchtest.taskhandler;

import android.app.AlertDialog;
import android.os.Build;

import com.dalnonex.lib.json.JsonCodec;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.monitoring.TTNetworkBytesRecvdMonitor;
import com.dalnonex.android.touchtest.monitoring.TTNetworkBytesSentMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TTControllerClient
{
    /**
     * Timeouts apply to both connecting and reading. If every attempt hits the 10000 ms connect
     * timeout, 30 attempts plus 29 one-second pauses come to about 329 seconds before a call gives
     * up. aliveLogInterval is counted in requests, not in time.
     */
    private static final int socketTimeoutMillis = 10000, maxRetries = 30,
                             retryDelayMillis = 1000, aliveLogInterval = 900;
    public static final boolean VERBOSE = false;

    /**
     * These are built once in the constructor and each already holds a query string, so the
     * per-call "&sessionID=" suffix attaches to it as a further parameter.
     */
    private String getTasksURL, getSessionAttributesURL,
                   putTaskResponsesURL, pushTaskDataURL,
                   coordinatorToken, controllerURL;

    /**
     * Picks a new digest offset, and so a new key slice, for every post.
     */
    private Random random = new SecureRandom();
    /**
     * Static, so the count and the alive log every 900 requests cover all instances together.
     */
    private static int requestCount = 0;

    public TTControllerClient(String controllerURLString, String coordinatorToken)
    {
        this.coordinatorToken = coordinatorToken;
        this.controllerURL = controllerURLString;

        // The masked log lines find the token by searching for this exact string with replace.
        // getSessionAttributesURL is the only URL built without it, so it is logged as is.
        String authString = "&agentToken=" + coordinatorToken;
        this.getTasksURL = controllerURLString + "?method=getTasks" + authString;
        this.getSessionAttributesURL = controllerURLString + "?method=getSessionAttributes";
        this.putTaskResponsesURL = controllerURLString + "?method=postTaskResponses" + authString;
        this.pushTaskDataURL = controllerURLString + "?method=pushTaskData" + authString;

        // keep the agent token out of the log
        String maskedAuthString = "&agentToken=****";
        TTLog.log("TTControllerClient.getTasksURLString = " + this.getTasksURL.replace(authString, maskedAuthString));
        TTLog.log("TTControllerClient.getSessionAttributesURLString = " + this.getSessionAttributesURL);
        TTLog.log("TTControllerClient.postTaskResponsesURLString = " + this.putTaskResponsesURL.replace(authString, maskedAuthString));
        TTLog.log("TTControllerClient.pushTaskDataURLString = " + this.pushTaskDataURL.replace(authString, maskedAuthString));
    }

    /**
     * Returns an empty list when the body is null or shorter than 10 characters, such as "[]".
     * Otherwise the JSON array is decoded into Task objects and wrapped by Arrays.asList, so the
     * returned list has a fixed size.
     */
    public Collection<Task> getTasks(String sessionID) throws Exception
    {
        URL u = null;
        try {
            u = new URL(getTasksURL + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + controllerURL, e);
            throw new RuntimeException(e);
        }

        String jsonString = readBody(u);
        if (jsonString == null || jsonString.length() < 10)
            return new ArrayList<Task>(); // empty, no tasks

        JsonCodec json = new JsonCodec();
        Task[] tasks = json.fromJson(jsonString, Task[].class);
        return Arrays.asList(tasks);
    }

    /**
     * Returns the raw body text, or null when executeWithRetry returns no response.
     */
    public String getSessionAttributes(String sessionID) throws Exception {
        URL u = null;

        try {
            u = new URL(getSessionAttributesURL + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + controllerURL, e);

            throw new RuntimeException(e);
        }

        return readBody(u);
    }

    /**
     * responses must be non-null here, because size() is called on it before postCollection runs.
     */
    public void putTaskResponses(Collection<Map<String, Object>> responses, String sessionID) throws Exception
    {
        URL u = null;
        try {
            u = new URL(putTaskResponsesURL + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + controllerURL, e);
            throw new RuntimeException(e);
        }
        TTLog.log("Number of responses to post: " + responses.size());
        postCollection(u, responses, sessionID);
    }

    /**
     * Follows the same path as putTaskResponses but targets the pushTaskData method; a null
     * collection is sent as the text "<null>".
     */
    public void pushTaskData(Collection<Map<String, Object>> responses, String sessionID) throws Exception
    {
        URL u = null;

        try {
            u = new URL(pushTaskDataURL + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + controllerURL, e);

            throw new RuntimeException(e);
        }

        postCollection(u, responses, sessionID);
    }

    /**
     * Sends a GET that accepts gzip, records the bytes received and returns the body as text. It
     * returns null when executeWithRetry gives no response, which happens on a 410 reply or on an
     * SSL error with no response.
     */
    private String readBody(URL url) throws IOException
    {
        HttpGet req = new HttpGet(url.toString());
        req.addHeader("Accept-Encoding", "gzip");
        HttpResponse resp = executeWithRetry(req);
        if (resp == null)
            return null; // 410 or SSL error: no body
        HttpEntity entity = resp.getEntity();
        
        // Received bytes are estimated as the entity's content length plus headerSize of the
        // response headers.
        int len = headerSize(resp.getAllHeaders());
        TTNetworkBytesRecvdMonitor.updateDataRecvdByTTD((int)entity.getContentLength() + len);

        try {
            boolean isGzipEncoded = false;
            // Only the exact value "gzip" triggers decompression, through GZIPInputStream using
            // the declared charset or UTF-8. Any other body is decoded by EntityUtils.
            Header encodingHeader = resp.getFirstHeader("Content-Encoding");
            if (encodingHeader != null)
                isGzipEncoded = encodingHeader.getValue().equals("gzip");
            
            String jsonData = null;
            if (isGzipEncoded) {
                GZIPInputStream in = new GZIPInputStream(entity.getContent());
                try {
                    String charset = EntityUtils.getContentCharSet(entity);
                    jsonData = IOUtils.toString(in, charset != null ? charset : "UTF-8");
                } finally {
                    in.close();
                }
            } else {
                jsonData = EntityUtils.toString(entity);
            }

            // An empty JSON array is the usual idle reply, so it is not logged.
            if (! "[]".equals(jsonData)) TTLog.log("Server response body: " + jsonData);
            return jsonData;
        } finally {
            // Releases the entity's content even when decoding throws, so the response is not left
            // with unread data.
            entity.consumeContent();
        }
    }
    
    /**
     * A null collection is sent as the literal text "<null>" instead of JSON.
     */
    private void postCollection(URL url, Collection<Map<String, Object>> objects, String sessionID)
    throws IOException {
        JsonCodec jsonCodec = new JsonCodec();
        String json = objects == null ? "<null>" : jsonCodec.toJson(objects);
        postEncrypted(url, json, sessionID);
    }
    
    /**
     * Order matters here: the body is gzipped first and then encrypted, so the Content-Encoding
     * header describes the compressed data underneath the cipher, not the bytes on the wire.
     */
    private void postEncrypted(URL url, String postBody, String sessionID)
    throws IOException {
        byte[] compressed = null;
        boolean isGzipEncoded = true;
        compressed = gzip(postBody);
        
        // Falls back to the raw bytes of the body, with no Content-Encoding header, when gzip
        // returns null or returns no bytes for a non-empty body.
        if ((compressed == null) || ((compressed.length == 0) && (postBody.length() > 0))) {
            TTLog.log("Compression failed. Sending non-compressed data to server.");
            compressed = postBody.getBytes();
            isGzipEncoded = false;
        }
        
        byte[] encrypted = null;
        int kpos = 0;
        
        try {
            // The key material is the SHA-512 digest of the device model, the OS release, the
            // coordinator token and the session ID joined together, so a change in any of the four
            // gives a different key.
            String verId = Build.MODEL + Build.VERSION.RELEASE;
            String s = verId + coordinatorToken + sessionID;
            byte[] keyBytes = sha512(s);
            
            int keyLength = keyBytes.length; // 64 bytes
            // SHA-512 yields 64 bytes, so kpos is drawn from 0 to 55 and the 8-byte slice always
            // fits; for example, kpos 55 copies bytes 55 to 62.
            kpos = random.nextInt(keyLength - 8);
            byte[] desKey = new byte[8];
            System.arraycopy(keyBytes, kpos, desKey, 0, 8);
            
            encrypted = encryptDes(desKey, compressed);
        }
        catch (GeneralSecurityException e) {
            TTLog.log("Encryption failed.", e);
            IOException ex = new IOException("Encryption failed");
            ex.initCause(e);
            throw ex;
        }
        
        HttpPost post = new HttpPost(url.toString());
        post.setHeader("Content-Type", "application/json");
        if (isGzipEncoded) {
            post.setHeader("Content-Encoding", "gzip");
        }
        post.setEntity(new ByteArrayEntity(encrypted));
        // The offset of the key slice travels unencrypted in the X-Kpos header next to the
        // encrypted body.
        post.setHeader("X-Kpos", Integer.toString(kpos));
        
        // update monitoring variable for byte sent by touchtest daemon
        int len = headerSize(post.getAllHeaders()) + encrypted.length;
        // Counted once, before sending, so retries are not added again; only the headers set here
        // are included.
        TTNetworkBytesSentMonitor.updateDataSentByTTD(len);
        
        // Send the request
        executeWithRetry(post);
    }

    /**
     * Returns the response on 200 or 401 and returns null on 410. It retries on any other status
     * or on an IOException, and throws an IOException once all 30 attempts are used up.
     */
    private HttpResponse executeWithRetry(HttpUriRequest req) throws IOException {
        requestCount++;
        if ((requestCount % aliveLogInterval) == 0)
            TTLog.log("Alive (processed " + requestCount + " requests)");
        
        // add headers
        HttpResponse resp = null;
        HttpClient httpClient = null;
        int retries = 0;
        // The ID is set once, before the loop, so every retry of the same request carries the same
        // X-Confirmation-ID.
        String confirmationID = UUID.randomUUID().toString();
        req.setHeader("X-Confirmation-ID", confirmationID);

        // These parameters are shared by the new DefaultHttpClient that is created on each
        // attempt.
        HttpParams params = new BasicHttpParams();
        params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, socketTimeoutMillis);
        params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, socketTimeoutMillis);

        // retries is incremented in the loop test, so the body runs with values 1 to 30 and only
        // the first attempt skips the pause. Running out of attempts leaves retries at 31.
        while (retries++ < maxRetries) {
            if (retries > 1)
                try { Thread.sleep(retryDelayMillis); } catch (InterruptedException e) { }
            try {
                httpClient = new DefaultHttpClient(params);
                
                try {
                    resp = httpClient.execute(req);
                }
                catch (SSLException sslE) {
                    TTLog.log("SSL Error: " + sslE);
                    // The alert is posted to the UI thread with runOnUiThread, and this thread
                    // then waits socketTimeoutMillis before the status check.
                    TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog alertDialog;
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(TouchTestCache.getInstance().getActivity());
                                alertDialog = builder.setTitle("SSL Error")
                                    .setMessage("SSL is not configured properly on the server. Please contact Example Corp Support.")
                                    .create();
                                alertDialog.show();
                            }
                            catch (Exception e2) {
                                TTLog.log("Failed to show alert.", e2);
                            }
                        }
                    });
                    
                    try { Thread.sleep(socketTimeoutMillis); } catch (InterruptedException e) { }
                }
                
                // A missing response is treated as 410 (SC_GONE), so an SSL failure on the first
                // attempt ends the call with null and may relaunch the device agent.
                int statusCode = (resp != null) ? resp.getStatusLine().getStatusCode() : HttpStatus.SC_GONE;
                if (statusCode != HttpStatus.SC_OK) TTLog.log("HTTP status code: " + statusCode);
                
                switch (statusCode) {
                    case HttpStatus.SC_OK:
                        return resp;
                    // A 401 is logged as the server failing to decrypt the request. It shows a
                    // device-mismatch alert and returns the response without retrying.
                    case HttpStatus.SC_UNAUTHORIZED:
                        TTLog.log("Server decryption failed.");
                        TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog alertDialog;
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(TouchTestCache.getInstance().getActivity());
                                    alertDialog = builder.setTitle("Device Mismatch")
                                        .setMessage("This device's information does not match the server's records.  "+
                                        "Please clear your cookies and try again.  "+
                                        "If this error persists, contact Example Corp Support.")
                                        .create();
                                    alertDialog.show();
                                }
                                catch (Exception e) {
                                    TTLog.log("Failed to show alert.", e);
                                }
                             }
                        });
                        TTLog.logInfo("HTTP request failed.");
                        return resp;
                    case HttpStatus.SC_GONE: // 410 = SC_GONE
                        TTLog.logInfo("Connection or session is no longer valid.  Exiting.");
                        // Relaunches the device agent with the cached session settings unless
                        // shutdown is already under way, then returns null so readBody reports no
                        // body.
                        if (! TTShutdownEvent.getSharedManager().isSystemShuttingDown()) {
                            TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(TouchTestCache.getInstance().getSessionSettings(),
                                    TouchTestCache.getInstance().getActivity());
                        }
                        return null; // error 410 => session may have ended
                    // Any other status, such as 500, leads to another attempt after the one-second
                    // pause.
                    default:
                        TTLog.logInfo("Unexpected status code " + statusCode + "; re-trying.");
                        break;
                }
            }
            catch (IOException e) {
                TTLog.log("HTTP request failed; re-trying.", e);
            }
        }

        // Reached only when every attempt ended in a retry, so the caller gets an IOException.
        if (retries > maxRetries)
            throw new IOException("Network failure: Maximum number of retries exceeded.");

        return resp;
    }

    /**
     * Compresses the string's bytes in the platform default charset. Closing the stream writes the
     * gzip trailer, so the buffer is read only after close.
     */
    private byte[] gzip(String input) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(buf);
        try {
            zip.write(input.getBytes());
            zip.flush();
        } finally { zip.close(); }
        return buf.toByteArray();
    }

    /**
     * Estimates header bytes as name, ": ", value and a line ending for each header; for example,
     * "Content-Encoding: gzip" counts 16 + 2 + 4 + 2 = 24.
     */
    private int headerSize(Header[] headers) {
        int size = 0;
        for (int i = 0; i < headers.length; i++) {
            size += headers[i].getName().length();
            size += 2; // colon and space
            size += headers[i].getValue().length();
            size += 2; // newlines
        }
        return size;
    }

    /**
     * Hashes the UTF-8 bytes, so the digest does not depend on the device's default charset; the
     * result is 64 bytes.
     */
    private byte[] sha512(String input) throws GeneralSecurityException, IOException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        return md.digest(input.getBytes("UTF8"));
    }

    private byte[] encryptDes(byte[] key, byte[] encryptMe)
    throws GeneralSecurityException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");
        // Requests the cipher from the provider registered as "BC". PKCS7 padding rounds up to the
        // 8-byte block, so 20 input bytes give 24, and 16 input bytes also give 24 because a full
        // padding block is added.
        final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "BC");
        byte[] iv = new byte[8];
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        // getOutputSize sizes the buffer for the padded result. update writes the first blocks,
        // and doFinal writes the rest starting at enc_len.
        byte[] etext = new byte[cipher.getOutputSize(encryptMe.length)];
        int enc_len = cipher.update(encryptMe, 0, encryptMe.length, etext, 0);
        cipher.doFinal(etext, enc_len);
        return etext;
    }

}
