/*
 * Logs a client into a storage server and runs follow-up calls against it, all through static
 * methods that share no instance state. login walks an ordered list of candidate addresses and
 * picks a port for each: a local tunnel port, an internal port or an external one. It posts the
 * credentials to the notes login endpoint and, on status 0, returns a filled Session while copying
 * user, port and IP details into the static Parameter fields. The other public methods use that
 * Session's scheme, host, port and sid to verify it, log out, check or enable the file manager,
 * and fetch, verify or drop the separate sid kept by setQsyncSid. Every HTTP call goes through one
 * of three private setRequest overloads, which register the open connection on the
 * ErrorHandlingContext so a cancel can cut it. They report failure only by setting an error code
 * on that context and returning an empty string.
 */
package com.zendavel.login.controller;

import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zendavel.common.connectivity.TutkTunnelWrapper;
import com.zendavel.common.connectivity.VlinkController;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.util.PasswordEncode;
import com.zendavel.login.common.CommonFunctions;
import com.zendavel.login.common.SystemConfig;
import com.zendavel.login.common.component.IPInfoItem;
import com.zendavel.login.common.component.LoginStatusListener;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.common.util.HttpRequestHelper;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.api.SysApi;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.Parameter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Groups the login and session calls; every method is static, and the only fields are constants
 * and four public static port counters.
 */
public class AuthController {
    public static final String SSLON = "https://";
    public static final String SSLOFF = "http://";
    /**
     * Return codes of getQsyncSid and verifyQsyncSid: 0 is success and 1 is a generic failure. -1
     * or -2 mean the server reported the function off or the user not allowed to use it; only
     * these negative codes stop the retry chain.
     */
    public static final int WMF2_SUCCESS = 0;
    public static final int WMF2_FAILED = 1;
    public static final int WMF2_QSYNC_NOT_ENABLE = -1;
    public static final int WMF2_NOT_QSYNC_USER = -2;
    /**
     * Retry bound for the three-argument getQsyncSid. retryNum runs from 0 to 5 with one request
     * each, and the call at 6 only sleeps and returns 1, so a server that always fails sees one
     * request from the two-argument form plus six retries.
     */
    private static final int MAX_LOGIN_RETRY_COUNT = 5;
    /**
     * Lower-case substring tested against lower-cased names. A match on the server host or its
     * mycloudnas name makes login resolve ports through VlinkController, and a match on a
     * candidate address forces that entry onto the external-port path.
     */
    public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
    /**
     * These four start at 0 and this class only reads them, through the getters below.
     */
    public static int mInternalHttpPort = 0;
    public static int mInternalHttpsPort = 0;
    public static int mExternalHttpPort = 0;
    public static int mExternalHttpsPort = 0;

    public static int getInternalHttpPort() {
        return mInternalHttpPort;
    }

    public static int getInternalHttpsPort() {
        return mInternalHttpsPort;
    }

    public static int getExternalHttpPort() {
        return mExternalHttpPort;
    }

    public static int getExternalHttpsPort() {
        return mExternalHttpsPort;
    }

