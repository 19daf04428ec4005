/*
 * Downloads an app body for a launcher in two phases on a background thread. The first phase posts
 * a form request and parses the XML reply to learn the body URL, file name, size and an embedded
 * Base64 payload. The second phase gets the body in one of three ways, chosen by the loader type:
 * a resumable HTTP download into the download directory, a reflective call into an expansion-file
 * class that reports back through DownloadStateAdapter, or a version check against a body bundled
 * with the app. Other threads drive the task only by changing the shared integer status, which run
 * and the download loop re-check as they go.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Xml;

import com.norratro.config.ClientConstants;
import com.norratro.utils.Base64Decoder;
import com.norratro.utils.Base64Encoder;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.TrackingParams;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;

/**
 * start must be called to run the task on a new thread; calling run directly does the same work on
 * the caller's thread.
 */
public class RoDownloadTask extends ValueHolder implements Runnable {

    /**
     * Package-private, like the next four fields, so that DownloadStateAdapter can write it.
     */
    String localPath;
    String buildNumber;
    int downloadedBytes;
    int bodySize;
    /**
     * 10 after construction, 0 while running, 2 complete, 3 canceled, 4 error, 5 paused, 11
     * waiting, 12 cancel requested, 13 after a successful "roupdate" request, and -1 once a wait
     * is cleared.
     */
    int status;
    private Context context;
    private URL rpkUrl;
    private URL bodyUrl;
    /**
     * Created lazily in start, and only for loader type 1.
     */
    private Object expansionFile = null;
    private String title;
    private String appId;
    private String developer;
    private String requestType;
    private String encryptKey;
    private String bodyFileName;
    private String parsedBody;
    private int errorCode;
    /**
     * 0 means the request phase must still run; 1 means run goes straight to the body download.
     */
    private int phase;
    /**
     * One budget shared by failed info requests in run and by resume retries in downloadBodyFile.
     */
    private int retryCount;
    /**
     * A "trial" request is sent to the server as "install" with an extra trial=1 form field.
     */
    private boolean trialMode;

    public RoDownloadTask(Context context, URL rpkUrl, String appId,
            String buildNumber, String title, String developer,
            String encryptKey, String requestType) {
        setValue(2);
        this.rpkUrl = rpkUrl;
        this.appId = appId;
        this.title = title;
        this.developer = developer;
        this.requestType = requestType;
        this.buildNumber = buildNumber;
        this.encryptKey = encryptKey;
        this.bodySize = -1;
        this.bodyFileName = "";
        this.parsedBody = "";
        this.downloadedBytes = 0;
        this.status = 10;
        this.context = context;
        this.phase = 0;
        this.retryCount = 10;
        this.trialMode = false;
        // requestType must not be null here, or the constructor throws.
        if (this.requestType.equals("trial")) {
            this.trialMode = true;
            this.requestType = "install";
        }
    }