    /**
     * Checks whether the logged-in user can use the file manager and sets a matching error code on
     * ctx. It GETs authLogin.cgi without a sid and reads the WFM2 tag; a value equal to
     * WMF2_FAILED (1) leads to the permission checks, and any other number leads to a not-enabled
     * code. Firmware older than 3.8.0 or the user name admin passes at once; otherwise
     * sysinfoReq.cgi is queried with the sid. Returns true only on those passes. Callers must pass
     * a non-null ctx, since the result branches set codes on it directly.
     */
    public static boolean validateFileStationStatus(Session session, ErrorHandlingContext ctx) {
        boolean result = false;
        String destUrl;
        try {
            // getSSL() holds the scheme prefix itself (SSLON or SSLOFF), so the URL is scheme,
            // host and getPort() joined with no separator added here.
            String insertDomain = session.getServerHost();
            if (insertDomain != "") {
                /**** query wfm2 status ****/
                destUrl = session.getSSL() + insertDomain + session.getPort() + "/cgi-bin/authLogin.cgi";
                DebugLog.log("destUrl: " + destUrl);

                String xmlstring = "";
                // domainFlag true picks a plain HttpURLConnection; false casts to
                // HttpsURLConnection, so the flag must agree with the scheme in destUrl or the
                // cast throws into the catch below.
                if (session.getSSL().equals(SSLOFF)) {
                    xmlstring = setRequest(session, null, destUrl, true, ctx);
                } else {
                    xmlstring = setRequest(session, null, destUrl, false, ctx);
                }
                DebugLog.log("response: " + xmlstring.toString());
                // A cancel returns false without touching the error code, leaving whatever the
                // cancelling side stored; setRequest sets no code once cancelled.
                if (ctx != null && ctx.isCancelled()) {
                    return result;
                }

                if (xmlstring != null && xmlstring.length() > 0) {
                    CommonFunctions cf = new CommonFunctions(xmlstring.toString());
                    String status = cf.getTagValue("WFM2");
                    // A non-numeric WFM2 value makes parseInt throw; the catch then reports
                    // LOGIN_NO_NETWORK rather than a file-manager code.
                    int enable = Integer.parseInt(status);
                    if (enable == WMF2_FAILED) {
                        //check has the permission of file station when firmware >= 3.8.0
                        if (!ErrorCode.validNASFWversion("3.8.0", session.getFirmwareVersion())
                                || session.getUsername().equals("admin")) {
                            // Admins and older firmware skip the sysinfo request, so only the
                            // first round trip is made for them.
                            ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                            return true;
                        } else {
                            // This request carries appsjson=1 and the sid. The test that follows
                            // is a plain substring check, so webFileManager appearing anywhere in
                            // the reply grants access.
                            destUrl = session.getSSL() + insertDomain + session.getPort() + "/cgi-bin/sysinfoReq.cgi?appsjson=1&sid=" + session.getSid();

                            String xmlData = "";
                            if (session.getSSL().equals(SSLOFF)) {
                                xmlData = setRequest(session, null, destUrl, true, ctx);
                            } else {
                                xmlData = setRequest(session, null, destUrl, false, ctx);
                            }
                            if (ctx != null && ctx.isCancelled()) {
                                return result;
                            }
                            // setRequest never returns null, so only emptiness is tested; an empty
                            // reply means the request failed or was cancelled mid-read.
                            if (xmlData.length() > 0) {
                                boolean hasWebFileManagerPermission = xmlData.contains("webFileManager");
                                if (hasWebFileManagerPermission) {
                                    ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                                    return true;
                                } else {
                                    ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION);
                                }
                            } else {
                                // On an empty reply the session is logged out first. logout sets
                                // LOGIN_SUCCESS on ctx when it gets any reply, so the
                                // no-permission code has to be set after it, as here, to be the
                                // one that remains.
                                logout(session, ctx);
                                ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION);
                            }
                        }
                    } else {
                        // isAdmin() reflects the flag that verify() stores from the isAdmin tag,
                        // so the admin-specific code depends on verify having run on this session.
                        if (session.isAdmin()) {
                            ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN);
                        } else {
                            ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE);
                        }
                    }
                    // Any parsed reply ends here with false unless an earlier branch returned
                    // true; the code set above stays on ctx.
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after an exception or when no reply text came back; both report LOGIN_NO_NETWORK
        // when a context exists.
        if(ctx!=null)
            ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
        return result;
    }

    /**
     * Resolves the port for the server's cloud host name through vlinkController and returns it as
     * text. Defaults are 443 when server.getSSL() is "1" and 8080 otherwise. The controller's
     * vlink id, device id and service ports are fetched only when still empty, and a failed step
     * only shows a toast. Positive controller ports replace the defaults for the active scheme,
     * all four positive ports are copied onto server, and isInternal chooses which of the pair is
     * returned. Example: SSL "1" with controller https ports both 0 gives "443" either way.
     */
    public static String getVlinkPortInfo(String vlinkHostName,Server server,VlinkController vlinkController,ErrorHandlingContext ctx,boolean isInternal)
    {
        String externalPort = "";
        String internalPort = "";
        String vlinkInternalPort = "";
        // ctx is dereferenced outside the try, so a null context throws to the caller instead of
        // being caught here.
        LoginStatusListener statusListener = ctx.getLoginStatusListener();
        try {
            if(server.getSSL().equals("1")) {
                externalPort = "443";
                internalPort = "443";
            }
            else {
                externalPort = "8080";
                internalPort = "8080";
            }
            if(vlinkHostName!=null && vlinkHostName.length()>0)
            {
                if(vlinkController!=null)
                {
                    boolean vlinkSuccess = true;
                    // Ids fetched earlier are reused, so repeat calls during one login only
                    // refresh the service ports.
                    if(vlinkController.getVlinkId().isEmpty()) {
                        vlinkSuccess = vlinkController.fetchVlinkInfo(vlinkHostName);
                    }
                    if(vlinkSuccess == false && statusListener != null) {
                        statusListener.showInformationInToast("TUTK fetchVlinkInfo fail");
                    }
                    // Reset so the device-id toast reflects only that step and not the vlink-info
                    // result.
                    vlinkSuccess = true;
                    if(vlinkController.getDeviceId().isEmpty()){
                        vlinkSuccess = vlinkController.fetchDeviceId(vlinkHostName);
                    }
                    if(vlinkSuccess == false && statusListener != null) {
                        statusListener.showInformationInToast("TUTK fetchDeviceId fail");
                    }
                    // Service ports are fetched only with a device id. Without one, vlinkSuccess
                    // keeps the fetchDeviceId result, so a failed device-id fetch also triggers
                    // the ports toast.
                    if(vlinkController.getDeviceId().length()>0)
                    {
                        vlinkSuccess = vlinkController.fetchServicePorts(vlinkController.getDeviceId());
                    }

                    if(vlinkSuccess == false && statusListener != null) {
                        statusListener.showInformationInToast("TUTK fetchServicePorts fail");
                    }

                    // Only the port pair for the active scheme can replace the defaults, and ctx
                    // is given the controller again whenever one of those ports is positive.
                    if(server.getSSL().equals("1"))
                    {
                        int httpsExternalPort=vlinkController.getHttpsExternalServicePort();
                        if(httpsExternalPort>0)
                        {
                            externalPort = Integer.valueOf(httpsExternalPort).toString();
                            ctx.setVlinkController(vlinkController);
                        }

                        int httpsInternalPort=vlinkController.getHttpsInternalServicePort();
                        if(httpsInternalPort>0)
                        {
                            internalPort = Integer.valueOf(httpsInternalPort).toString();
                            ctx.setVlinkController(vlinkController);
                        }
                    }else
                    {
                        int httpExternalPort=vlinkController.getHttpExternalServicePort();
                        if (httpExternalPort>0)
                        {
                            externalPort = Integer.valueOf(httpExternalPort).toString();
                            ctx.setVlinkController(vlinkController);
                        }

                        int httpInternalPort = vlinkController.getHttpInternalServicePort();
                        if(httpInternalPort>0)
                        {
                            internalPort = Integer.valueOf(httpInternalPort).toString();
                            ctx.setVlinkController(vlinkController);
                        }
                    }

                    // All four positive ports go onto server regardless of scheme. login's later
                    // port choice can then fall back to the server getters when vlinkController is
                    // null.
                    if(vlinkController.getHttpsInternalServicePort()>0)
                        server.setInternalHttpsPort(vlinkController.getHttpsInternalServicePort());
                    if(vlinkController.getHttpInternalServicePort()>0)
                        server.setInternalHttpPort(vlinkController.getHttpInternalServicePort());
                    if(vlinkController.getHttpsExternalServicePort()>0)
                        server.setExternalHttpsPort(vlinkController.getHttpsExternalServicePort());
                    if(vlinkController.getHttpExternalServicePort()>0)
                        server.setExternalHttpPort(vlinkController.getHttpExternalServicePort());
                }
                else
                {
                    // With a host name but no controller, the defaults are returned unchanged.
                    statusListener.showInformationInToast("vlinkController is null");
                }
            }
        }catch(Exception e) {
            // A failure in any fetch call keeps whatever ports were set before it, defaults
            // included.
            e.printStackTrace();
        }
        // isInternal picks which of the two resolved ports is returned; the local name
        // vlinkInternalPort holds either one.
        if(isInternal)
            vlinkInternalPort = internalPort;
        else
            vlinkInternalPort = externalPort;

        return vlinkInternalPort;
    }

    /**
     * Tries each entry of mAddressList in order and returns the Session of the first one whose
     * login reply has status 0. Otherwise it returns an empty Session and leaves the reason as
     * ctx's error code. Per entry it sets a method number, which steers the tunnel and port steps
     * here and only the timeouts inside setRequest. It also picks a port: the tunnel's mapped
     * local port for the CloudLink markers, an internal port for port type 1, or an external one.
     * ctx may be null for most steps, but getVlinkPortInfo needs it.
     */
    public static Session login(Server server, VlinkController vlinkController,ArrayList<IPInfoItem> mAddressList,ErrorHandlingContext ctx)
    {
        // This object is returned as is on a cancel, a fatal failure or after every entry fails;
        // callers read ctx's error code for the reason.
        Session session = new Session();

        String xmlstring = "";
        String destUrl = "";
        String connectAddr = "";
        int connectType = 0;
        String username = "";
        String password = "";
        // internalPort and externalPort live outside the loop and are only assigned in the
        // auto-detect branches, so with auto-detect off they stay empty and each entry's own port
        // is used.
        String externalPort = "";
        String internalPort = "";
        String port = "";
        String vlinkHostName = "";
        boolean bCheckMac0 = true;
        // True when the server has no stored NasAuthSid. It changes how a non-zero login status is
        // mapped to an error and whether the loop moves on.
        boolean bIsFirstLogin = false;
        // Set when an HTTPS entry yields no reply and setRequest left
        // LOGIN_SSL_CERTIFICATE_UNTRUSTED on ctx. The catch below then keeps that code instead of
        // replacing it with LOGIN_NO_NETWORK.
        boolean bHasCertificateException = false;

        // Parameter is static and shared, so it is cleared first: web port 8080, no user or
        // addresses, and -1 for both default ports. The loop overwrites these only with positive
        // controller values.
        Parameter.webServerPort = 8080;
        Parameter.user = null;
        Parameter.externalIP = null;
        Parameter.localIP = null;
        Parameter.myQnapCloud = null;
        Parameter.defaultPort = -1;
        Parameter.defaultPortSSL = -1;

        try
        {
            // The server host is checked before its mycloudnas name, so when both hold a cloud
            // name the host wins.
            if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
                Log.d("TEST_LOGIN", "[AuthController] - server host contains qnap cloud");
                vlinkHostName = server.getHost();
            }
            else if(server.getMycloudnas().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE))
            {
                Log.d("TEST_LOGIN", "[AuthController] - server cloud nas contains qnap cloud");
                vlinkHostName = server.getMycloudnas();
            }

            // A controller is created only for a cloud name; one passed in by the caller is kept
            // with its already-fetched ids.
            if(vlinkController == null && vlinkHostName != null && vlinkHostName.length()>0) {
                Log.d("TEST_LOGIN", "[AuthController] - vlinkController is null and has vlinkHostName");
                vlinkController = new VlinkController();
            }
            // ctx is given the controller even when it is null.
            if(ctx!=null) {
                Log.d("TEST_LOGIN", "[AuthController] - setVlinkController");
                ctx.setVlinkController(vlinkController);
            }

            if(server.getNasAuthSid().equals("")) {
                Log.d("TEST_LOGIN", "[AuthController] - server nas auth sid is empty");
                bIsFirstLogin = true;
            }
            DebugLog.log("server.getNasAuthSid():"+server.getNasAuthSid());

            LoginStatusListener statusListener = ctx != null ? ctx.getLoginStatusListener() : null;
            // One port lookup up front fills the server's four ports and vlink id before any entry
            // is tried; the string it returns is discarded here.
            if(vlinkController != null && !vlinkHostName.equals("") && vlinkHostName.length()>0)
            {
                Log.d("TEST_LOGIN", "[AuthController] - vlinkController is not null and has vlinkHostName");
                getVlinkPortInfo(vlinkHostName, server, vlinkController, ctx, true);
                server.setVlinkId(vlinkController.getVlinkId());
                DebugLog.log("internal:" + vlinkController.getHttpInternalServicePort() + ",external" + vlinkController.getHttpExternalServicePort());
            }

            // With auto-detect set (value 1), handleDetectPortManual rewrites each entry's port
            // from the server's stored ports before the loop uses them.
            if(server.getDetectPortAuto()== 1)
            {
                Log.d("TEST_LOGIN", "[AuthController] - server.getDetectPortAuto()==Server.DETECT_PORT_AUTO");
                handleDetectPortManual(server, mAddressList);
            }

            // This first pass only logs the candidates.
            for (IPInfoItem ConnectItem : mAddressList) {
                connectAddr = ConnectItem.getAddress();
                ConnectItem.getConnectIPType();
                Log.v("TryList", "---addr:" + connectAddr + ",getPort:" + ConnectItem.getPort() + ",Porttype:" + ConnectItem.getPorttype());
            }
            // Main pass: each entry is one attempt, and every path either returns, continues to
            // the next entry, or falls through to the final break check.
            for (IPInfoItem ConnectItem : mAddressList) {
                if(ctx!=null && ctx.isCancelled())
                    return session;

                xmlstring = "";
                connectAddr = ConnectItem.getAddress();
                connectType = ConnectItem.getConnectIPType();
                int method = 0;
                DebugLog.log("addr:" + connectAddr + ",type:" + connectType);

                // Entries not marked one-try are skipped when the server already tried their
                // address, except for connect type 5. AddAlreadyTryAddress below feeds the tried
                // list.
                if(ConnectItem.getOneTry()==false)
                {
                    if(server.IsAlreadyTry(connectAddr)==true)
                    {
                        Log.d("TEST_LOGIN", "[AuthController] - !ConnectItem.getOneTry() && server.IsAlreadyTry(connectAddr)");
                        if(connectType!=5)
                            continue;
                    }
                }

                // The listener shows "CloudLinkRetry" as "CloudLink". With debug logging on, both
                // markers are shown as the loopback address instead.
                if(ctx!=null)
                {
                    if(ctx.isCancelled())
                        return session;

                    if(statusListener!=null)
                    {
                        String addr=connectAddr;
                        Log.d("TEST_LOGIN", "[AuthController] - statusListener != null with addr: " + addr);
                        if (addr.equals("CloudLinkRetry"))
                        {
                            Log.d("TEST_LOGIN", "[AuthController] - addr.equals(IPInfoItem.SecondTUTK)");
                            addr = "CloudLink";
                        }
                        if(DebugLog.getEnable()&&(connectAddr.equals("CloudLink")||connectAddr.equals("CloudLinkRetry")))
                        {
                            Log.d("TEST_LOGIN", "[AuthController] - connectAddr.equals(IPInfoItem.FirstTUTK) || connectAddr.equals(IPInfoItem.SecondTUTK))");
                            addr = "127.0.0.1 : prepare port mapping";
                        }
                        statusListener.notifyConnectionTypeChange(addr);
                    }
                }

                if(connectAddr.equals("CloudLink")||connectAddr.equals("CloudLinkRetry"))
                {
                    Log.d("TEST_LOGIN", "[AuthController] - connectAddr.equals(IPInfoItem.FirstTUTK) || connectAddr.equals(IPInfoItem.SecondTUTK)");
                    connectAddr = "127.0.0.1";

                    // tunnel retry gets the longer timeouts
                    if(connectType==5)
                        method = 6;
                    else
                        method = 5;

                    // Without a cloud host name no tunnel is built, and the entry still proceeds
                    // with the server's current mapped local port.
                    if(vlinkHostName.length()>0) {
                        int iternalPort;
                        boolean isTunnelCreated = false;
                        String vlinkInternalPort = "";
                        if(vlinkController!=null)
                            vlinkInternalPort = getVlinkPortInfo(vlinkHostName,server,vlinkController,ctx,true);
                        // Method 6 with a known vlink id reconnects before mapping. The wrapper
                        // singleton is acquired and released around each use, so the reconnect and
                        // the add do not hold it together.
                        if (method == 6 && server.getVlinkId().length() > 0) {
                            TutkTunnelWrapper wrapper = TutkTunnelWrapper.acquireSingletonObject();
                            wrapper.reconnect(server.getVlinkId());
                            TutkTunnelWrapper.releaseSingletonObject();
                        }

                        // parseInt relies on getVlinkPortInfo supplying 443, 8080 or a positive
                        // controller port as text. add returns the local port mapped to that
                        // remote port, and only a positive value is stored on server.
                        if(vlinkController != null && vlinkController.getVlinkId().length() > 0) {
                            iternalPort = Integer.parseInt(vlinkInternalPort);
                            TutkTunnelWrapper wrapper = TutkTunnelWrapper.acquireSingletonObject();
                            int mappedLocalPort = wrapper.add(vlinkController.getVlinkId(),iternalPort);
                            TutkTunnelWrapper.releaseSingletonObject();
                            if(mappedLocalPort > 0) {
                                server.setVlinkId(vlinkController.getVlinkId());
                                server.setMappedLocalPort(mappedLocalPort);
                                isTunnelCreated = true;
                            }
                        }
                        // A failed tunnel sets LOGIN_NO_NETWORK unless the login was cancelled
                        // with a positive code already set. The request still runs with whatever
                        // mapped port server holds.
                        if(!isTunnelCreated) {
                            if(ctx!=null && (ctx.isCancelled() == false || ctx.getErrorCode() <= 0))
                                ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                        }
                    }
                    else {
                        if(ctx!=null && ctx.getErrorCode() <= 0)
                            ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                    }
                }

                // Cloud-named addresses are forced to port type 2 so they take the external-port
                // branch below; only type 1 means internal.
                if(connectAddr.toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE))
                {
                    Log.d("TEST_LOGIN", "[AuthController] - connectAddr.toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)");
                    ConnectItem.setPorttype(2);
                }

                // Port priority: first the tunnel's mapped local port. For type 1 it is the
                // controller's internal port, then the server's, then getPortKeyInByUser(); other
                // types use the same chain for external ports. A value below 1 falls back to the
                // entry's own port. Example: auto-detect on, SSL "1", controller https internal 0
                // and server internal https 8081 give port "8081".
                if(method == 5 || method == 6)
                {
                    Log.d("TEST_LOGIN", "[AuthController] - (method == Session.METHOD_TUTK_TUNNEL) || (method == Session.METHOD_TUTK_TUNNEL_RETRY)");
                    port = Integer.toString(server.getMappedLocalPort());
                    DebugLog.log("use MappedLocalPort");
                }
                else if (ConnectItem.getPorttype()==1)
                {
                    Log.d("TEST_LOGIN", "[AuthController] - ConnectItem.getPorttype() == IPInfoItem.InternalPort");
                    DebugLog.log("use InternalPort");
                    method = 1;
                    if(server.getDetectPortAuto()==1)
                    {
                        Log.d("TEST_LOGIN", "[AuthController] - server.getDetectPortAuto() == Server.DETECT_PORT_AUTO");
                        if(server.getSSL().equals("1"))
                        {
                            if(vlinkController!=null && vlinkController.getHttpsInternalServicePort()>0)
                                internalPort = Integer.toString(vlinkController.getHttpsInternalServicePort());
                            else if(server.getInternalHttpsPort()>0)
                                internalPort = Integer.toString(server.getInternalHttpsPort());
                            else
                                internalPort = server.getPortKeyInByUser();
                        }
                        else
                        {
                            if(vlinkController!=null && vlinkController.getHttpInternalServicePort()>0)
                                internalPort = Integer.toString(vlinkController.getHttpInternalServicePort());
                            else if(server.getInternalHttpPort()>0)
                                internalPort = Integer.toString(server.getInternalHttpPort());
                            else
                                internalPort = server.getPortKeyInByUser();
                        }
                    }else
                    {
                        // With auto-detect off the entry's port is used; internalPort stays empty
                        // then, so the check below keeps that port.
                        port = ConnectItem.getPort();
                        Log.d("TEST_LOGIN", "[AuthController] - server.getDetectPortAuto() != Server.DETECT_PORT_AUTO with server internal port: " + port);
                    }
                    if (null != internalPort && internalPort.length() > 0) {
                        port =	internalPort;
                        Log.d("TEST_LOGIN", "[AuthController] - has internal port: " + port);
                    }
                    // Integer.valueOf throws on an empty or non-numeric port, which aborts the
                    // whole loop through the outer catch with LOGIN_NO_NETWORK.
                    int tempPort = Integer.valueOf(port);
                    if(tempPort<1) {
                        port = ConnectItem.getPort();
                        Log.d("TEST_LOGIN", "[AuthController] - tempPort < 1 with: " + port);
                    }
                }else
                {
                    Log.d("TEST_LOGIN", "[AuthController] - use external port");
                    DebugLog.log("use externalPort");
                    // External method numbers are 4 by default, 2 when the address contains the
                    // cloud substring (a case-sensitive test here), and 0 when the server host
                    // does too. All three get the 30-second timeouts in setRequest.
                    method = 4;
                    if(connectAddr.contains("myqnapcloud"))
                    {
                        method = 2;
                        if(server.getHost().toLowerCase().contains("myqnapcloud"))
                            method = 0;
                    }

                    if(server.getDetectPortAuto()==1)
                    {
                        if(server.getSSL().equals("1"))
                        {
                            if(vlinkController!=null && vlinkController.getHttpsExternalServicePort()>0)
                                externalPort = Integer.toString(vlinkController.getHttpsExternalServicePort());
                            else if(server.getExternalHttpsPort()>0)
                                externalPort = Integer.toString(server.getExternalHttpsPort());
                            else
                                externalPort = server.getPortKeyInByUser();
                        }
                        else
                        {
                            if(vlinkController!=null && vlinkController.getHttpExternalServicePort()>0)
                                externalPort = Integer.toString(vlinkController.getHttpExternalServicePort());
                            else if(server.getExternalHttpPort()>0)
                                externalPort = Integer.toString(server.getExternalHttpPort());
                            else
                                externalPort = server.getPortKeyInByUser();
                        }
                    }else
                    {
                        externalPort = ConnectItem.getPort();
                    }
                    if (null != externalPort && externalPort.length() > 0) {
                        port = externalPort;
                    }
                    // Same parse rule as the internal branch: an unparsable port aborts the loop,
                    // and a non-positive one falls back to the entry's port.
                    int tempPort = Integer.valueOf(port);
                    if(tempPort<1)
                        port = ConnectItem.getPort();
                }

                if(ctx!=null)
                {
                    if(ctx.isCancelled())
                        return session;

                    if(statusListener!=null)
                    {
                        if(DebugLog.getEnable())
                            statusListener.notifyConnectionTypeChange(connectAddr+":"+port);
                    }
                }

                if(ctx!=null && ctx.isCancelled())
                    return session;

                /**** input user info ****/
                DebugLog.log("==== setRequest start ==");
                // The password is sent after PasswordEncode.ezEncode, not as typed; the user name
                // goes as stored.
                username = server.getUsername();
                password = PasswordEncode.ezEncode(server.getPassword());

                // An empty address sends nothing, so xmlstring stays empty and the entry is
                // handled as a failed connection.
                if(!connectAddr.equals(""))
                {
                    Log.d("TEST_LOGIN", "[AuthController] - !connectAddr.equals empty");
                    if (server.getSSL().equals("1")) {
                        Log.d("TEST_LOGIN", "[AuthController] - server.getSSL().equals 1");
                        // Both schemes post to the same notes login path; SSL "1" selects https
                        // and the certificate handling in setRequest.
                        destUrl = SSLON + connectAddr + ":" + port + "/qnote/api/v1/user/login";
                        DebugLog.log("destUrl: " + destUrl);
                        xmlstring = setRequest(session, server, destUrl, username, password,false, method, ctx);
                    } else {
                        Log.d("TEST_LOGIN", "[AuthController] - server.getSSL().not equals 1");
                        destUrl = SSLOFF + connectAddr + ":" + port + "/qnote/api/v1/user/login";
                        DebugLog.log("destUrl: " + destUrl);
                        xmlstring = setRequest(session, server, destUrl, username, password, true, method, ctx);
                        Log.d("TEST_LOGIN", "[AuthController] - xmlstring: " + xmlstring);
                    }
                    Log.v("TryList","TryList:"+destUrl);
                    Log.v("TryList:","xmlstring:"+xmlstring);
                    // The tried address is recorded on server unless the entry is the last-connect
                    // one, and a success below clears that list.
                    if(ConnectItem.getIsLastConnectInfo()==false)
                        server.AddAlreadyTryAddress(ConnectItem.getAddress());
                }

                // This first parse only looks for status 504. The reply is parsed again after this
                // block, so a successful re-login replaces xmlstring before that second parse.
                if(xmlstring.length()>0) {
                    ReturnMessage<User> notesReturnMessage = handleNotesResponse(xmlstring);
                    Log.v("TryList", "getStatus:" + notesReturnMessage.getStatus());
                    // 504: database not initialized yet, initialize it and log in again
                    if (504 == notesReturnMessage.getStatus()) {
                        String host = "";
                        if (server.getSSL().equals("1")) {
                            host = SSLON + connectAddr + ":" + port + "/qnote/";
                        } else {
                            host = SSLOFF + connectAddr + ":" + port + "/qnote/";
                        }
                        // SysApi gets the base URL ending in /qnote/. Only an initdb status of 0
                        // triggers the second login post; otherwise the 504 reply stays and ends
                        // as LOGIN_NO_NETWORK below.
                        SysApi sysApi = new SysApi(host);
                        if (0 == sysApi.initdb().getStatus()) {
                            if (server.getSSL().equals("1")) {
                                destUrl = SSLON + connectAddr + ":" + port + "/qnote/api/v1/user/login";
                                DebugLog.log("destUrl: " + destUrl);
                                xmlstring = setRequest(session, server, destUrl, username, password, false, method, ctx);
                            } else {
                                destUrl = SSLOFF + connectAddr + ":" + port + "/qnote/api/v1/user/login";
                                DebugLog.log("destUrl: " + destUrl);
                                xmlstring = setRequest(session, server, destUrl, username, password, true, method, ctx);
                            }
                            Log.v("TryList", "TryList:" + destUrl);
                            Log.v("TryList:", "xmlstring:" + xmlstring);
                        }
                    }
                }

                // Controller data is copied into Parameter for every entry tried, success or not.
                // The port pair follows the entry's port type, and only positive values overwrite
                // the -1 defaults.
                if(vlinkController!=null)
                {
                    if(vlinkController.getWanIp()!=null && !vlinkController.getWanIp().equals(""))
                        Parameter.externalIP = vlinkController.getWanIp();
                    if(vlinkController.getLanIPs()!=null && vlinkController.getLanIPs().size()>0)
                        Parameter.localIP = vlinkController.getLanIPs();
                    if(vlinkHostName.toLowerCase().contains("myqnapcloud"))
                        Parameter.myQnapCloud = vlinkHostName;
                    if (ConnectItem.getPorttype()==1)
                    {
                        if(vlinkController.getHttpInternalServicePort()>0)
                            Parameter.defaultPort = vlinkController.getHttpInternalServicePort();
                        if(vlinkController.getHttpsInternalServicePort()>0)
                            Parameter.defaultPortSSL = vlinkController.getHttpsInternalServicePort();
                    }else
                    {
                        if(vlinkController.getHttpExternalServicePort()>0)
                            Parameter.defaultPort = vlinkController.getHttpExternalServicePort();
                        if(vlinkController.getHttpsExternalServicePort()>0)
                            Parameter.defaultPortSSL = vlinkController.getHttpsExternalServicePort();
                    }
                }

                // Parameter.webServerPort takes the chosen port, which for a tunnel is the mapped
                // local port; it is set even when this entry then fails.
                Parameter.webServerPort = Integer.valueOf(port);
                DebugLog.log("==== setRequest end ==");

                DebugLog.log(": " + xmlstring);

                if(xmlstring.length()>0) {
                    ReturnMessage<User> notesReturnMessage = handleNotesResponse(xmlstring);
                    int status = notesReturnMessage.getStatus();
                    DebugLog.log("====status==" + status);
                    // Status 0 is success; any other value, including -1 from unparsable text, is
                    // handled as a failure below.
                    if (status == 0) {
                        DebugLog.log("====Login success  Integer.parseInt(status)==");
                        String sid = notesReturnMessage.getData().getSid();
                        if(ctx!=null)
                            ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                        // The device's own address is read with the argument true first, and with
                        // false when that gives an empty string.
                        String strDeviceIP = SystemConfig.getIPAddress(true);
                        if(strDeviceIP.equals(""))
                            strDeviceIP = SystemConfig.getIPAddress(false);

                        // The winning address, type and port are remembered on server, and both
                        // try lists are emptied.
                        server.setLastConnectAddr(connectAddr);
                        server.setLastConnectType(ConnectItem.getConnectIPType());
                        server.setLastConnectPort(port);
                        server.CleanAlreadyConnectList();
                        server.CleanConnectList();
                        // Auto-detected ports are saved on server, where handleDetectPortManual
                        // reads them on the next auto-detect login.
                        if(server.getDetectPortAuto()==1) {
                            server.setInternalPort(internalPort);
                            server.setExternalPort(externalPort);
                        }

                        session = new Session(server.getName(), connectAddr, server.getUsername(), server.getPassword(), true, sid, port, server.getSSL(), "", strDeviceIP);
                        // uptimeMillis marks when the session was last verified; verify()
                        // refreshes it from the same clock.
                        session.setVerifiedPeriod(SystemClock.uptimeMillis());
                        session.setLoginMethod(connectType);
                        session.setVlinkId(server.getVlinkId());
                        session.setWebDavPort(port);
                        session.setServer(server);

                        if(ctx!=null)
                            ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);

                        // Parameter.user holds the User from the reply, including the sid and the
                        // cookie that handleNotesResponse copied.
                        Parameter.user = notesReturnMessage.getData();

                        DebugLog.log("====Login SUCCESS===");
                        return session;
                    } else {
                        // On a first login, status 103 means wrong credentials and anything else
                        // means no network. Cloud-named addresses move on, while other addresses
                        // reach the break check below, which stops at once on wrong credentials.
                        // Example: first login, non-cloud address, status 103 gives
                        // LOGIN_WRONG_USERNAME_OR_PASSWORD and returns the empty Session.
                        if(ctx!=null) {
                            if(bIsFirstLogin==true) {
                                if (status == 103) {
                                    ctx.setErrorCode(ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD);
                                } else {
                                    ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                                }
                                DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
                                if (connectAddr.contains(MYQNAPCLOUD_LOWER_CASE))
                                    continue;
                            }else
                            {
                                // On later logins, status 103 ends the login at once for connect
                                // types 1 and 4; otherwise it moves to the next entry unless the
                                // break flag is set.
                                if (status == 103)
                                {
                                    ctx.setErrorCode(ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD);
                                    DebugLog.log("====Login fail wrong password====2222222222");
                                    if(connectType==1 || connectType==4)
                                        return session;
                                    if(ctx.getBreakFlag()==false)
                                        continue;
                                }else if(bCheckMac0 == false)
                                {
                                    ctx.setErrorCode(ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD);
                                    DebugLog.log("====Login fail wrong password====33333333");
                                }else {
                                    // Any other status is reported as no network, and the next
                                    // entry is tried unless the break flag is set.
                                    ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                                    DebugLog.log("====Login fail connect to server fail====4444444");
                                    if (ctx.getBreakFlag() == false)
                                        continue;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No reply at all: an HTTPS attempt keeps the certificate code setRequest
                    // left, and the flag lets the outer catch keep it too; anything else becomes
                    // LOGIN_NO_NETWORK.
                    if (ctx != null && ctx.getErrorCode() == ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED
                            && server.getSSL().equals("1")) {
                        bHasCertificateException = true;
                        ctx.setErrorCode(ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED);
                    } else if (ctx != null) {
                        ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                    }
                    DebugLog.log("====Login fail connect to server fail,xml<0 ====55555");
                    // Without a context there is no break flag, so every empty reply moves on to
                    // the next entry.
                    if(ctx == null || ctx.getBreakFlag()==false)
                        continue;
                }
                // Reached only when no continue fired. The break flag or a wrong-credentials code
                // ends the login with the empty Session.
                if(ctx != null && (ctx.getBreakFlag() || ctx.getErrorCode() == ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD))
                {
                    return session;
                }
            }
        }
        catch(Exception e)
        {
            // Any exception ends the whole attempt list, not just the current entry.
            DebugLog.log(e.toString());
            if(ctx!=null) {
                if (bHasCertificateException
                        && ctx.getErrorCode() == ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED
                        && server.getSSL().equals("1")) {
                    ctx.setErrorCode(ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED);
                } else if(ctx.isCancelled()==false) {
                    ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                }
            }
            e.printStackTrace();
        }

        // All entries are used up: the empty Session comes back and ctx holds the code of the last
        // failure.
        return session;
    }

    /**
     * Checks the session's sid with authLogin.cgi and returns true when authPassed is 1,
     * refreshing the verified time. It first stores the isAdmin flag and sets
     * Parameter.webServerPort from QWebPort or QWebSSLPort, by scheme. A non-numeric port or
     * authPassed throws, and the catch then reports LOGIN_NO_NETWORK and false. Any authPassed
     * number other than 1 gives LOGIN_WRONG_USERNAME_OR_PASSWORD.
     */
    public static boolean verify(Session user, ErrorHandlingContext ctx)
    {
        boolean verified = false;
        String destUrl;
        try {
            String insertDomain = user.getServerHost();
            if (insertDomain != "") {
                destUrl = user.getSSL() + insertDomain + user.getPort() + "/cgi-bin/authLogin.cgi?sid=" + user.getSid();
                DebugLog.log("destUrl: " + destUrl);

                verified = true;
                String xmlstring = "";
                if (user.getSSL().equals(SSLOFF)) {
                    xmlstring = setRequest(user, null, destUrl, true, ctx);
                } else {
                    xmlstring = setRequest(user, null, destUrl, false, ctx);
                }
                DebugLog.log("response: " + xmlstring.toString());

                if (xmlstring != null && xmlstring.length() > 0) {
                    CommonFunctions cf = new CommonFunctions(xmlstring.toString());
                    String status = cf.getTagValue("authPassed");
                    String isAdmin = cf.getTagValue("isAdmin");
                    // The admin flag is updated on every parsed reply, failed authentication
                    // included; any value other than "1" means not admin.
                    if (isAdmin.equals("1")) {
                        user.setAdmin(true);
                    } else {
                        user.setAdmin(false);
                    }

                    String port = "";
                    if (user.getSSL().equals(SSLOFF)) {
                        port = cf.getTagValue("QWebPort");
                        Parameter.webServerPort = Integer.parseInt(port);
                    } else {
                        port = cf.getTagValue("QWebSSLPort");
                        Parameter.webServerPort = Integer.parseInt(port);
                    }

                    if (Integer.parseInt(status) == 1) {
                        user.setVerifiedPeriod(SystemClock.uptimeMillis());
                        if(ctx!=null)
                            ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                        return verified;
                    } else {
                        if(ctx!=null)
                            ctx.setErrorCode(ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD);
                        return false;
                    }
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        if(ctx!=null)
            ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
        return false;
    }

    /**
     * Logs the session out through authLogout.cgi with its sid. Any non-empty reply counts as
     * success, whatever its content: the sid is cleared and ctx gets LOGIN_SUCCESS. A null user
     * returns false without touching ctx; other failures set LOGIN_NO_NETWORK unless the call was
     * cancelled.
     */
    public static boolean logout(Session user, ErrorHandlingContext ctx)
    {
        boolean loggedOut = false;
        String destUrl;
        if(user!=null)
        {
            try {
                if(user.getServerHost() != ""){
                    DebugLog.log("user.getServerHost(): "+user.getServerHost());
                    DebugLog.log("user.getPort(): "+user.getPort());
                    destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/authLogout.cgi?sid=" + user.getSid() + "&logout=1";
                    DebugLog.log("destUrl: " + destUrl);

                    String xmlstring = "";
                    if(user.getSSL().equals(SSLOFF)) {
                        xmlstring = setRequest(user, null, destUrl, true, ctx);
                    }else {
                        xmlstring = setRequest(user, null, destUrl, false, ctx);
                    }
                    DebugLog.log("response: "+xmlstring.toString());

                    if(xmlstring != null && xmlstring.length() > 0) {
                        user.setSid("");
                        if(ctx!=null)
                            ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(ctx!=null && ctx.isCancelled()==false)
                ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
        }

        return loggedOut;
    }

    /**
     * Sends the net_setting system request with the session's sid, after returning an empty string
     * for a null session. The count parameter is a random number from 0 to 99999, so successive
     * URLs differ; the reply is written to DebugLog.
     */
    public static String getNASMac0Info(Session session, ErrorHandlingContext ctx)
    {

        String mac0 = "";
        String insertDomain = "";
        String destUrl = "";
        try {
            if(session == null)
                return mac0;

            insertDomain = session.getServerHost();
            if(insertDomain != ""){

                /**** query network settings ****/
                destUrl = session.getSSL() + insertDomain + session.getPort() + "/cgi-bin/sys/sysRequest.cgi?subfunc=net_setting&count="+((int)(Math.random()*100000))+"&sid="+session.getSid();
                DebugLog.log("destUrl: "+destUrl);

                String xmlstring = "";
                if(session.getSSL().equals(SSLOFF)) {
                    xmlstring = setRequest(session, null, destUrl, true, ctx);
                }else {
                    xmlstring = setRequest(session, null, destUrl, false, ctx);
                }
                DebugLog.log("response: "+xmlstring.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac0;
    }

    public static boolean enableFileStation(Session session, ErrorHandlingContext ctx) {

        String destUrl = "";
        boolean bRet = false;
        String xmlstring = "";

        Server serverNew = session.getServer();
        String connectAddr = serverNew.getLastConnectAddr();

        int method = 0;
        if(connectAddr.equals("127.0.0.1"))method = 5;

        if(serverNew.getSSL().equals("1")) {
            // The chk_ flags and apply=1 are fixed; only the sid comes from the session, and the
            // host and port come from its Server.
            destUrl = SSLON + serverNew.getLastConnectAddr() + ":" + serverNew.getLastConnectPort() + "/cgi-bin/application/appRequest.cgi?&subfunc=web_file_mgmt&apply=1&chk_Webfs=1&chk_Port=0&chk_LogoWebfs=1&sid=" + session.getSid();
            xmlstring = setRequest(session, serverNew, destUrl, false, method,ctx);
        } else {
            destUrl = SSLOFF + serverNew.getLastConnectAddr() + ":" + serverNew.getLastConnectPort() + "/cgi-bin/application/appRequest.cgi?&subfunc=web_file_mgmt&apply=1&chk_Webfs=1&chk_Port=0&chk_LogoWebfs=1&sid=" + session.getSid();
            DebugLog.log("destUrl: " + destUrl);
            xmlstring = setRequest(session, serverNew, destUrl, true, method,ctx);
        }

        if (xmlstring.length() > 0) {
            CommonFunctions cf = new CommonFunctions(xmlstring.toString());
            String status = cf.getTagValue("authPassed");
            try {
                if (Integer.parseInt(status) != 0)
                    bRet = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * Asks qsyncPrepare.cgi, before any login, for the server's MAC0 value for the URL-encoded
     * user name, and formats it as colon-separated upper-case pairs. Example: "001122aabbcc"
     * becomes "00:11:22:AA:BB:CC". A getSSL() value of "0" means http; anything else means https.
     * A value shorter than ten characters makes substring throw after mac0 was assigned, so the
     * raw value is returned; no reply or no MAC0 gives an empty string.
     */
    public static String getMAC0BeforeLogin(Server server, String addr, int method, String port, ErrorHandlingContext ctx)
    {
        String mac0 = "";
        try {
            String destUrl ;
            boolean domainFlag;
            String sslinfo;
            if (server.getSSL().equals("0")) {
                sslinfo = SSLOFF;
                domainFlag = true;
            } else {
                sslinfo = SSLON;
                domainFlag = false;
            }
            destUrl = sslinfo + addr + ":" + port + "/cgi-bin/filemanager/qsyncPrepare.cgi?" + "user=" + URLEncoder.encode(server.getUsername(), "UTF-8");
            DebugLog.log("destUrl: " + destUrl);

            // No Session exists yet, so setRequest takes its certificate settings from server, and
            // method picks the timeouts.
            String xmlString = setRequest(null, server, destUrl, domainFlag, method, ctx);
            DebugLog.log("xmlString: " + xmlString);
            if (!xmlString.equals(""))
            {
                JSONObject root = new JSONObject(xmlString);
                if(xmlString.contains("MAC0"))
                {
                    mac0 = root.getString("MAC0");
                    String tempMSC0 = mac0.substring(0, 2) + ":" + mac0.substring(2, 4) + ":" + mac0.substring(4, 6)
                            + ":" + mac0.substring(6, 8) + ":" + mac0.substring(8, 10) + ":" + mac0.substring(10);
                    mac0 = tempMSC0.toUpperCase();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return mac0;
    }

    /**
     * Reads the server UID after login through HttpRequestHelper. It sends the sid from
     * getQsyncSid() when one is stored and the main sid otherwise. Returns the UID field, or an
     * empty string on no reply, a missing field or any other exception.
     */
    public static String getNASUidAfterLogin(Session session)
    {
        String NASUid = "";
        try {
            String sslinfo = session.getSSL();
            String destUrl = sslinfo + session.getServerHost()+ session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_nas_uid" +
                    "&sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid());
            DebugLog.log("destUrl: " + destUrl);

            // No ErrorHandlingContext is passed, so no error code is set for a failure here.
            String xmlString = HttpRequestHelper.get(destUrl, session);
            DebugLog.log("xmlString: " + xmlString);
            if (!xmlString.equals("")) {
                JSONObject root = new JSONObject(xmlString);
                NASUid = root.getString("UID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NASUid;
    }

    /**
     * Reads the UID before login from qsyncPrepare.cgi, using the host and port stored on server;
     * "0" from getSSL() means http. Unlike the Session-based calls, a colon is inserted between
     * host and port here. Returns an empty string on any failure.
     */
    public static String getNASUidBeforeLogin(Server server)
    {
        String NASUid = "";
        try {
            String destUrl ;
            String sslinfo;
            if (server.getSSL().equals("0")) {
                sslinfo = SSLOFF;
            } else {
                sslinfo = SSLON;
            }
            destUrl = sslinfo + server.getHost()+ ":" + server.getPort() + "/cgi-bin/filemanager/qsyncPrepare.cgi?" +
                    "user=" + URLEncoder.encode(server.getUsername(), "UTF-8");
            DebugLog.log("destUrl: " + destUrl);

            String xmlString = HttpRequestHelper.get(destUrl, server);
            DebugLog.log("xmlString: " + xmlString);
            if (!xmlString.equals(""))
            {
                JSONObject root = new JSONObject(xmlString);
                NASUid = root.getString("UID");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return NASUid;
    }

    /**
     * Returns the trimmed text of the first version element under the first firmware element, or
     * an empty string when the document or any of these nodes is missing. normalize() runs first
     * so adjacent text nodes are merged and item(0) holds the whole value.
     */
    public static String parseFirmwareVersion(Document doc)
    {
        String firmwareVersion = "";
        if (doc!=null)
        {
            doc.getDocumentElement().normalize();
            DebugLog.log("Xml document root: "+doc.getDocumentElement().getNodeName());

            NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
            if (firmwareNodeList!=null)
            {
                Element firmwareElement = (Element) firmwareNodeList.item(0);
                // getElementsByTagName on an Element searches all its descendants, not only direct
                // children.
                if (firmwareElement!=null && firmwareElement.hasChildNodes())
                {
                    NodeList firmwareVersionNodeList = firmwareElement.getElementsByTagName("version");
                    if (firmwareVersionNodeList!=null)
                    {
                        Element versionElement = (Element) firmwareVersionNodeList.item(0);
                        if (versionElement!=null)
                        {
                            NodeList versionNodeList = versionElement.getChildNodes();
                            if (versionNodeList!=null && versionNodeList.item(0)!=null)
                            {
                                firmwareVersion = versionNodeList.item(0).getNodeValue();
                                DebugLog.log("Firmware Version: "+firmwareVersion);
                                firmwareVersion = (firmwareVersion!=null)?firmwareVersion.trim():"";
                            }
                            else
                            {
                                DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
                            }
                        }
                        else
                        {
                            DebugLog.log("versionNode is null! wth!?");
                        }
                    }
                    else
                    {
                        DebugLog.log("versionNodeList is null! wth!?");
                    }
                }
            }
        }
        else
        {
            DebugLog.log("doc is null! wth!?");
        }
        return firmwareVersion;
    }

    /**
     * Same walk as parseFirmwareVersion, for the first modelName element under the first model
     * element. Returns its trimmed text or an empty string, and also logs when the model element
     * is absent or empty.
     */
    public static String parseModelName(Document doc)
    {
        String modelName = "";
        if (doc!=null)
        {
            doc.getDocumentElement().normalize();
            DebugLog.log("Xml document root: "+doc.getDocumentElement().getNodeName());

            NodeList modelNodeList = doc.getElementsByTagName("model");
            if (modelNodeList!=null)
            {
                Element modelElement = (Element) modelNodeList.item(0);
                if (modelElement!=null && modelElement.hasChildNodes())
                {
                    NodeList modelNameNodeList = modelElement.getElementsByTagName("modelName");
                    if (modelNameNodeList!=null)
                    {
                        Element modelNameElement = (Element) modelNameNodeList.item(0);
                        if (modelNameElement!=null)
                        {
                            NodeList nameNodeList = modelNameElement.getChildNodes();
                            if (nameNodeList!=null && nameNodeList.item(0)!=null)
                            {
                                modelName = nameNodeList.item(0).getNodeValue();
                                DebugLog.log("modelName: "+modelName);
                                modelName = (modelName!=null)?modelName.trim():"";
                            }
                            else
                            {
                                DebugLog.log("nameNodeList or versionNodeList.item(0) is null! wth!?");
                            }
                        }
                        else
                        {
                            DebugLog.log("modelNameElement is null! wth!?");
                        }
                    }
                    else
                    {
                        DebugLog.log("modelNameNodeList is null! wth!?");
                    }
                }
                else
                {
                    DebugLog.log("modelElement is null or has no child nodes! wth!?");
                }
            }
            else
            {
                DebugLog.log("modelNodeList is null! wth!?");
            }
        }
        else
        {
            DebugLog.log("doc is null! wth!?");
        }
        return modelName;
    }

    /**
     * Plain GET used by the Session-based calls, with 10-second connect and 15-second read
     * timeouts. The open connection is registered on ctx while reading so a cancel can disconnect
     * it. Each line gets "\n" appended, so a non-empty result always ends with a newline. A cancel
     * during reading, a timeout or any other IOException yields an empty string, with
     * LOGIN_NO_NETWORK set unless cancelled. Other exceptions, such as a failed HttpsURLConnection
     * cast, reach the caller.
     */
    private static String setRequest(Session user, Server server, String url, boolean domainFlag, ErrorHandlingContext ctx)
    {
        URL requestUrl = null;
        HttpURLConnection connection = null;
        HttpsURLConnection sslconnection = null;
        BufferedReader reader = null;
        StringBuilder stringBuilder = null;

        try {
            // MalformedURLException is an IOException, so a bad URL also ends as an empty string
            // with LOGIN_NO_NETWORK.
            requestUrl = new URL(url);
            if(domainFlag==true)
            {
                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);

                if(ctx!=null)
                    ctx.setHttpUrlConnection(connection);

                // getInputStream opens the connection and throws for HTTP error statuses, which
                // the IOException catch then reports as no network.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }else
            {
                sslconnection = (HttpsURLConnection) requestUrl.openConnection();
                sslconnection.setUseCaches(false);
                sslconnection.setDoOutput(false);
                sslconnection.setDoInput(true);
                sslconnection.setRequestMethod("GET");
                sslconnection.setConnectTimeout(10000);
                sslconnection.setReadTimeout(15000);
                if(ctx!=null)
                    ctx.setHttpUrlConnection(sslconnection);
                reader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
            }
            stringBuilder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
                // Cancel is checked after each line: the connection is dropped and the builder
                // nulled, so the partial reply is discarded and an empty string is returned.
                if(ctx!=null && ctx.isCancelled())
                {
                    if(domainFlag==true)
                    {
                        connection.disconnect();
                    }else
                    {
                        sslconnection.disconnect();
                    }
                    stringBuilder = null;
                    break;
                }
            }
            reader.close();
            if(ctx!=null)
                ctx.setHttpUrlConnection(null);
        } catch (SocketTimeoutException e) {
            if(ctx!=null && ctx.isCancelled()==false)
                ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            if(ctx!=null)
            {
                if(ctx.isCancelled()==false)
                    ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
            }
            e.printStackTrace();
        }finally
        {
            // The finally clears ctx's connection and closes everything on every path, including
            // the early return from the timeout catch.
            if(ctx!=null)
                ctx.setHttpUrlConnection(null);
            closeRequest(reader, connection, sslconnection);
        }

        return stringBuilder != null ? stringBuilder.toString() : "";
    }

    /**
     * Closes the reply reader and disconnects whichever connection a setRequest opened.
     */
    private static void closeRequest(BufferedReader reader, HttpURLConnection connection, HttpURLConnection sslconnection) {
        // A close error is only printed, so disconnecting still happens. The reader may already
        // have been closed by the caller, and closing a closed BufferedReader has no effect.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (connection != null)
            connection.disconnect();
        if (sslconnection != null)
            sslconnection.disconnect();
    }

    /**
     * GET used where a Server or login method is known. loginMethod picks the timeouts: 6 gives
     * 120 s, 5 gives 60 s and any other value 30 s. Errors become codes: a timeout is no network,
     * EOFException is an empty response, and a handshake failure is an untrusted certificate.
     * Other exceptions are only logged. Every path returns an empty string unless all lines were
     * read.
     */
    private static String setRequest(Session user, Server server, String url, boolean domainFlag, int loginMethod, ErrorHandlingContext ctx)
    {
        URL requestUrl = null;
        HttpURLConnection connection = null;
        HttpsURLConnection sslconnection = null;
        BufferedReader reader = null;
        StringBuilder stringBuilder = null;

        try {
            requestUrl = new URL(url);
            if(domainFlag==true)
            {
                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                if (loginMethod==6) {
                    DebugLog.log("loginMethod: "+loginMethod);
                    connection.setConnectTimeout(120000);
                    connection.setReadTimeout(120000);
                } else if (loginMethod==5) {
                    DebugLog.log("loginMethod: "+loginMethod);
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);
                } else {
                    DebugLog.log("loginMethod: "+loginMethod);
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                }

                if(ctx!=null)
                    ctx.setHttpUrlConnection(connection);

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }else
            {
                // The server id and certificate-pass flag come from server when given, else from
                // user.getServer(); with neither, the id stays empty and the flag false.
                String serverId = "";
                boolean isCertificatePass = false;
                sslconnection = (HttpsURLConnection) requestUrl.openConnection();
                if(server!=null) {
                    serverId = server.getID();
                } else if(user!=null){
                    serverId = user.getServer().getID();
                }
                if (server!=null) {
                    isCertificatePass = server.isSslCertificatePass();
                } else if (user!=null){
                    isCertificatePass = user.getServer().isSslCertificatePass();
                }
                // setConnectionInfo runs right after openConnection and before anything connects,
                // so its settings apply to this request.
                CommonResource.setConnectionInfo(sslconnection, serverId,
                        isCertificatePass, null);
                sslconnection.setUseCaches(false);
                sslconnection.setDoOutput(false);
                sslconnection.setDoInput(true);
                sslconnection.setRequestMethod("GET");
                if (loginMethod==6) {
                    DebugLog.log("loginMethod: "+loginMethod);
                    sslconnection.setConnectTimeout(120000);
                    sslconnection.setReadTimeout(120000);
                } else if (loginMethod==5) {
                    DebugLog.log("loginMethod: "+loginMethod);
                    sslconnection.setConnectTimeout(60000);
                    sslconnection.setReadTimeout(60000);
                } else {
                    DebugLog.log("loginMethod: "+loginMethod);
                    sslconnection.setConnectTimeout(30000);
                    sslconnection.setReadTimeout(30000);
                }
                if(ctx!=null)
                    ctx.setHttpUrlConnection(sslconnection);

                reader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
            }
            stringBuilder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                DebugLog.log("loginMethod: "+line);
                stringBuilder.append(line + "\n");
                if(ctx!=null && ctx.isCancelled())
                {
                    if(domainFlag==true)
                    {
                        connection.disconnect();
                    }else
                    {
                        sslconnection.disconnect();
                    }
                    stringBuilder = null;
                    break;
                }
            }
            reader.close();
            if(ctx!=null)
                ctx.setHttpUrlConnection(null);
        } catch (SocketTimeoutException e) {
            DebugLog.log("loginMethod: "+e.toString());
            if(ctx!=null && ctx.isCancelled()==false)
                ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
            e.printStackTrace();
        } catch (EOFException e) {
            // the server answered with an empty response
            DebugLog.log("loginMethod: "+e.toString());
            if (ctx != null && ctx.isCancelled() == false)
                ctx.setErrorCode(ErrorCode.LOGIN_EMPTY_RESPONSE);
            e.printStackTrace();

        } catch (SSLHandshakeException e) {
            DebugLog.log("loginMethod: "+e.toString());
            if (ctx != null && ctx.isCancelled() == false)
                ctx.setErrorCode(ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED);
            e.printStackTrace();
        } catch (IOException e) {
            // Reached only by IOExceptions the more specific catches above did not take. A message
            // containing "not verified" maps to the certificate code, which login keeps after an
            // empty reply.
            DebugLog.log("loginMethod: "+e.toString());
            if (ctx != null) {
                if (e.getMessage() != null && e.getMessage().contains("not verified")) {
                    if (ctx.isCancelled() == false)
                        ctx.setErrorCode(ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED);
                } else {
                    if (ctx.isCancelled() == false)
                        ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                }
            }
            e.printStackTrace();
        }catch(Exception e)
        {
            DebugLog.log("loginMethod: "+e.toString());
            e.printStackTrace();
        }finally
        {
            if(ctx!=null)
                ctx.setHttpUrlConnection(null);
            closeRequest(reader, connection, sslconnection);
        }

        return stringBuilder != null ? stringBuilder.toString() : "";
    }

    /**
     * POST version for the login call: user_name, password and device_id go as a URL-encoded form
     * body built with Uri.Builder and written as UTF-8. Timeouts, HTTPS setup, cancel handling and
     * error codes match the six-argument overload.
     */
    private static String setRequest(Session user, Server server, String url, String userId, String password, boolean domainFlag, int loginMethod, ErrorHandlingContext ctx)
    {
        URL requestUrl = null;
        HttpURLConnection connection = null;
        HttpsURLConnection sslconnection = null;
        BufferedReader reader = null;
        StringBuilder stringBuilder = null;

        try {
            requestUrl = new URL(url);
            if(domainFlag==true)
            {
                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setUseCaches(false);
                // doOutput and POST must be set before getOutputStream. The writer is closed
                // before getInputStream, which completes the request and reads the reply.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("user_name", userId)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("device_id", "unitest");
                // getEncodedQuery percent-encodes each value, so a user name "a b" is sent as
                // user_name=a%20b.
                String query = builder.build().getEncodedQuery();
                if (loginMethod==6) {
                    DebugLog.log("loginMethod: "+loginMethod);
                    connection.setConnectTimeout(120000);
                    connection.setReadTimeout(120000);
                } else if (loginMethod==5) {
                    DebugLog.log("loginMethod: "+loginMethod);
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);
                } else {
                    DebugLog.log("loginMethod: "+loginMethod);
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                }

                if(ctx!=null)
                    ctx.setHttpUrlConnection(connection);

                // The connection is registered on ctx before the body is written, so a cancel can
                // also cut the upload.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }else
            {
                String serverId = "";
                boolean isCertificatePass = false;
                sslconnection = (HttpsURLConnection) requestUrl.openConnection();
                if(server!=null) {
                    serverId = server.getID();
                } else if(user!=null){
                    serverId = user.getServer().getID();
                }
                if (server!=null) {
                    isCertificatePass = server.isSslCertificatePass();
                } else if (user!=null){
                    isCertificatePass = user.getServer().isSslCertificatePass();
                }
                CommonResource.setConnectionInfo(sslconnection, serverId,
                        isCertificatePass, null);
                sslconnection.setUseCaches(false);
                sslconnection.setDoOutput(true);
                sslconnection.setDoInput(true);
                sslconnection.setRequestMethod("POST");
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("user_name", userId)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("device_id", "unitest");
                String query = builder.build().getEncodedQuery();
                if (loginMethod==6) {
                    DebugLog.log("loginMethod: "+loginMethod);
                    sslconnection.setConnectTimeout(120000);
                    sslconnection.setReadTimeout(120000);
                } else if (loginMethod==5) {
                    DebugLog.log("loginMethod: "+loginMethod);
                    sslconnection.setConnectTimeout(60000);
                    sslconnection.setReadTimeout(60000);
                } else {
                    DebugLog.log("loginMethod: "+loginMethod);
                    sslconnection.setConnectTimeout(30000);
                    sslconnection.setReadTimeout(30000);
                }
                if(ctx!=null)
                    ctx.setHttpUrlConnection(sslconnection);

                OutputStream os = sslconnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                reader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
            }
            stringBuilder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                DebugLog.log("loginMethod: "+ line);
                stringBuilder.append(line + "\n");
                if(ctx!=null && ctx.isCancelled())
                {
                    if(domainFlag==true)
                    {
                        connection.disconnect();
                    }else
                    {
                        sslconnection.disconnect();
                    }
                    stringBuilder = null;
                    break;
                }
            }
            reader.close();
            if(ctx!=null)
                ctx.setHttpUrlConnection(null);
        } catch (SocketTimeoutException e) {
            DebugLog.log("loginMethod: "+e.toString());
            if(ctx!=null && ctx.isCancelled()==false)
                ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
            e.printStackTrace();
        } catch (EOFException e) {
            // the server answered with an empty response
            DebugLog.log("loginMethod: "+e.toString());
            if (ctx != null && ctx.isCancelled() == false)
                ctx.setErrorCode(ErrorCode.LOGIN_EMPTY_RESPONSE);
            e.printStackTrace();

        } catch (SSLHandshakeException e) {
            DebugLog.log("loginMethod: "+e.toString());
            if (ctx != null && ctx.isCancelled() == false)
                ctx.setErrorCode(ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED);
            e.printStackTrace();
        } catch (IOException e) {
            DebugLog.log("loginMethod: "+e.toString());
            if (ctx != null) {
                if (e.getMessage() != null && e.getMessage().contains("not verified")) {
                    if (ctx.isCancelled() == false)
                        ctx.setErrorCode(ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED);
                } else {
                    if (ctx.isCancelled() == false)
                        ctx.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                }
            }
            e.printStackTrace();
        } catch(Exception e) {
            DebugLog.log("loginMethod: "+e.toString());
            e.printStackTrace();
        } finally
        {
            if(ctx!=null)
                ctx.setHttpUrlConnection(null);
            closeRequest(reader, connection, sslconnection);
        }
        return stringBuilder != null ? stringBuilder.toString() : "";
    }

    /**
     * Gets a second sid for the file-manager sync functions and stores it with setQsyncSid,
     * returning 0 on success. The stored value is cleared first, so a failure leaves it empty. -1
     * or -2 are returned as is. Any other status, an empty sid or an exception hands over to the
     * retry overload starting at retryNum 0; an exception includes the JSONException from an empty
     * reply.
     */
    public static int getQsyncSid(Session session, ErrorHandlingContext ctx)
    {
        String qsyncSid = "";
        String destUrl;
        String insertDomain;
        String xmlstring = "";
        String encodedDeviceName = "";
        int ret = 1;

        try {
            session.setQsyncSid("");

            insertDomain = session.getServerHost();
            // URLEncoder turns spaces into "+", and replaceBlank changes those to "%20"; a literal
            // "+" was already encoded as "%2B", so it is untouched. Example: "Maker_Model X"
            // becomes "Maker_Model%20X".
            encodedDeviceName = URLEncoder.encode(Build.MANUFACTURER+"_"+Build.MODEL, "UTF-8");
            encodedDeviceName = replaceBlank(encodedDeviceName);

            destUrl = session.getSSL() + insertDomain + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_sid&qbox_" +
                    "device_type=2&qbox_computer="+encodedDeviceName+"&sid="+session.getSid()+"&uid=android_id";
            DebugLog.log("destUrl: "+destUrl);
            if(session.getSSL().equals(SSLOFF)) {
                xmlstring = setRequest(session, null, destUrl, true, ctx);
            }else {
                xmlstring = setRequest(session, null, destUrl, false, ctx);
            }
            DebugLog.log("response: "+xmlstring.toString());

            // An empty or non-JSON reply throws here and reaches the retry overload through the
            // catch.
            JSONObject root = new JSONObject(xmlstring);
            ret = root.getInt("status");
            if(ret == 0) {       // success
                qsyncSid = root.getString("sid");
                if(qsyncSid != null && qsyncSid.length() > 0) {
                    session.setQsyncSid(qsyncSid);
                    ret = 0;    // successful
                } else {
                    //ret start to try
                    ret = getQsyncSid(session, 0, ctx);
                }

            } else if(ret == WMF2_QSYNC_NOT_ENABLE || ret == WMF2_NOT_QSYNC_USER) { // fail
                // returned as is, no retry
            } else {    // fail, retry
                ret = getQsyncSid(session, 0, ctx);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = getQsyncSid(session, 0, ctx);
        }

        return ret;
    }

    /**
     * Retry step: gives up with 1 once retryNum exceeds MAX_LOGIN_RETRY_COUNT. Otherwise it
     * repeats the request and recurses with retryNum + 1 on an empty sid, an unknown status or an
     * exception. Unlike the two-argument form, an empty reply returns 1 at once, and an exception
     * stops retrying when ctx is null or cancelled. A server that fails every time costs seven
     * one-second sleeps, for retryNum 0 through 6.
     */
    public static int getQsyncSid(Session session, int retryNum, ErrorHandlingContext ctx)
    {
        String qsyncSid = "";
        String destUrl;
        String insertDomain;
        String xmlstring = "";
        String encodedDeviceName = "";
        int ret = 1;

        try {
            session.setQsyncSid("");
            // The sleep runs before the limit check, so even the call that gives up waits a
            // second; an interrupt returns 1.
            Thread.sleep(1000);
            // check the retry count
            if(retryNum > MAX_LOGIN_RETRY_COUNT) {
                return 1;
            }


            insertDomain = session.getServerHost();
            encodedDeviceName = URLEncoder.encode(Build.MANUFACTURER+"_"+Build.MODEL, "UTF-8");
            encodedDeviceName = replaceBlank(encodedDeviceName);


            destUrl = session.getSSL() + insertDomain + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_sid&qbox_" +
                    "device_type=2&qbox_computer="+encodedDeviceName+"&sid="+session.getSid()+"&uid=android_id";
            DebugLog.log("destUrl: "+destUrl);
            if (session.getSSL().equals(SSLOFF)) {
                xmlstring = setRequest(session, null, destUrl, true, ctx);
            } else {
                xmlstring = setRequest(session, null, destUrl, false, ctx);
            }
            // Empty text means setRequest failed or was cancelled, and the error code it set on
            // ctx stays.
            if (xmlstring == null || xmlstring.isEmpty()) {
                return 1;
            }
            DebugLog.log("response: "+xmlstring.toString());

            JSONObject root = new JSONObject(xmlstring);

            ret = root.getInt("status");
            if (ret == 0) {       // success
                qsyncSid = root.getString("sid");
                if (qsyncSid != null && qsyncSid.length() > 0) {
                    session.setQsyncSid(qsyncSid);
                    ret = 0;    // successful
                } else {
                    //ret start to try
                    retryNum++;
                    ret = getQsyncSid(session, retryNum, ctx);
                }

            } else if (ret == WMF2_QSYNC_NOT_ENABLE || ret == WMF2_NOT_QSYNC_USER) { // fail
                // returned as is, no retry
            } else {    // fail, retry
                retryNum++;
                ret = getQsyncSid(session, retryNum, ctx);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            ret = 1;
        } catch (Exception e) {
            e.printStackTrace();
            if (ctx == null || ctx.isCancelled()) {
                ret = 1;
            } else {
                retryNum++;
                ret = getQsyncSid(session, retryNum, ctx);
            }
        }

        return ret;
    }

    /**
     * Checks the stored second sid with qbox_get_qbox_info and returns 0 only when
     * qbox_function_enable and qbox_user_enable are both 1. Otherwise the stored sid is cleared
     * and the function flag is tested first. A function flag of 0 gives WMF2_QSYNC_NOT_ENABLE;
     * otherwise a user flag of 0 gives WMF2_NOT_QSYNC_USER. Any other mix, an empty reply or a
     * missing field gives WMF2_FAILED. Example: function 1 and user 0 return -2; function 0 and
     * user 0 return -1.
     */
    public static int verifyQsyncSid(Session session, ErrorHandlingContext ctx)
    {
        int ret = 0;
        String destUrl;
        String xmlstring = "";

        try {
            destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_qbox_info&sid=" + session.getQsyncSid();
            DebugLog.log("destUrl: "+destUrl);
            if(session.getSSL().equals(SSLOFF)) {
                xmlstring = setRequest(session, null, destUrl, true, ctx);
            }else {
                xmlstring = setRequest(session, null, destUrl, false, ctx);
            }
            DebugLog.log("response: "+xmlstring.toString());

            // An empty reply throws here, so the catch clears the sid and the method returns
            // WMF2_FAILED.
            JSONObject root = new JSONObject(xmlstring);
            int enableQsync = root.getInt("qbox_function_enable");
            int isQsyncUser = root.getInt("qbox_user_enable");

            if (enableQsync == 1 && isQsyncUser == 1) return ret;
            session.setQsyncSid("");
            if (enableQsync == 0) {
                return WMF2_QSYNC_NOT_ENABLE;
            } else if(isQsyncUser == 0) {
                return WMF2_NOT_QSYNC_USER;
            }

        } catch (Exception e) {
            e.printStackTrace();
            session.setQsyncSid("");
        }

        return WMF2_FAILED;
    }

    /**
     * Ends the second sid through wfm2Logout.cgi; only a JSON status of 0 clears it and returns
     * true. An empty reply fails JSON parsing and returns false with the sid kept; a null user
     * returns false without a request.
     */
    public static boolean qsyncLogout(Session user, ErrorHandlingContext ctx)
    {
        boolean loggedOut = false;
        String destUrl;
        if(user!=null)
        {
            try {
                if(user.getServerHost() != ""){
                    destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/filemanager/wfm2Logout.cgi?sid=" + user.getQsyncSid() + "&logout=1";
                    DebugLog.log("destUrl: "+destUrl);

                    String xmlstring = "";
                    if(user.getSSL().equals(SSLOFF)) {
                        xmlstring = setRequest(user, null, destUrl, true, ctx);
                    }else {
                        xmlstring = setRequest(user, null, destUrl, false, ctx);
                    }

                    JSONObject root = new JSONObject(xmlstring);
                    int status = root.getInt("status");

                    if(status == 0) {
                        loggedOut = true;
                        user.setQsyncSid("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return loggedOut;
    }

    /**
     * Swaps every "+" for "%20"; a null str throws.
     */
    public static String replaceBlank(String str) {
        if (str.contains("+")) {
            return str.replace("+", "%20");
        }
        return str;
    }

    /**
     * Turns the login reply text into a ReturnMessage. Status and message are read with optInt and
     * optString, so a JSON object without status reads as 0 and is handled as success with
     * default-valued User fields. On status 0 a User is built from uid, user_name, photo and sid,
     * plus the cookie HttpUtil.getCookie() returns at that moment. Text that is not a JSON object
     * gives status -1, with the exception text as message and no data; the method never returns
     * null.
     */
    public static ReturnMessage<User> handleNotesResponse(String xmlstring) {
        ReturnMessage<User> returnMessage = null;
        try {
            JSONObject obj= new JSONObject(xmlstring);
            returnMessage = new ReturnMessage<User>();
            returnMessage.setStatus(obj.optInt("status"));
            returnMessage.setMessage(obj.optString("message"));
            if (returnMessage.getStatus() == 0){
                User u = new User();
                u.setUid(obj.optInt("uid"));
                u.setUser_name(obj.optString("user_name"));
                u.setPhoto(obj.optString("photo"));
                u.setSid(obj.optString("sid"));
                // Add Cookie
                u.setCookie(HttpUtil.getCookie());

                returnMessage.setData(u);
            }
        } catch (JSONException e) {
            returnMessage = new ReturnMessage<User>(-1,e.toString());
        }

        return returnMessage;
    }

    /**
     * Rewrites ports on the candidate list from the ports server stored after the last
     * auto-detected login, skipping the entry for the last connected address. Type 1 gets
     * setPort(1, internal port), and types 2, 3 and 7 get setPort(2, external port). Types 4, 5
     * and 6 only get port type 3, which login treats like any type other than 1: external, unless
     * the address is a tunnel marker. Other types are left alone.
     */
    public static void handleDetectPortManual(Server server, ArrayList<IPInfoItem> mAddressList) {
        for (IPInfoItem ConnectItem : mAddressList) {
            // TextUtils.equals treats two nulls as equal, so with no stored address, an entry
            // whose address is null is also skipped.
            if(TextUtils.equals(server.getLastConnectAddr(), ConnectItem.getAddress()))
                continue;
            switch(ConnectItem.getConnectIPType()) {
                case 1:
                    ConnectItem.setPort(1, server.getInternalPort());
                    break;
                case 2:
                    ConnectItem.setPort(2, server.getExternalPort());
                    break;
                case 3:
                    ConnectItem.setPort(2, server.getExternalPort());
                    break;
                case 4:
                case 5:
                case 6:
                    ConnectItem.setPorttype(3);
                break;
                case 7:
                    ConnectItem.setPort(2, server.getExternalPort());
                    break;
                default:
                    break;
            }
        }
    }
}