    /**
     * Returns an open connection whose form body has already been written, so the caller only
     * reads the response. It returns null if any step throws.
     */
    private HttpURLConnection postRoRequest(String requestStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) this.rpkUrl.openConnection();

            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(true);
            if (conn instanceof HttpsURLConnection) {
                // Only HTTPS connections get a Cookie header, read from preferences with a fixed
                // fallback.
                String cookieStr = PrefsUtil.getPref(this.context, "local_lsik",
                        "nvme0oda4tyu3gjs");
                conn.setRequestProperty("Cookie", cookieStr);
            }

            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(requestStr);
            dos.flush();
            dos.close();

        } catch (Exception e) {
            String logStr = "getDownloadRoConnection error:" + e.toString();
            conn = null;
            return conn;
        }
        return conn;
    }

    /**
     * Called from this class and through the adapter. It overwrites any earlier error code, so the
     * last failure wins.
     */
    void fail(int code) {
        this.status = 4; // Download Error
        this.errorCode = code;
    }

    /**
     * Returns 0 on success, 1310720 when acDrm's count is not 1, and otherwise a code built in the
     * catch block. Fields it fills before a failure keep their values.
     */
    private int parseRoXml(String xmlStr) {
        String codeStr = null;
        int ret = 0;
        XmlPullParser xpp = Xml.newPullParser();

        try {
            xpp.setInput(new StringReader(xmlStr));
            // True only between the start and end tags of acDrmContents, so only text inside that
            // element is decoded.
            boolean codeStrTag = false;
            while (true) {
                int eventType = xpp.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    ret = 0;
                    break;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    String tagStr = xpp.getName();
                    if (tagStr.equals("acDrm")) {
                        String cntStr = xpp.getAttributeValue(null, "count");
                        // A missing count attribute makes parseInt throw, so the catch block
                        // handles it instead of this check.
                        if (Integer.parseInt(cntStr) != 1) {
                            ret = 1310720;
                            break;
                        }
                    } else if (tagStr.equals("acDrmContents")) {
                        int numAttr = xpp.getAttributeCount();
                        for (int i = 0; i < numAttr; ++i) {
                            String attrStr = xpp.getAttributeName(i);
                            String attrValue = xpp.getAttributeValue(i);
                            if (attrStr.equals("bodyUrl")) {
                                this.bodyUrl = new URL(attrValue);
                            } else if (attrStr.equals("bodyName")) {
                                // The app id and ".rpk" are appended to the server's name, for
                                // example "body" and app id "77" give "body77.rpk".
                                String fileName = attrValue + this.appId
                                        + ".rpk";
                                if (!isInsideDownloadDir(fileName)) {
                                    throw new IOException("invalid bodyName");
                                }
                                this.bodyFileName = fileName;
                            } else if (attrStr.equals("bodySize")) {
                                this.bodySize = Integer.parseInt(attrValue);
                            }
                        }
                        codeStrTag = true;
                    } else if (tagStr.equals("header")) {
                        codeStr = xpp.getAttributeValue(null, "code");
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagStr = xpp.getName();
                    if (tagStr.equals("acDrmContents")) {
                        codeStrTag = false;
                    }
                } else if (eventType == XmlPullParser.TEXT && codeStrTag) {
                    Base64Decoder decoder = new Base64Decoder();
                    byte[] body = decoder.decode(xpp.getText());
                    this.parsedBody = new String(body, "UTF-8");
                }
            }

        } catch (Exception e) {
            // ret is still 0 here, because both paths that set it leave the loop without throwing.
            // codeStr is set only if a header tag was read before the failure.
            if (codeStr != null) {
                try {
                    byte[] b = codeStr.getBytes("UTF-8");
                    if (b.length < 2 || b.length > 3) {
                        ret = 0x0;
                    } else {
                        // For a header code "E12", 'E' is 69 and 69 << 8 gives 17664, plus 12
                        // gives 17676. The base value added below then gives 1393932.
                        ret += b[0] << 8;
                        ret += Integer.parseInt(codeStr.substring(1));
                    }
                } catch (Exception e1) {
                    String logStr = "parseROXm code error:" + e1.getMessage();
                    ret = 0x0;
                }
                String logStr = "parseROXml code ecode:" + e.getMessage();
                ret += 1376256; // ro parse error
            } else {
                String logStr = "parseROXml ecode:" + e.getMessage();
                ret = 1441792;
            }
        }
        return ret;
    }

    /**
     * Accepts the name only if some parent of its canonical path equals the canonical download
     * directory. For example "../x77.rpk" resolves outside the directory and is rejected, and a
     * name that resolves to the directory itself is also rejected because the walk starts at the
     * parent.
     */
    private static boolean isInsideDownloadDir(String fileName) throws IOException {
        String dir = ClientConstants.runtimeDownloadDir;
        File base = new File(dir).getCanonicalFile();
        File target = new File(dir + fileName).getCanonicalFile();
        for (File p = target.getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to the download directory, starting at downloadedBytes so an interrupted
     * transfer can resume. It leaves status 2 on success, 3 after a cancel, 4 on error or 1 after
     * a network failure, or calls run again to restart from the request phase.
     */
    private void downloadBodyFile() {
        RandomAccessFile mfile = null;
        InputStream mStream = null;

        try {
            HttpURLConnection conn = null;

            try {
                try {
                    conn = (HttpURLConnection) this.bodyUrl.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setReadTimeout(30000);
                    // Any status of 4 or more stops the download before it connects, which covers
                    // errors, pause, waiting and a requested cancel.
                    if (this.status >= 4) {
                        return;
                    }

                    // A resume asks only for the bytes after those already on disk. For example,
                    // with 400 bytes on disk it sends "bytes=400-".
                    if (this.downloadedBytes != 0) {
                        String range = "bytes=" + this.downloadedBytes + "-";
                        conn.setRequestProperty("Range", range);
                        String logStr = "connection:" + conn.getRequestProperties();
                        conn.setRequestProperty("If-Range", "example-vendor");
                    }
                } catch (Exception e) {
                    fail(1835008); // ro Download error
                    return;
                }

                conn.connect();
                if (conn.getResponseCode() / 100 != 2) {
                    String logStr = "getResponseCode error:"
                            + conn.getResponseCode();
                    // A 416 is not counted as an error, so the retry check below can still handle
                    // it. Any other non-2xx code fails with 1507328 plus the code, for example 404
                    // gives 1507732.
                    if (conn.getResponseCode() != 416) {
                        fail(1507328 + conn.getResponseCode());
                    }
                }

                // While retries remain, a resume that the server refused or answered with the
                // whole file (200, 416 or 400) starts over from byte 0. It resets phase and status
                // so the recursive run repeats the info request and clears any error set just
                // above.
                if (this.retryCount > 0
                        && this.downloadedBytes != 0
                        && (conn.getResponseCode() == 200
                                || conn.getResponseCode() == 416 || conn
                                .getResponseCode() == 400)) {
                    String logStr = "retry ro request mRoRetryCnt:"
                            + this.retryCount;
                    conn.disconnect();
                    this.retryCount -= 1;
                    this.phase = 0;
                    this.status = 0;
                    this.downloadedBytes = 0;
                    run();
                    return;
                }

                // Reached with a 200 reply to a resume only after the retries are used up.
                if (this.downloadedBytes != 0
                        && conn.getResponseCode() == 200) {
                    fail(1572864); // ro download Range error
                }

                int contentLength = conn.getContentLength();

                RuntimeLog.logDebug("contentLength:" + Integer.toString(contentLength));

                // The length check applies only while still running and when the server sent a
                // length. On a resume the server sends only the part not yet downloaded.
                if (this.status == 0 && contentLength != -1) {
                    // For example, with bodySize 1000 and 400 bytes already written, the server
                    // must report 600.
                    if (this.bodySize - this.downloadedBytes != contentLength) {
                        RuntimeLog.logDebug("download ro request size error");
                        fail(2031616); // ro download size_error
                    }
                }

                try {
                    String logStr = "dl file:"
                            + ClientConstants.runtimeDownloadDir
                            + this.bodyFileName;
                    logStr = "Responsecode:" + conn.getResponseCode();
                    logStr = "header:" + conn.getHeaderFields();

                    mfile = new RandomAccessFile(
                            ClientConstants.runtimeDownloadDir
                                    + (this.bodyFileName), "rw");
                    // Starts writing at the resume offset, so bytes already on disk are kept.
                    mfile.seek(this.downloadedBytes);
                } catch (Exception e) {
                    RuntimeLog.logDebug("Download file access error:" + e.toString());
                    fail(1703936); // file access error
                }

                mStream = conn.getInputStream();
                byte[] buf = new byte[1024];
                while (true) {
                    // The loop re-reads status on every pass, so pause or cancel from another
                    // thread stops it after the current chunk. It also stops once bodySize bytes
                    // have arrived, even if the server sends more.
                    if (this.status == 0 && this.bodySize > this.downloadedBytes) {
                        int i = mStream.read(buf);
                        if (i == -1) {
                            RuntimeLog.logDebug("stream read error");
                            break;
                        }
                        try {
                            mfile.write(buf, 0, i);
                            this.downloadedBytes += i;
                        } catch (Exception e) {
                            RuntimeLog.logDebug("Download disk full");
                            fail(1769472); // File IO Error(disk full)
                        }

                    } else {
                        break;
                    }
                }

                RuntimeLog.logDebug("mSize:" + this.bodySize
                           + " mDownloaded:" + this.downloadedBytes);
                // The stream can end early without an exception, and this catches that case.
                if (this.status == 0 && this.bodySize != this.downloadedBytes) {
                    RuntimeLog.logDebug("size check error");
                    fail(1638400); // ro download size_error
                }

                // A cancel requested during the transfer becomes final only here, after the loop
                // has stopped.
                if (this.status == 12) {
                    RuntimeLog.logDebug("Cancel end");
                    this.status = 3; // Canceled
                }

                if (this.status == 0) {
                    RuntimeLog.logDebug("Download COMPLETE");
                    this.status = 2; // Complete
                }

            } catch (SocketException e) {
                RuntimeLog.logDebug("status:" + this.status + " mSize:" + this.bodySize + 
                           " mDownloaded:" + this.downloadedBytes);
                RuntimeLog.logDebug("SocketException e:" + e.toString());
                // Only a running transfer moves to 1, so an error, pause or cancel set earlier is
                // kept.
                if (this.status == 0) {
                    this.status = 1;
                }
            } catch (Exception e) {
                RuntimeLog.logDebug("status:" + this.status + " mSize:" + this.bodySize + 
                           " mDownloaded:" + this.downloadedBytes);
                RuntimeLog.logDebug("Exception e:" + e.toString());
                if (this.status == 0) {
                    // Any other exception counts as success if every expected byte was already
                    // written.
                    if (this.bodySize == this.downloadedBytes) {
                        this.status = 2;
                    } else {
                        this.status = 1;
                    }
                }
            }

        } finally {
            // Both the file and the stream are closed on every exit, including the early returns
            // and the recursive retry.
            if (mfile != null) {
                try {
                    mfile.close();
                } catch (Exception e) {
                }
            }
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Returns 0 after a good reply has been parsed, or a nonzero error code.
     */
    private int requestRoInfo() {
        try {
            String deviceIdStr = DeviceId.getDeviceId(this.context);
            byte[] keyByteArray = this.encryptKey.getBytes();
            Base64Encoder base64Encoder = new Base64Encoder();
            // The key is Base64-encoded and then URL-encoded, because Base64 output can hold '+',
            // '/' and '=', which have special meaning in form data.
            String encodedKey = base64Encoder.encode(keyByteArray);
            encodedKey = URLEncoder.encode(encodedKey, "UTF-8");

            String requestStr = TrackingParams.getQuery();
            requestStr += "&serviceid=gamecenter";
            requestStr += "&imei=" + deviceIdStr;
            requestStr += "&appid=" + this.appId;
            requestStr += "&buildnum=" + this.buildNumber;
            requestStr += "&encryptkey=" + encodedKey;
            if (this.trialMode) {
                requestStr += "&trial=1";
            }

            HttpURLConnection conn = null;
            // Tries at most five times and waits 300 ms after each failed attempt. A response code
            // of -1 means the reply was not valid HTTP.
            for (int cnt = 5; cnt > 0; cnt--) {
                try {
                    conn = postRoRequest(requestStr);
                    if (conn.getResponseCode() != -1) {
                        break;
                    }
                } catch (Exception e) {
                    String logStr = "***************** Connect exception**************** e:"
                            + e;
                }

                String logStr = "***************** Connect error**************** RetryCnt:"
                        + cnt;
                Thread.sleep(300);
            }

            if (conn.getResponseCode() / 100 != 2) {
                String logStr = "getResponseCode error:"
                        + conn.getResponseCode();
                // For example, a 503 reply returns 1114112 + 503 = 1114615.
                return 1114112 + conn.getResponseCode();
            }

            if (!conn.getContentType().startsWith("text/xml")) {
                String logStr = "getContentType error:" + conn.getContentType();
                return 1179648;
            }

            byte[] recvBuffer = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();

            // A read of 0 also ends the loop, just like the end of the stream.
            while (true) {
                int read = in.read(recvBuffer);
                if (read > 0) {
                    bos.write(recvBuffer, 0, read);
                } else {
                    break;
                }
            }

            // Converts the bytes with the platform default charset.
            String recvData = bos.toString();
            in.close();
            bos.close();
            int result = parseRoXml(recvData);

            if (result != 0) {
                String logStr = "parseROXml error:" + recvData;
                return result;
            }
            return 0;

        } catch (Exception e) {
            String logStr = "ro error:" + e.toString();
            return 1245184; // ro request error
        }
    }

    public final int getBodySize() {
        return this.bodySize;
    }

    public final void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public final float getProgress() {
        // A size that is unknown (-1) or zero gives 0 instead of dividing by zero.
        if (this.bodySize <= 0) {
            return 0.0F;
        }
        // Returns a percentage, for example 512 of 2048 bytes gives 25.0.
        return (float) this.downloadedBytes / this.bodySize * 100.0F;
    }

    public final int getDownloadedBytes() {
        return this.downloadedBytes;
    }

    public final int getStatus() {
        return this.status;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getBodyFileName() {
        return this.bodyFileName;
    }

    public final String getLocalPath() {
        return this.localPath;
    }

    /** The app id (the service keys its queue by it). */
    public final String getAppId() {
        return this.appId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getDeveloper() {
        return this.developer;
    }

    public final String getBuildNumber() {
        return this.buildNumber;
    }

    public final String getRequestType() {
        return this.requestType;
    }

    /**
     * Returns everything up to and including the last '/' of the request URL, for example "a/b/c"
     * gives "a/b/".
     */
    public final String getUrlPath() {
        String urlStr = this.rpkUrl.toString();
        int idx = urlStr.lastIndexOf('/');
        String path = urlStr.substring(0, idx + 1);
        return path;
    }

    public final String getBodyContent() {
        return this.parsedBody;
    }

    /**
     * Marks the task as running before the thread starts, so a cancel that arrives straight away
     * is treated as a request and not as a final cancel.
     */
    public final void start() {
        this.status = 0;
        try {
            if (PackageUtils.getLoaderType(this.context) == 1
                    && this.expansionFile == null) {
                    // Loaded by name, so the loader type 1 path needs this class at runtime. On
                    // failure the expansion object stays null and the error is only logged.
                    Class<?> expansionFileClass = Class.forName("com.norratro.ticket.rpkdata.ExpansionFile");
                    this.expansionFile = expansionFileClass.newInstance();
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("newInstance error", e);
        }
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void pause() {
        this.status = 5;
    }

    public final void cancel() {
        // During a running transfer, cancel only asks the download loop to stop, and that loop
        // then sets 3. In any other state the task is canceled at once.
        if (this.status == 0) {
            this.status = 12;
        } else {
            this.status = 3;
        }
    }

    public final void markWaiting() {
        this.status = 11;
    }

    /**
     * Also called again from downloadBodyFile on a resume retry. It runs on that same thread, with
     * phase reset to 0.
     */
    @Override
    public void run() {
        if (this.encryptKey.equals("signature error")) {
            fail(1966080);
            return;
        }

        if (this.phase == 0) {
            int result = requestRoInfo();

            // A failed request with retries left sets status 1 and leaves phase at 0, so the next
            // run repeats the request. With none left, the request's own error code is kept.
            if (result != 0) {
                this.retryCount -= 1;
                String logStr = "downloadRo error mRoRetryCnt:"
                        + this.retryCount;
                if (this.retryCount > 0) {
                    this.status = 1;
                } else {
                    fail(result);
                }
                return;
            }

            // An "roupdate" only refreshes the info, so the task stops here without downloading a
            // body.
            if (this.requestType.equals("roupdate")) {
                this.status = 13; // roupdate success
                return;
            }
        }

        // Set before the body step so that a later run skips the request phase.
        this.phase = 1;
        this.localPath = ClientConstants.runtimeDownloadDir
                + this.bodyFileName;

        String logStr;
        logStr = "mUrl:" + this.rpkUrl.toString();
        logStr = "mUrlBody:" + this.bodyUrl.toString();
        logStr = "mSize:" + this.bodySize;
        logStr = "mFileName:" + this.bodyFileName;
        logStr = "getUrlPath:" + getUrlPath();
        logStr = "mDownloaded:" + this.downloadedBytes;
        switch (PackageUtils.getLoaderType(this.context)) {
        case 1: // OBB
            try {
                Class<?> expansionFileClass = Class.forName("com.norratro.ticket.rpkdata.ExpansionFile");
                Method downloadBodyMethod = expansionFileClass.getMethod("downloadBody", 
                            Context.class, DownloadCallback.class);
                downloadBodyMethod.invoke(this.expansionFile, this.context, new DownloadStateAdapter(this));
            } catch (Exception e) {
                RuntimeLog.logErrorWithThrowable("obb download error", e);
                fail(2101760);
            }
            break;
        case 2:
            // The bundled body is used only when its version in the manifest metadata equals the
            // task's build number. A missing value reads as 0, and a build number that cannot be
            // parsed reads as -1, so it never matches.
            DownloadCallback callback = new DownloadStateAdapter(this);
            int rpkBodyVersion = PackageUtils.getMetaDataInt(this.context,
                    "ggee_expansion_file_version");
            if (rpkBodyVersion == 0) {
                RuntimeLog.logError("downloadBody meta error");
                callback.setError(2101504);
            } else {
                int requiresVersion = callback.getBuildNumber();

                RuntimeLog.logDebug("requiresVersion:" + requiresVersion);
                RuntimeLog.logDebug("rpkBodyVersion:" + rpkBodyVersion);
                if (requiresVersion > rpkBodyVersion) {
                    callback.setError(2102784);
                } else if (requiresVersion < rpkBodyVersion) {
                    callback.setError(2103040);  
                } else {
                    // Nothing is transferred here. The size and byte counts are set equal so that
                    // progress shows 100 percent.
                    callback.setFilePath("/lib/body.rpk");
                    callback.setDownloaded(this.bodySize);
                    callback.setSize(this.bodySize);
                    callback.setStatus(2);
                }
            }
            break;
        // Any other loader type does nothing and leaves status unchanged.
        case 0:
            downloadBodyFile();
            break;
        }
    }

    /**
     * Only a task in the waiting state (11) is moved to -1. Any other status is left alone.
     */
    public final void clearWait() {
        if (this.status == 11) {
            this.status = -1;
        }
    }

    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityMgr = (ConnectivityManager) this.context
                .getSystemService("connectivity");
        return TrackingParams.isNetworkConnected(connectivityMgr);
    }
}
