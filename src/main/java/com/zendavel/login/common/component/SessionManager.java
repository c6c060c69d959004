/*
 * Keeps login sessions in one shared SessionManager instance, stored per server ID and then per
 * session ID, and decides which addresses and ports to try when a new login is needed. The
 * acquireSession overloads first look for a stored session whose user, password, SSL scheme and
 * server match the request. When none can be reused, they call a createNewSession overload, which
 * builds an ordered IPInfoItem list and hands it to AuthController.login. That list comes from the
 * remembered first-priority address, the stored connect order, or a pinged candidate list from
 * prepareConnectList. A session with an ID is put in the per-server map; the caller's Server is
 * then merged with the stored copy from ServerController, and the map is searched again for the
 * result. The release methods log sessions out through AuthController and drop map entries, while
 * iteration and login lock the per-server map and the ErrorHandlingContext carries cancellation
 * and error codes between steps.
 */
package com.zendavel.login.common.component;

import android.os.SystemClock;
import android.util.Log;

import com.zendavel.common.connectivity.VlinkController;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.login.common.SystemConfig;
import com.zendavel.login.controller.AuthController;
import com.zendavel.login.controller.ServerController;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.utility.Parameter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances hold only the two-level session map; the static fields and synchronized static methods
 * provide the shared instance, though the public constructor still lets code create separate
 * instances with maps of their own.
 */
public class SessionManager {
    /**
     * Attribute 'mReferenceCount' is to record the reference count of current singleton object.
     */
    private static int mReferenceCount = 0;
    
    /**
     * Attribute 'mThis' is the current singleton object reference
     */
    private static SessionManager mThis = null;
    
    /**
     *  주기적으로 세션 유효성을 검증하는 간격을 초단위로 표시하는 정수값
     */
    public static final int VERIFY_SESSION_INTERVAL_IN_SECONDS = 180;
    
    /**
     * session manager에서 사용되는 public variable들을 정의합니다.
     */
    public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
    
    /**
     * Result codes of releaseSession and releaseAllSessions. INVALID_PARAM means a null server,
     * and NOT_FOUND means an absent or empty per-server map or an unknown session ID; releaseAll
     * returns only SUCCESS.
     */
    public static final int NOT_FOUND = 2;
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int INVALID_PARAM = 3;
    
    /**
     * 이곳은 모든 사용자 정보(server, sid)가 저장되는 구조입니다.
     * orgnization : <server.uuid,<user.sid,user>
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, Session>> mServerUidToSessionsMap;
    
    /**
     * 실제 사용자의 정보를 유지 관리하는 constructor입니다.
     */
    public SessionManager() {
        // The outer key is Server.getID() and the inner key is the session ID. Both maps are
        // concurrent, but multi-step work such as scanning, login and bulk logout still holds the
        // inner map's own monitor.
        mServerUidToSessionsMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, Session>>();
    }
    
    /**
     * 이 클래스의 singleton 을 얻습니다. 그리고 reference count를 증가한다.
     */
    static synchronized public SessionManager acquireSingletonObject() {
        // The count is incremented before the lookup, so every acquire is counted even when the
        // instance already exists; it changes only here and in releaseSingletonObject, both under
        // the class lock.
        mReferenceCount++;
        
        return getSingletonObject();
    }
    
    /**
     * 이 클래스의 singleton을 되돌리고, reference count를 감소합니다.
     */
    static synchronized public void releaseSingletonObject() {
        mReferenceCount--;
        
        if (0 == mReferenceCount) {
        }
    }

    /**
     * 이 클래스의 singleton을 얻습니다.
     */
    static synchronized public SessionManager getSingletonObject() {
        // The static synchronized lock makes lazy creation happen once, so concurrent first
        // callers all receive the same object.
        if (null == mThis) {
            mThis = new SessionManager();
        }
        return mThis;
    }
    
    /**
     * Answers, with no network call, whether any stored session for this server passes
     * isUserSessionCreated. An unknown server ID gets a throwaway empty map, so the loop does
     * nothing and false is returned; any exception also yields false.
     */
    public boolean checkSession(Server server, ErrorHandlingContext errorContext) {
        try {
            boolean bResult = false;
            String serverId = server.getID();
            ConcurrentHashMap<String, Session> sidToSessionMap = mServerUidToSessionsMap.get(serverId);
            if (null == sidToSessionMap) {
                sidToSessionMap = new ConcurrentHashMap<String, Session>();
            }
            
            // Holding the inner map's lock keeps this scan from interleaving with createNewSession
            // and the acquire overloads, which take the same lock while they add, remove or read
            // sessions.
            synchronized (sidToSessionMap) {
                Iterator<Entry<String, Session>> iterUidToUser = sidToSessionMap.entrySet().iterator();
                while (iterUidToUser.hasNext()) {
                    Entry<String, Session> entryUidAndUser = iterUidToUser.next();
                    Session session = entryUidAndUser.getValue();
                    if (null != session) {
                        boolean bCreated = isUserSessionCreated(server, session);
                        if (bCreated) {
                            bResult = true;
                            break;
                        }
                        else
                            DebugLog.log("isUserSessionCreated fail");
                    }
                }
            }
            return bResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Logs in through one caller-chosen address instead of a prepared candidate list. The result
     * is a Session built from a matching stored entry. Otherwise an empty Session comes back when
     * the server is null, the login gives no session ID, the context is cancelled or an exception
     * is thrown; callers tell these apart only by the session ID.
     */
    public Session acquireSession(Server server, IPInfoItem connectAddr, ErrorHandlingContext errorContext) {
        try {
            if (null != server) {
                String serverId = server.getID();
                ConcurrentHashMap<String, Session> sidToSessionMap = mServerUidToSessionsMap.get(serverId);
                Session newSession = null;
                // A server with no stored sessions gets a new inner map here, which joins
                // mServerUidToSessionsMap only at the put below, after the login.
                if (null == sidToSessionMap) {
                    sidToSessionMap = new ConcurrentHashMap<String, Session>();
                }
                // createNewSession itself puts the new session into sidToSessionMap when the login
                // yields a session ID, which is what lets the search below find it.
                newSession = createNewSession(server, connectAddr, sidToSessionMap, errorContext);
                // The null test comes first, so a missing context counts as not cancelled. When
                // the context is cancelled, neither the merge nor the map registration happens and
                // an empty Session is returned.
                if (null == errorContext || (null != errorContext && !errorContext.isCancelled())) {
                    ServerController serverController = CommonResource.getServerController();
                    Server refreshServer = serverController.getServer(serverId);
                    // Merge rule shared by all three acquire overloads: a non-empty DDNS, external
                    // IP or cloud name from the stored Server overwrites the caller's value. Local
                    // IPs are copied only when the caller has none, and the merged object is saved
                    // back. Nothing happens when the stored copy is missing or not equal to the
                    // caller's.
                    if (server.equals(refreshServer)) {
                        if(!refreshServer.getDDNS().equals(""))
                            server.setDDNS(refreshServer.getDDNS());
                        if(!refreshServer.getExternalIP().equals(""))
                            server.setExternalIP(refreshServer.getExternalIP());
                        if(server.getLocalIP().size() == 0 && refreshServer.getLocalIP().size() > 0)
                            server.setLocalIP(refreshServer.getLocalIP());
                        if(!refreshServer.getMycloudnas().equals(""))
                            server.setMycloudnas(refreshServer.getMycloudnas());
                        serverController.updateServer(serverId, server);
                    }

                    /**
                     * 사용자 설정 내용을 다시 설정 합니다.
                     */
                    mServerUidToSessionsMap.put(serverId, sidToSessionMap);
                    // The stored map is searched again instead of returning newSession. The result
                    // is therefore built from the first entry matching the caller's credentials
                    // and server, which may be an older session for the same user rather than the
                    // one just created.
                    if (null != newSession && newSession.getSid().length() > 0) {
                        synchronized (sidToSessionMap) {
                            Iterator<Entry<String, Session>> iterUidToSession = sidToSessionMap.entrySet().iterator();
                            while (iterUidToSession.hasNext()) {
                                Entry<String, Session> entryUidAndSession = iterUidToSession.next();
                                Session session = entryUidAndSession.getValue();
                                boolean bCreated = isUserSessionCreated(server, session);
                                if (bCreated) {
                                    return new Session(session);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Session();
    }
    
    /**
     * Reuses a stored session when possible, otherwise logs in again over a prepared address list.
     * A candidate must match credentials, SSL scheme and server and have a non-empty session ID.
     * It is returned at once if verified within VERIFY_SESSION_INTERVAL_IN_SECONDS, otherwise
     * AuthController.verify decides. Candidates that fail verification or lie outside the device's
     * domain are removed before the new login.
     */
    public Session acquireSession(Server server, ErrorHandlingContext errorContext) {
        if (null != server) {
            try {
                // Read once before the loop, so every session's age is measured against the same
                // instant; SystemClock.uptimeMillis does not advance while the device is in deep
                // sleep.
                long verifiedSessionPeriod = SystemClock.uptimeMillis();
                String serverId = server.getID();
                ConcurrentHashMap<String, Session> sidToSessionMap = mServerUidToSessionsMap.get(serverId);

                ArrayList<String> sessIdForDeleteList = new ArrayList<String>();
                if (null == sidToSessionMap) {
                    sidToSessionMap = new ConcurrentHashMap<String, Session>();
                }
                Session sessionNew = null;
                
                synchronized (sidToSessionMap) {
                    Iterator<Entry<String, Session>> iterUidToSession = sidToSessionMap.entrySet().iterator();
                    while (iterUidToSession.hasNext()) {
                        Entry<String, Session> entryUidAndSession = iterUidToSession.next();
                        Session session = entryUidAndSession.getValue();

                        if (null != session && isUserSessionCreated(server, session) && session.getSid().length() > 0) {
                            
                            boolean bVefiryResult = false;
                            // Only sessions whose device IP SystemConfig.sameDomain accepts can be
                            // reused; any other matching session keeps bVefiryResult false and is
                            // queued for removal below.
                            if (SystemConfig.sameDomain(session.getDeviceIP())) {
                                // Age in whole seconds, truncated by the int cast. Example: now is
                                // 500000 ms and the session was verified at 300000 ms, giving 200
                                // s, above 180, so the server is asked. Verified at 350000 ms it
                                // gives 150 s, and the stored session is returned without a round
                                // trip.
                                int verifiedSessionTimeInterval = (int) ((verifiedSessionPeriod - session
                                        .getVerifiedPeriod()) / 1000.0f);
                                if (verifiedSessionTimeInterval > VERIFY_SESSION_INTERVAL_IN_SECONDS) {
                                    bVefiryResult = AuthController.verify(session, errorContext);
                                } else {
                                    if (null != errorContext) {
                                        errorContext.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                                    }
                                    return new Session(session);
                                }
                            }
                            
                            if (!bVefiryResult) {
                                // Removal waits until after the loop rather than using the
                                // iterator; the session ID doubles as the inner map key because
                                // createNewSession stores sessions under getSid().
                                sessIdForDeleteList.add(session.getSid());
                                continue;
                            } else {
                                if (null != errorContext) {
                                    errorContext.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                                }
                                sessionNew = new Session(session);
                                return sessionNew;
                            }

                        }
                    }
                }
                /**
                 * 여기는 sessionManager의 session 목록을 삭제하는 것입니다.
                 */
                // A failed verify leaves code 3, which createNewSession would take for a wrong password.
                if (null != errorContext && !sessIdForDeleteList.isEmpty())
                    errorContext.reset();
                // Stale sessions are removed before createNewSession runs, so the final search
                // cannot match one of them and return it instead of the fresh login.
                for (String sessIdForDelete : sessIdForDeleteList) {
                    sidToSessionMap.remove(sessIdForDelete);
                }
                sessIdForDeleteList.clear();
                // The return value is ignored; success shows only as a new entry in
                // sidToSessionMap, which the search further down picks up.
                createNewSession(server, sidToSessionMap, errorContext);
                // Starts true and turns false at the first connect-list address not yet among the
                // tried values. When every address has been tried, or the connect list is empty,
                // the tried list is cleared, so the next createNewSession call is again a first
                // attempt using the first-priority address and a pinged list.
                boolean reInitAlreadyTry = true;
                for (String address : server.GetConnectList()) {
                    if (!server.GetAlreadytryList().containsValue(address)) {
                        reInitAlreadyTry = false;
                        break;
                    }
                }
                if (reInitAlreadyTry)
                    server.CleanAlreadyConnectList();
                
                // Same merge and re-search as the address-specific overload. When the context is
                // cancelled, none of it runs, the map is not registered and an empty Session is
                // returned.
                if (null == errorContext || (null != errorContext && !errorContext.isCancelled())) {
                    ServerController serverController = CommonResource.getServerController();
                    Server refreshServer = serverController.getServer(serverId);
                    if (server.equals(refreshServer)) {
                        if(!refreshServer.getDDNS().equals(""))
                            server.setDDNS(refreshServer.getDDNS());
                        if(!refreshServer.getExternalIP().equals(""))
                            server.setExternalIP(refreshServer.getExternalIP());
                        if(server.getLocalIP().size() == 0 && refreshServer.getLocalIP().size() > 0)
                            server.setLocalIP(refreshServer.getLocalIP());
                        if(!refreshServer.getMycloudnas().equals(""))
                            server.setMycloudnas(refreshServer.getMycloudnas());
                        serverController.updateServer(serverId, server);
                    }
                    
                    /**
                     * 사용자 설정 내용을 다시 설정 합니다.
                     */
                    mServerUidToSessionsMap.put(serverId, sidToSessionMap);
                    synchronized (sidToSessionMap) {
                        Iterator<Entry<String, Session>> iterUidToSession = sidToSessionMap.entrySet().iterator();
                        while (iterUidToSession.hasNext()) {
                            Entry<String, Session> entryUidAndSession = iterUidToSession.next();
                            Session session = entryUidAndSession.getValue();
                            boolean bCreated = isUserSessionCreated(server, session);
                            if (bCreated) {
                                return new Session(session);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Session();
    }
    
    /**
     * Variant of the two-argument overload that sets Parameter.webServerPort from stored sessions
     * in the device's domain and does not call AuthController.verify. After the stored sessions
     * are handled, it follows the same login, tried-list reset, merge and re-search steps.
     */
    public Session acquireSession(Server server, ErrorHandlingContext errorContext, boolean checkStatus) {
        Log.d("TEST_LOGIN", "[SessionManager] - inside acquireSession") ;
        if (null != server) {
            try {
                Log.d("TEST_LOGIN", "[SessionManager] - server not null") ;
                Log.d("TEST_LOGIN", "[SessionManager] - server ipaddress: " + server.getHost()
                    + ", port: " + server.getPort()
                    + ", connection option: " + server.getHostUsedPortType()
                    + ", server internal port: " + server.getInternalPort()
                    + ", server external port: " + server.getExternalPort()) ;

                long verifiedSessionPeriod = SystemClock.uptimeMillis();
                String serverId = server.getID();
                ConcurrentHashMap<String, Session> sidToSessionMap = mServerUidToSessionsMap.get(serverId);

                ArrayList<String> sessIdForDeleteList = new ArrayList<String>();
                if (null == sidToSessionMap) {
                    Log.d("TEST_LOGIN", "[SessionManager] - sidToSessionMap is null") ;
                    sidToSessionMap = new ConcurrentHashMap<String, Session>();
                }

                synchronized (sidToSessionMap) {
                    Iterator<Entry<String, Session>> iterUidToSession = sidToSessionMap.entrySet().iterator();
                    while (iterUidToSession.hasNext()) {
                        Entry<String, Session> entryUidAndSession = iterUidToSession.next();
                        Session session = entryUidAndSession.getValue();

                        if (null != session) {
                            Log.d("TEST_LOGIN", "[SessionManager] - session is not null");

                            if(isUserSessionCreated(server, session)) {
                                Log.d("TEST_LOGIN", "[SessionManager] - user session created") ;
                                if (session.getSid().length() > 0) {
                                    Log.d("TEST_LOGIN", "[SessionManager] - session sid length is not 0") ;
                                    boolean bVefiryResult = false;
                                    boolean bIsSameDomain = SystemConfig.sameDomain(session.getDeviceIP());
                                    if (bIsSameDomain) {
                                        // Integer.parseInt throws NumberFormatException on a
                                        // non-numeric WebDAV port; the outer catch then ends the
                                        // call with an empty Session before any login is
                                        // attempted.
                                        Parameter.webServerPort = Integer.parseInt(session.getWebDavPort());
                                    }

                                    if (!bVefiryResult) {
                                        Log.d("TEST_LOGIN", "session not verified yet") ;
                                        sessIdForDeleteList.add(session.getSid());
                                        continue;
                                    } else {
                                        Log.d("TEST_LOGIN", "before returning the new verified session") ;
                                        if (null != errorContext) {
                                            errorContext.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                                        }
                                        Session sessionNew = new Session(session);
                                        return sessionNew;
                                    }

                                }
                            }
                        }
                    }
                }
                /**
                 * 여기는 sessionManager의 session 목록을 삭제하는 것입니다.
                 */
                for (String sessIdForDelete : sessIdForDeleteList) {
                    Log.d("TEST_LOGIN", "[SessionManager] - remote sid to session map") ;
                    sidToSessionMap.remove(sessIdForDelete);
                }
                sessIdForDeleteList.clear();
                // As in the two-argument overload, the return value is unused and the new session
                // is found through sidToSessionMap below.
                createNewSession(server, sidToSessionMap, errorContext);
                boolean reInitAlreadyTry = true;
                for (String address : server.GetConnectList()) {
                    if (!server.GetAlreadytryList().containsValue(address)) {
                        reInitAlreadyTry = false;
                        break;
                    }
                }
                if (reInitAlreadyTry)
                    server.CleanAlreadyConnectList();

                if (null == errorContext || (null != errorContext && !errorContext.isCancelled())) {
                    ServerController serverController = CommonResource.getServerController();
                    Server refreshServer = serverController.getServer(serverId);
                    if (server.equals(refreshServer)) {
                        if(!refreshServer.getDDNS().equals(""))
                            server.setDDNS(refreshServer.getDDNS());
                        if(!refreshServer.getExternalIP().equals(""))
                            server.setExternalIP(refreshServer.getExternalIP());
                        if(server.getLocalIP().size() == 0 && refreshServer.getLocalIP().size() > 0)
                            server.setLocalIP(refreshServer.getLocalIP());
                        if(!refreshServer.getMycloudnas().equals(""))
                            server.setMycloudnas(refreshServer.getMycloudnas());
                        serverController.updateServer(serverId, server);
                    }

                    /**
                     * 사용자 설정 내용을 다시 설정 합니다.
                     */
                    mServerUidToSessionsMap.put(serverId, sidToSessionMap);
                    synchronized (sidToSessionMap) {
                        Iterator<Entry<String, Session>> iterUidToSession = sidToSessionMap.entrySet().iterator();
                        while (iterUidToSession.hasNext()) {
                            Entry<String, Session> entryUidAndSession = iterUidToSession.next();
                            Session session = entryUidAndSession.getValue();
                            boolean bCreated = isUserSessionCreated(server, session);
                            if (bCreated) {
                                Log.d("TEST_LOGIN", "[SessionManager] - before return new session") ;
                                return new Session(session);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Session();
    }
    
    /**
     * Drops one session from its server's map without a server-side logout, and leaves the inner
     * map in place even when it becomes empty. The server ID comes from the session's own Server;
     * releaseSession is the path that also logs out.
     */
    public void removeSession(Session session) {
        if (null != session) {
            ConcurrentHashMap<String, Session> sidToUserMapForOneOrg = mServerUidToSessionsMap.get(session.getServer()
                    .getID());

            if (null != sidToUserMapForOneOrg) {
                sidToUserMapForOneOrg.remove(session.getSid());
            }
        }
    }
    
    /**
     * Logs out and removes the stored session whose ID matches userToBeReleased. It locks this
     * SessionManager rather than the inner map, so it is serialised only with other releaseSession
     * calls. The sync logout runs first when a non-empty sync ID exists, and removing the last
     * session also drops the server's outer entry, so later calls start with a fresh map.
     */
    public synchronized int releaseSession(Server server, Session userToBeReleased, ErrorHandlingContext errorContext) {
        if (null == server) {
            return INVALID_PARAM;
        }
        ConcurrentHashMap<String, Session> sidToSessionMap = mServerUidToSessionsMap.get(server.getID());
        if (null == sidToSessionMap || sidToSessionMap.size() == 0) {
            return NOT_FOUND;
        }
        
        Session session = sidToSessionMap.get(userToBeReleased.getSid());
        
        if (null != session) {
            if (null != session.getQsyncSid() && session.getQsyncSid().length() > 0) {
                AuthController.qsyncLogout(session, errorContext);
            }
            if (null != session.getSid()) {
                // Here a null check alone gates the logout, whereas the bulk release methods also
                // require a non-empty session ID.
                AuthController.logout(session, errorContext);
            }
            sidToSessionMap.remove(session.getSid());
            if (0 == sidToSessionMap.size()) {
                mServerUidToSessionsMap.remove(server.getID());
            }
            return SUCCESS;
        }
        
        return NOT_FOUND;
    }
    
    /*
     * 이 함수는 사용자 서버의 모든 세션을 로그아웃하고 삭제합니다.
     */
    public int releaseAllSessions(Server server, ErrorHandlingContext errorContext) {
        // Returns NOT_FOUND rather than SUCCESS when the server has nothing stored. The results of
        // the logout calls are not checked, and the entries are dropped either way.
        if (null == server) {
            return INVALID_PARAM;
        }
        ConcurrentHashMap<String, Session> sidToSessionMap = mServerUidToSessionsMap.get(server.getID());
        if (null == sidToSessionMap || 0 == sidToSessionMap.size()) {
            return NOT_FOUND;
        }
        
        // The lock covers only the logout loop; the clear and the outer removal run after it is
        // released.
        synchronized (sidToSessionMap) {
            Iterator<Entry<String, Session>> iterUidToSession = sidToSessionMap.entrySet().iterator();
            while (iterUidToSession.hasNext()) {
                Entry<String, Session> entryUidAndSession = iterUidToSession.next();
                Session session = entryUidAndSession.getValue();
                if (null != session && null != session.getQsyncSid() && session.getQsyncSid().length() > 0) {
                    AuthController.qsyncLogout(session, errorContext);
                }
                if (null != session && null != session.getSid() && session.getSid().length() > 0) {
                    AuthController.logout(session, errorContext);
                }
            }
        }
        
        sidToSessionMap.clear();
        mServerUidToSessionsMap.remove(server.getID());
        return SUCCESS;
    }
    
    
    /**
     * Locks the outer map first and then each inner map in turn, so any code holding both must
     * take them in that same order. Every session with a non-empty ID is logged out, each inner
     * map is cleared and the outer map is emptied; SUCCESS is returned whatever the logouts did.
     */
    public int releaseAll(ErrorHandlingContext errorContext) {
        synchronized (mServerUidToSessionsMap) {
            Iterator<Entry<String, ConcurrentHashMap<String, Session>>> iterMap = mServerUidToSessionsMap.entrySet()
                    .iterator();
            while (iterMap.hasNext()) {
                Entry<String, ConcurrentHashMap<String, Session>> entryUidAndUser = iterMap.next();
                ConcurrentHashMap<String, Session> sidToSessionMap = entryUidAndUser.getValue();
                synchronized (sidToSessionMap) {
                    Iterator<Entry<String, Session>> iterMapForOneOrg = sidToSessionMap.entrySet().iterator();
                    while (iterMapForOneOrg.hasNext()) {
                        Entry<String, Session> entryUidAndUserForOneOrg = iterMapForOneOrg.next();
                        Session session = entryUidAndUserForOneOrg.getValue();
                        
                        if (null != session && null != session.getQsyncSid() && session.getQsyncSid().length() > 0) {
                            AuthController.qsyncLogout(session, errorContext);
                        }
                        if (null != session && null != session.getSid() && session.getSid().length() > 0) {
                            AuthController.logout(session, errorContext);
                        }
                    }
                }
                
                // Clearing each inner map, not only the outer one, also empties it for any caller
                // still holding a reference obtained by an earlier get.
                sidToSessionMap.clear();
            }
        }
        
        mServerUidToSessionsMap.clear();
        
        return SUCCESS;
    }

    private boolean isUserSessionCreated(Server server, Session session) {
        boolean bIsEqual = false;

        if (null == server 
                || null == session 
                || !server.getUsername().equals(session.getUsername())
                || !server.getPassword().equals(session.getPassword())
                || ( server.getSSL().equals("1") && session.getSSL().equals("http://") )
                || ( server.getSSL().equals("0") && session.getSSL().equals("https://") ) 
        ) {
            return bIsEqual;
        }
        
        Server serverInSession = session.getServer();

        if (null != serverInSession) {
            bIsEqual = server.equals(serverInSession);
            DebugLog.log("isEqual: " + bIsEqual);
        }
        return bIsEqual;
    }
    
    /**
     * 주어진 주소로 로그인하여 사용자의 세션을 만들고, 성공하면 sidToUserMap에 등록합니다.
     */
    private Session createNewSession(Server server, IPInfoItem connectAddr, ConcurrentHashMap<String, Session> sidToUserMap, ErrorHandlingContext errorContext) {
        // Returns what AuthController.login gave, which may be null, or the initial empty Session
        // on an early exit; only a result with a non-empty session ID is stored, under that ID.
        Log.d("TEST_LOGIN", "[SessionManager] - inside createNewSession 2 with sidToUserMap: " + sidToUserMap);
        DebugLog.log("createNewSession2");
        Session sessionNew = new Session();
        ArrayList<IPInfoItem> connectAddrList = new ArrayList<IPInfoItem>();
        if (null == sidToUserMap) {
            return sessionNew;
        }
        // Explicit port handling applies only when automatic detection is off and the item's
        // connect IP type is 0; otherwise the item goes in unchanged. With port type 0, internal
        // 8080 and external 8081, the list becomes the item on 8080 tagged 1, then a copy on 8081
        // tagged 2, while equal ports give one item. The caller's connectAddr is changed in place
        // by setPort.
        if (server.getDetectPortAuto() == 0 && connectAddr.getConnectIPType() == 0) {
            Log.d("TEST_LOGIN", "[SessionManager] - server host port type: " + server.getHostUsedPortType());
            switch (server.getHostUsedPortType()) {
                case 0:
                    connectAddr.setPort(1, server.getInternalPort());
                    connectAddrList.add(connectAddr);
                    if (!server.getInternalPort().equals(server.getExternalPort())) {
                        IPInfoItem tmpIPItem = new IPInfoItem(connectAddr);
                        tmpIPItem.setPort(2, server.getExternalPort());
                        connectAddrList.add(tmpIPItem);
                    }
                    break;
                case 1:
                    connectAddr.setPort(2, server.getExternalPort());
                    connectAddrList.add(connectAddr);
                    if (!server.getInternalPort().equals(server.getExternalPort())) {
                        IPInfoItem tmpIPItem = new IPInfoItem((connectAddr));
                        tmpIPItem.setPort(1, server.getInternalPort());
                        connectAddrList.add(tmpIPItem);
                    }
                    break;
                case 2:
                    connectAddr.setPort(1, server.getInternalPort());
                    connectAddrList.add(connectAddr);
                    break;
                case 3:
                    connectAddr.setPort(2, server.getExternalPort());
                    connectAddrList.add(connectAddr);
                    break;
                default:
                    connectAddrList.add(connectAddr);
                    break;
            }
        }else {
            connectAddrList.add(connectAddr);
        }
        
        if (null != errorContext && errorContext.isCancelled()) {
            return sessionNew;
        }

        if (null != errorContext && errorContext.isCancelled()) {
            return sessionNew;
        }
        DebugLog.log("createNewSession2 AuthController.login start");
        if (null != errorContext) {
            // Clears codes left by earlier steps, so the checks after login see only what
            // AuthController.login set.
            errorContext.reset();
        }
        synchronized (sidToUserMap) {
            Log.d("TEST_LOGIN", "[SessionManager] - before calling AuthController.login");
            sessionNew = AuthController.login(server, null, connectAddrList, errorContext);
            DebugLog.log("createNewSession2 AuthController.login end");
            // An untrusted-certificate result is turned into LOGIN_NO_NETWORK when the server is
            // marked as having passed the certificate check. Either way the call ends here without
            // storing a session.
            if (null != errorContext && errorContext.getErrorCode() == ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED) {
                if (null != server && server.isSslCertificatePass() && errorContext.getErrorCode() == ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED) {
                    errorContext.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                }
                return sessionNew;
            }
            // Permission, service-disabled and wrong-credential results end the call unstored, so
            // the caller's context keeps that code.
            if (null != errorContext && (errorContext.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION
                    || errorContext.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE || errorContext.getErrorCode() == ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD)) {
                Log.d("TEST_LOGIN", "[SessionManager] - error context is: " + errorContext.getErrorCode());
                return sessionNew;
            }

            if (null != errorContext && errorContext.isCancelled()) {
                return sessionNew;
            }
            
            boolean bWFMenable = true;
            // LOGIN_FILE_STATION_NOT_ENABLE_ADMIN does not stop the login: the session is still
            // stored, but the context ends with that code instead of LOGIN_SUCCESS and no sync ID
            // is fetched.
            if (null != errorContext && errorContext.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN) {
                Log.d("TEST_LOGIN", "[SessionManager] - error context is ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN");
                bWFMenable = false;
            }
            
            // A non-empty session ID is the test for a successful login here and in the other
            // login paths.
            if (null != sessionNew && sessionNew.getSid().length() > 0) {
                Log.d("TEST_LOGIN", "[SessionManager] - sessionNew not null and has sid");
                if (null != errorContext && errorContext.isCancelled()) {
                    return sessionNew;
                }
                
                // The sync session ID is fetched only when ErrorCode.validNASFWversion accepts the
                // firmware against "4.0.0" and the service is enabled. The context is reset to
                // LOGIN_SUCCESS first, so getQsyncSid starts from a clean success code.
                if(ErrorCode.validNASFWversion("4.0.0", sessionNew.getFirmwareVersion())) {
                    Log.d("TEST_LOGIN", "[SessionManager] - ErrorCode.validNASFWversion");
                    
                    if (bWFMenable) {
                        if (null != errorContext) {
                            errorContext.reset();
                            errorContext.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                        }
                        AuthController.getQsyncSid(sessionNew, errorContext);
                    } 
                }
                
                if (!bWFMenable) {
                    Log.d("TEST_LOGIN", "[SessionManager] - ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN");
                    errorContext.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN);
                }
                
                // Keyed by session ID, so a repeated ID replaces the earlier entry rather than
                // adding a second one.
                sidToUserMap.put(sessionNew.getSid(), sessionNew);
            }
        }
        return sessionNew;
    }

    /**
     * Retries the address and port of the last successful login, but only when the network type
     * fits its kind. A LANIP address is tried under CONNECTIVE_TYPE_WIFI, a remote kind under
     * CONNECTIVE_TYPE_3G, and either under CONNECTIVE_TYPE_WIFI_EXTERNAL. When no branch applies,
     * null is returned without any login.
     */
    private Session connectLastAddress(Server server, VlinkController vlinkController, ArrayList<IPInfoItem> addressList, ErrorHandlingContext errorContext) {
        Log.d("TEST_LOGIN", "[SessionManager] - inside connectLastAddress addressList size: " + addressList.size());
        Session sessionNew = null;
        // CONNECTIVE_TYPE_WIFI_EXTERNAL remains only when the last type is not LANIP and the
        // server has no local IPs to classify.
        int nType = SystemConfig.CONNECTIVE_TYPE_WIFI_EXTERNAL;
        String lastConnectAddr = server.getLastConnectAddr();
        String lastConnectPort = server.getLastConnectPort();
        int nLastType = server.getLastConnectType();

        if(nLastType != IPInfoItem.LANIP)
        {
            // Get the LAN connection type
            Log.d("TEST_LOGIN", "[SessionManager] - nLastType != IPInfoItem.LANIP with nType: " + nType);
            // Stops at the first local IP classified as Wi-Fi; when none is, nType ends as the
            // class of the last local IP visited.
            Iterator<Entry<String, String>> iterLanIP = server.getLocalIP().entrySet().iterator();
            while (iterLanIP.hasNext())
            {
                Entry<String, String> entryLanIPtoConnect = iterLanIP.next();
                nType = SystemConfig.getConnectiveType(entryLanIPtoConnect.getValue());
                if(nType == SystemConfig.CONNECTIVE_TYPE_WIFI)
                    break;
            }
        }
        else
        {
            nType = SystemConfig.getConnectiveType(lastConnectAddr);
            Log.d("TEST_LOGIN", "[SessionManager] - nLastType == IPInfoItem.LANIP with nType: " + nType);
        }
        
        // An unknown last type is worked out from the stored address and saved on the server,
        // trying in order: cloud name or any address containing the marker, DDNS, external IP, the
        // loopback literal (type 4), then the local IP list. If nothing matches, it stays UNKNOWN.
        // The branches below read server.getLastConnectType(), not nLastType.
        if(nLastType == IPInfoItem.UNKNOWN)
        {
            Log.d("TEST_LOGIN", "[SessionManager] - nLastType == IPInfoItem.UNKNOWN");
            if(lastConnectAddr.equals(server.getMycloudnas()) || lastConnectAddr.toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE))
            {
                nLastType = IPInfoItem.myQNAPcloud;
                server.setLastConnectType(nLastType);
            }
            else if(lastConnectAddr.equals(server.getDDNS()))
            {
                nLastType = IPInfoItem.DDNS;
                server.setLastConnectType(nLastType);
            }
            else if(lastConnectAddr.equals(server.getExternalIP()))
            {
                nLastType = IPInfoItem.WANIP;
                server.setLastConnectType(nLastType);
            }
            else if(lastConnectAddr.equals("127.0.0.1"))
            {
                nLastType = 4;
                server.setLastConnectType(nLastType);
            }
            else
            {
                Iterator<Entry<String, String>> iterLan = server.getLocalIP().entrySet().iterator();
                while (iterLan.hasNext())
                {
                    Entry<String, String> entry = iterLan.next();
                    if(lastConnectAddr.equals(entry.getValue()))
                    {
                        nLastType = IPInfoItem.LANIP;
                        server.setLastConnectType(nLastType);
                        break;
                    }
                }
            }
        }
        
        if(nType == SystemConfig.CONNECTIVE_TYPE_WIFI){
            Log.d("TEST_LOGIN", "[SessionManager] - nType == SystemConfig.CONNECTIVE_TYPE_WIFI");
            // Connect to the last Login IP URL
            if (server.getLastConnectType() == IPInfoItem.LANIP){
                // Port type 1, internal, by default; 2 when ports are set manually, differ, and
                // the last port used was the external one.
                int connectPortType = 1;
                if (server.getDetectPortAuto() == 0 && server.getExternalPort() != server.getInternalPort() && server.getLastConnectPort().equals(server.getExternalPort())) {
                    connectPortType = 2;
                }
                // The item is flagged as last-connect info and expanded by
                // addManualDetectPortAdress, so under manual detection it can be tried on both
                // ports.
                IPInfoItem IPItem = new IPInfoItem(lastConnectAddr, lastConnectPort, -1, server.getLastConnectType(), connectPortType, false);
                IPItem.setIsLastConnectInfo(true);
                Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
                addManualDetectPortAdress(addressList, server, IPItem);
                Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
                DebugLog.log("connectLastAddress start lastAddress:" + lastConnectAddr + "lastPort:" + lastConnectPort);
                sessionNew = AuthController.login(server, vlinkController, addressList, errorContext);
            }
            
        }
        else if(nType == SystemConfig.CONNECTIVE_TYPE_3G){
            Log.d("TEST_LOGIN", "[SessionManager] - nType == SystemConfig.CONNECTIVE_TYPE_3G");
            if (server.getLastConnectType() == IPInfoItem.UNKNOWN ||
                server.getLastConnectType() == IPInfoItem.WANIP ||
                server.getLastConnectType() == IPInfoItem.myQNAPcloud ||
                server.getLastConnectType() == IPInfoItem.DDNS ){
                // Remote kinds default to port type 2; under manual detection, 1 is chosen when
                // the last port used was the internal one.
                int connectPortType = 2;
                if (server.getDetectPortAuto() == 0 && server.getExternalPort() != server.getInternalPort() && server.getLastConnectPort().equals(server.getInternalPort())) {
                    connectPortType = 1;
                }
                IPInfoItem IPItem = new IPInfoItem(lastConnectAddr, lastConnectPort, -1, server.getLastConnectType(), connectPortType, false);
                IPItem.setIsLastConnectInfo(true);
                Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
                addManualDetectPortAdress(addressList, server, IPItem);
                Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
                DebugLog.log("connectLastAddress start lastAddress:" + lastConnectAddr + "lastPort:" + lastConnectPort);
                sessionNew = AuthController.login(server, vlinkController, addressList, errorContext);
            }
            
        }
        else if(nType == SystemConfig.CONNECTIVE_TYPE_WIFI_EXTERNAL){
            Log.d("TEST_LOGIN", "[SessionManager] - connectLastAddress start lastAddress:" + lastConnectAddr + ", lastPort:" + lastConnectPort);
            Log.d("TEST_LOGIN", "[SessionManager] - nType == SystemConfig.CONNECTIVE_TYPE_WIFI_EXTERNAL");
            // Connect to the last Login IP URL
            if (server.getLastConnectType() == IPInfoItem.LANIP){
                Log.d("TEST_LOGIN", "[SessionManager] - server.getLastConnectType() == IPInfoItem.LANIP");
                int connectPortType = 1;

                if (server.getDetectPortAuto() == 0) {
                    Log.d("TEST_LOGIN", "[SessionManager] - server detect port manual");
                    if (server.getExternalPort() != server.getInternalPort() && server.getLastConnectPort().equals(server.getExternalPort())) {
                        connectPortType = 2;
                    }
                }
                IPInfoItem IPItem = new IPInfoItem(lastConnectAddr, lastConnectPort, -1, server.getLastConnectType(), connectPortType, false);
                IPItem.setIsLastConnectInfo(true);
                Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
                addManualDetectPortAdress(addressList, server, IPItem);
                Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
                DebugLog.log("connectLastAddress start lastAddress:" + lastConnectAddr + "lastPort:" + lastConnectPort);
                sessionNew = AuthController.login(server, vlinkController, addressList, errorContext);
            }
            else if(server.getLastConnectType() == IPInfoItem.UNKNOWN 
                    || server.getLastConnectType() == IPInfoItem.WANIP 
                    || server.getLastConnectType() == IPInfoItem.myQNAPcloud 
                    || server.getLastConnectType() == IPInfoItem.DDNS) {
                Log.d("TEST_LOGIN", "[SessionManager] - server.getLastConnectType() == IPInfoItem.UNKNOWN or IPInfoItem.WANIP or IPInfoItem.myQNAPcloud or IPInfoItem.DDNS");
                int connectPortType = 2;
                // Unlike the Wi-Fi case above, this internal-port test is made whatever the
                // detection mode.
                if (server.getLastConnectPort().equals(server.getInternalPort())) {
                    connectPortType = 1;
                }
                IPInfoItem IPItem = new IPInfoItem(lastConnectAddr, lastConnectPort, -1, server.getLastConnectType(), connectPortType, false);
                IPItem.setIsLastConnectInfo(true);
                Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
                addManualDetectPortAdress(addressList, server, IPItem);
                Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
                DebugLog.log("connectLastAddress start lastAddress:" + lastConnectAddr + "lastPort:" + lastConnectPort);
                sessionNew = AuthController.login(server, vlinkController, addressList, errorContext);
            }
        }
        
        return sessionNew;
    }
    
    /**
     * Builds candidates only for the remembered first-priority kind and logs in over them. LAN
     * candidates use port type 1, remote kinds 2, and priority 4 a fixed placeholder with no port
     * and port type 3. An unrecognised priority leaves addressList empty, and null is returned
     * without a login.
     */
    private Session connectFirstPriority(Server server, VlinkController vlinkController, ArrayList<IPInfoItem> addressList, ErrorHandlingContext errorContext){
        Log.d("TEST_LOGIN", "[SessionManager] - inside connectFirstPriority");
        Session sessionNew = null;
        int firstPriority = server.getLoginFirstPriority();
        if(firstPriority == IPInfoItem.LANIP){
            Log.d("TEST_LOGIN", "[SessionManager] - firstPriority == IPInfoItem.LANIP");
            boolean hasLanIP = false;
            Iterator<Entry<String, String>> iterLanIP = server.getLocalIP().entrySet().iterator();
            while (iterLanIP.hasNext()) {
                Entry<String, String> entryLanIPtoConnect = iterLanIP.next();
                String connectLanIP = entryLanIPtoConnect.getValue();
                // Each local IP classified as Wi-Fi becomes a candidate; if none qualifies, the
                // server's host is tried as a LAN address instead.
                if(SystemConfig.getConnectiveType(connectLanIP) == SystemConfig.CONNECTIVE_TYPE_WIFI){
                    IPInfoItem IPItem = new IPInfoItem(connectLanIP, server.getPort(), -1, IPInfoItem.LANIP, 1, true);
                    Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
                    addManualDetectPortAdress(addressList, server, IPItem);
                    Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
                    hasLanIP = true;
                }
            }
            if(!hasLanIP) {
                IPInfoItem IPItem = new IPInfoItem(server.getHost(), server.getPort(), -1, IPInfoItem.LANIP, 1, true) ;
                Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
                addManualDetectPortAdress(addressList, server, IPItem);
                Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
            }
        }
        else if(firstPriority == IPInfoItem.myQNAPcloud){
            IPInfoItem IPItem = new IPInfoItem(server.getMycloudnas(), server.getPort(), -1, IPInfoItem.myQNAPcloud, 2, true);
            Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
            addManualDetectPortAdress(addressList, server, IPItem);
            Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
        }
        else if(firstPriority == IPInfoItem.DDNS){
            IPInfoItem IPItem = new IPInfoItem(server.getDDNS(), server.getPort(), -1, IPInfoItem.DDNS, 2, true);
            Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
            addManualDetectPortAdress(addressList, server, IPItem);
            Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
        }
        else if(firstPriority == IPInfoItem.WANIP){
            IPInfoItem IPItem = new IPInfoItem(server.getExternalIP(), server.getPort(), -1, IPInfoItem.WANIP, 2, true);
            Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
            addManualDetectPortAdress(addressList, server, IPItem);
            Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
        }
        else if(firstPriority == 4){
            IPInfoItem IPItem = new IPInfoItem("CloudLink", "", -1, 4, 3, true);
            Log.d("TEST_USE_PORT", "[SessionManager] - IPItem.getConnectIPType(): " + IPItem.getConnectIPType());
            addManualDetectPortAdress(addressList, server, IPItem);
            Log.d("TEST_USE_PORT", "[SessionManager] - total addresses to be test: " + addressList.size());
        }

        if(addressList.size() > 0) {
            sessionNew = AuthController.login(server, vlinkController, addressList, errorContext);
        }

        return sessionNew;
    }
    
    /**
     * Main login path for the list-based acquireSession overloads, run wholly under the inner
     * map's lock. A first attempt, with an empty tried list, tries the remembered first-priority
     * address and asks for a pinged list if that gives no session ID. Later attempts reuse the
     * stored connect order unpinged. The list login fetches the sync ID on accepted firmware and
     * stores a session that has an ID.
     */
    private Session createNewSession(Server server, ConcurrentHashMap<String, Session> sidToUserMap,
            ErrorHandlingContext errorContext) {
        Log.d("TEST_LOGIN", "[SessionManager] - inside createNewSession");

        Session sessionNew = new Session();
        if (null != errorContext) {
            Log.d("TEST_LOGIN", "[SessionManager] - ctx != null") ;
            if (errorContext.isCancelled()) {
                Log.d("TEST_LOGIN", "[SessionManager] - ctx is cancelled") ;
                return sessionNew;
            }
        }

        // With a null map nothing is tried and the initial empty Session is returned.
        if(sidToUserMap == null) {
            Log.d("TEST_LOGIN", "[SessionManager] - sidToUserMap is null") ;
        }
        else {
            synchronized (sidToUserMap) {
                ArrayList<IPInfoItem> connectAddrList = new ArrayList<IPInfoItem>();
                // A new VlinkController per attempt, handed to the context and to every
                // list-building and login call below, so they all share one instance.
                VlinkController vlinkController = new VlinkController();
                boolean prepareConnectListNeedToPing = false;

                if(null != errorContext) {
                    Log.d("TEST_LOGIN", "[SessionManager] - setVlinkController");
                    errorContext.setVlinkController(vlinkController);
                }
                

                // Only a first attempt, with nothing tried yet, goes through the remembered
                // first-priority address; later attempts go straight to list preparation.
                if (server.GetAlreadytryList().size() == 0) {
                    Log.d("TEST_LOGIN", "[SessionManager] - server GetAlreadytryList size is 0") ;
                    /* if use Remember the latest login setting, try to use cache address first to login. */
                    if(server.isRememberLoginFirstPriority()){
                        Log.d("TEST_LOGIN", "[SessionManager] - server isRememberLoginFirstPriority true") ;
                        sessionNew = connectFirstPriority(server, vlinkController, connectAddrList, errorContext);
                    }
                    // Cancellation during the first-priority login returns before anything is
                    // stored or any list is prepared.
                    if (null != errorContext && errorContext.isCancelled()) {
                        Log.d("TEST_LOGIN", "[SessionManager] - ctx is cancelled") ;
                        return sessionNew;
                    }

                    // A missing session or empty ID from the first-priority step makes the list
                    // below be rebuilt with pinging instead of reusing the stored order.
                    if (null == sessionNew || (null != sessionNew && 0 >= sessionNew.getSid().length())) {
                        Log.d("TEST_LOGIN", "[SessionManager] - sessionNew is null or sessionNew sid length is less than 0") ;
                        if (null == sessionNew || (null != sessionNew && sessionNew.getSid().length() <= 0)) {
                            prepareConnectListNeedToPing = true;
                        }
                    }
                    
                    // These codes end the attempt with no fallback to other addresses, so rejected
                    // credentials are not retried on every candidate.
                    if (null != sessionNew 
                            && null != errorContext && (errorContext.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION
                            || errorContext.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE
                            || errorContext.getErrorCode() == ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD) ) {
                        return sessionNew;
                    }
                    // 記錄是否 WFM 已關閉
                    boolean bWFMenable = true;
                    if (null != errorContext && errorContext.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN) {
                        bWFMenable = false;
                    }
                    
                    if (null != errorContext && errorContext.isCancelled()) {
                        return sessionNew;
                    }
                    
                    if (null != sessionNew && sessionNew.getSid().length() > 0) {
                        if(ErrorCode.validNASFWversion("4.0.0", sessionNew.getFirmwareVersion())) {
                            // Here getQsyncSid runs even when the service is disabled for admins;
                            // the disabled code is then set again below, so it is what the caller
                            // sees.
                            if (bWFMenable && null != errorContext) {
                                errorContext.reset();
                                errorContext.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                            }
                            AuthController.getQsyncSid(sessionNew, errorContext);
                        }
                        
                        if (!bWFMenable) {
                            errorContext.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN);
                        }
                        
                        // Stored and returned at once, so no address list is prepared when the
                        // first-priority address worked.
                        sidToUserMap.put(sessionNew.getSid(), sessionNew);
                        return sessionNew;
                    }
                }

                DebugLog.log("prepareConnectList start");
                if ( DebugLog.getEnable() && null != errorContext ) {
                    LoginStatusListener listener = errorContext.getLoginStatusListener();
                    if ( listener != null )
                        listener.notifyConnectionTypeChange("prepare Connect List");
                }
                // With manual detection the server's port is switched before each list is built,
                // because prepareConnectList takes every port from server.getPort(). Types 0 and 1
                // build two lists, internal then external or the reverse, and leave the server on
                // the second port. Any other value leaves connectAddrList empty, which ends in
                // LOGIN_NO_NETWORK below.
                if (server.getDetectPortAuto() == 0) {
                    switch(server.getHostUsedPortType()) {
                    case 3:
                        server.setPort(server.getExternalPort());
                        connectAddrList = getConnectionAddrList(server, vlinkController, prepareConnectListNeedToPing, errorContext);
                        break;
                    case 2:
                        server.setPort(server.getInternalPort());
                        connectAddrList = getConnectionAddrList(server, vlinkController, prepareConnectListNeedToPing, errorContext);
                        break;
                    case 0:
                        server.setPort(server.getInternalPort());
                        connectAddrList = getConnectionAddrList(server, vlinkController, prepareConnectListNeedToPing, errorContext);
                        server.setPort(server.getExternalPort());
                        // Each pinging getConnectionAddrList call also replaces the stored connect
                        // list, so after the second call it holds only the second list's
                        // addresses.
                        connectAddrList.addAll(getConnectionAddrList(server, vlinkController, prepareConnectListNeedToPing, errorContext));
                        break;
                    case 1:
                        server.setPort(server.getExternalPort());
                        connectAddrList = getConnectionAddrList(server, vlinkController, prepareConnectListNeedToPing, errorContext);
                        server.setPort(server.getInternalPort());
                        connectAddrList.addAll(getConnectionAddrList(server, vlinkController, prepareConnectListNeedToPing, errorContext));
                        break;
                    }
                }else {
                    connectAddrList = getConnectionAddrList(server, vlinkController, prepareConnectListNeedToPing, errorContext);
                }

                if (null != errorContext && errorContext.isCancelled()) {
                    return sessionNew;
                }
                DebugLog.log("prepareConnectList end");
                // An empty candidate list is reported as no network, and an empty Session is
                // returned.
                if (connectAddrList.size() == 0) {
                    errorContext.setErrorCode(ErrorCode.LOGIN_NO_NETWORK);
                    DebugLog.log("prepareConnectList LOGIN_NO_NETWORK ");
                    sessionNew = new Session();
                    return sessionNew;
                }
                if (null != errorContext && errorContext.isCancelled()) {
                    return sessionNew;
                }
                
                if (null != errorContext) {
                    errorContext.reset();
                }
                DebugLog.log("AuthController.login start ");
                sessionNew = AuthController.login(server, vlinkController, connectAddrList, errorContext);
                DebugLog.log("AuthController.login end ");
                // Java precedence groups this as cancelled, or (a session exists and the code is
                // one of the three terminal ones); either way the session is returned unstored.
                if (null != errorContext && errorContext.isCancelled() || null != sessionNew 
                        && null != errorContext && (errorContext.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION || errorContext.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE || errorContext.getErrorCode() == ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD)) {
                    return sessionNew;
                }

                boolean bWFMenable = true;

                if (null != errorContext && errorContext.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN) {
                    bWFMenable = false;
                }

                // A failed list login returns exactly what AuthController.login gave, possibly
                // null, with nothing stored.
                if (null == sessionNew || (null != sessionNew && 0 >= sessionNew.getSid().length())) {
                    return sessionNew;
                }

                if (null != errorContext && errorContext.isCancelled()) {
                    return sessionNew;
                }
                
                // Same firmware gate as the first-priority path, after which the session is stored
                // under its ID.
                if(ErrorCode.validNASFWversion("4.0.0", sessionNew.getFirmwareVersion())) {
                    if (bWFMenable && null != errorContext) {
                        errorContext.reset();
                        errorContext.setErrorCode(ErrorCode.LOGIN_SUCCESS);
                    }
                    AuthController.getQsyncSid(sessionNew, errorContext);
                }

                sidToUserMap.put(sessionNew.getSid(), sessionNew);
            }
        }
        return sessionNew;
    }

    /**
     * Chooses between reusing the previous connect order and building a new one. Reuse needs a
     * non-empty tried list, no ping request and a stored connect list; a fresh unpinged candidate
     * list is then filtered to the stored addresses, in stored order. Example: stored order B, A
     * with candidates A, B, C gives B, A, and a stored address no longer among the candidates is
     * dropped.
     */
    private ArrayList<IPInfoItem> getConnectionAddrList(Server server, VlinkController vlinkController, boolean prepareConnectListNeedToPing, ErrorHandlingContext errorContext)
    {
        ArrayList<IPInfoItem> connectAddrList = new ArrayList <IPInfoItem>();
        if (server.GetAlreadytryList().size() > 0 && prepareConnectListNeedToPing == false && server.GetConnectList().size() > 0) {
            Log.d("TEST_LOGIN", "[SessionManager] - get already try list is bigger than 0") ;
            ArrayList<String> listTemp = server.GetConnectList();
            ArrayList<IPInfoItem> tempList = prepareConnectList(server, vlinkController, false, errorContext);
            for(String ip : listTemp) {
                for(IPInfoItem item : tempList) {
                    // For each stored address only the first candidate with that address is taken.
                    if(item.getAddress().equals(ip)) {
                        connectAddrList.add(item);
                        break;
                    }
                }
            }
        }
        else {
            Log.d("TEST_LOGIN", "[SessionManager] - get already try list is less than 0") ;
            connectAddrList = prepareConnectList(server, vlinkController, true, errorContext);
            ArrayList<String> newConnectList = new ArrayList<String>();
            for (IPInfoItem ConnectItem : connectAddrList) {
                newConnectList.add(ConnectItem.getAddress());
            }
            // The stored connect list is replaced by the new list's addresses in order; the reuse
            // branch above and the tried-list check in acquireSession read it later.
            server.CleanConnectList();
            server.SetConnectList(newConnectList);
        }
        return connectAddrList;
    }
    
    /**
     * Builds the ordered candidate list. The network type comes from the first local IP classified
     * as Wi-Fi, or the last one scanned, and Wi-Fi is assumed when there are none. On Wi-Fi, LAN
     * and remote addresses are ordered by ping when bCheckNetwork is set; otherwise a fixed order
     * ending with the host is used. Placeholder relay entries are appended when a marker-bearing
     * address exists.
     */
    private ArrayList<IPInfoItem> prepareConnectList(Server server, VlinkController vlinkController, boolean bCheckNetwork, ErrorHandlingContext errorContext) {
        ArrayList<IPInfoItem> newIPList = new ArrayList<IPInfoItem>();

        int nType = SystemConfig.CONNECTIVE_TYPE_WIFI_EXTERNAL;
        String connectIP = "";

        if (0 != server.getLocalIP().size()) {
            Iterator<Entry<String, String>> iterLanIP = server.getLocalIP().entrySet().iterator();
            while (iterLanIP.hasNext()) {
                Entry<String, String> entryLanIPtoConnect = iterLanIP.next();
                connectIP = entryLanIPtoConnect.getValue();
                nType = SystemConfig.getConnectiveType(connectIP);
                if(nType == SystemConfig.CONNECTIVE_TYPE_WIFI)
                    break;
            }
        } else {
            // With no local IPs the Wi-Fi branch is taken, which still adds the host and the
            // remote addresses.
            nType = SystemConfig.CONNECTIVE_TYPE_WIFI;
        }
        
        newIPList.clear();
        
        String mapping_addr = "";
        // mapping_addr takes the host, else the cloud name, but only if it contains
        // MYQNAPCLOUD_LOWER_CASE ignoring case. Left empty, it disables both the LAN fetch below
        // and the Wi-Fi placeholders.
        if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
            mapping_addr = server.getHost();
        }
        else if(server.getMycloudnas().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE))
            mapping_addr = server.getMycloudnas();
        
        HashMap<String, String> local_IPs = new HashMap<String, String>(); 
        // LAN addresses are fetched through VlinkController only on Wi-Fi with bCheckNetwork set
        // and a mapping address present. On success they replace the server's local IPs and also
        // seed the Wi-Fi candidate list.
        if ( nType == SystemConfig.CONNECTIVE_TYPE_WIFI && true == bCheckNetwork) {
            if ( mapping_addr != null && mapping_addr.length() > 0 && vlinkController != null) {
                boolean result = vlinkController.fetchVlinkInfo(mapping_addr);
                if( result == true) {
                    local_IPs = vlinkController.getLanIPs();
                    server.setLocalIP(local_IPs);
                }
            }            
        }
        
        // Rescans when the first scan saw no local IPs but the fetch supplied some, so nType then
        // reflects the fetched addresses.
        if (0 != server.getLocalIP().size() && connectIP.isEmpty()) {
            Iterator<Entry<String, String>> iterLanIP = server.getLocalIP().entrySet().iterator();
            while (iterLanIP.hasNext()) {
                Entry<String, String> entryLanIPtoConnect = iterLanIP.next();
                connectIP = entryLanIPtoConnect.getValue();
                nType = SystemConfig.getConnectiveType(connectIP);
                if(nType == SystemConfig.CONNECTIVE_TYPE_WIFI)
                    break;
            }
        }
        // A hostType of 0 leaves the host kind open; the host blocks below resolve it to
        // IPInfoItem.myQNAPcloud when the host contains the marker and to LANIP otherwise.
        int hostType = server.getDuplicateHostInfoType();
        String port = server.getPort();
        
        if (nType != SystemConfig.CONNECTIVE_TYPE_WIFI)
        {
            if(nType == SystemConfig.CONNECTIVE_TYPE_WIFI_EXTERNAL)
            {
                if (0 != server.getLocalIP().size() && connectIP.isEmpty()) {
                    Iterator<Entry<String, String>> iterLanIP = server.getLocalIP().entrySet().iterator();
                    Entry<String, String> entryLanIPtoConnect = null;
                    while (iterLanIP.hasNext()) {
                        entryLanIPtoConnect = iterLanIP.next();
                        connectIP = entryLanIPtoConnect.getValue();
                        if(checkConflict(newIPList, connectIP))
                            continue;
                        IPInfoItem LanItem = new IPInfoItem(connectIP, port, -1, IPInfoItem.LANIP, 1, false);
                        newIPList.add(LanItem);
                    }
                }
                // Under CONNECTIVE_TYPE_WIFI_EXTERNAL, a host of open kind is placed right after
                // the LAN addresses.
                if (hostType == 0 && !checkConflict(newIPList, server.getHost())) {
                    IPInfoItem HostItem = new IPInfoItem(server.getHost(), server.getPort(), -1, 0, 1, false);
                    newIPList.add(HostItem);
                }
            }
            
            // The cloud name is added without the conflict check that DDNS and the external IP
            // get.
            if (!server.getMycloudnas().isEmpty()) {
                IPInfoItem MycloudnasItem = new IPInfoItem(server.getMycloudnas(), port, -1, IPInfoItem.myQNAPcloud, 2, false);
                newIPList.add(MycloudnasItem);
            }
            if (!server.getDDNS().isEmpty()) {
                if(!checkConflict(newIPList, server.getDDNS())) {
                    port = server.getPort();
                    IPInfoItem DDNSItem = new IPInfoItem(server.getDDNS(), port, -1, IPInfoItem.DDNS, 2, false);
                    newIPList.add(DDNSItem);
                }
            }
            if (!server.getExternalIP().isEmpty()) {
                if(!checkConflict(newIPList, server.getExternalIP())) {
                    port = server.getPort();
                    IPInfoItem ExternalItem = new IPInfoItem(server.getExternalIP(), port, -1, IPInfoItem.WANIP, 2, false);
                    newIPList.add(ExternalItem);
                }
            }
            // In this branch the host is added here only when it resolves to the
            // IPInfoItem.myQNAPcloud kind, placing it before the placeholders; other kinds are
            // added by the final block, which the conflict check stops from adding it twice.
            if(!checkConflict(newIPList, server.getHost())) {
                boolean preferInternalPort = true;
                if(hostType == IPInfoItem.LANIP)
                    preferInternalPort = true;
                else
                    preferInternalPort = false;
                // Example: hostType 0 with a host containing the marker becomes
                // IPInfoItem.myQNAPcloud with port type 2, while any other host becomes LANIP with
                // port type 1.
                if(hostType == 0) {
                    if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
                        preferInternalPort = false;
                        hostType = IPInfoItem.myQNAPcloud;
                    }
                    else {
                        preferInternalPort = true;
                        hostType = IPInfoItem.LANIP;
                    }
                    
                }
                if(hostType == IPInfoItem.myQNAPcloud) {
                    IPInfoItem HostItem = new IPInfoItem(server.getHost(), server.getPort(), -1, hostType, preferInternalPort? 1: 2, false);
                    newIPList.add(HostItem);
                }
            }
            boolean bhasMyqnapcloud = false;
            if(!server.getMycloudnas().isEmpty() && server.getMycloudnas().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
                bhasMyqnapcloud = true;
            }
            else if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE))
                bhasMyqnapcloud = true;
            // Two fixed placeholder entries with no port, kinds 4 and 5 and port type 3, follow
            // the named addresses.
            if(bhasMyqnapcloud) {
                port = server.getPort() ;
                IPInfoItem TUTKItem = new IPInfoItem("CloudLink", "", -1, 4, 3, false);
                newIPList.add(TUTKItem);
                TUTKItem = new IPInfoItem("CloudLinkRetry", "", -1, 5, 3, false);
                newIPList.add(TUTKItem);
            }

            if(!checkConflict(newIPList, server.getHost())) {
                boolean addHost = true;

                if(addHost) {
                    boolean preferInternalPort = true;
                    if(hostType == IPInfoItem.LANIP)
                        preferInternalPort = true;
                    else
                        preferInternalPort = false;
                    if(hostType == 0) {
                        if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
                            preferInternalPort = false;
                            hostType = IPInfoItem.myQNAPcloud;
                        }
                        else {
                            preferInternalPort = true;
                            hostType = IPInfoItem.LANIP;
                        }

                    }
                    IPInfoItem HostItem = null;
                    HostItem = new IPInfoItem(server.getHost(), server.getPort(), -1, hostType, preferInternalPort? 1: 2, false);

                    newIPList.add(HostItem);
                }
            }

        }
        else if (nType == SystemConfig.CONNECTIVE_TYPE_WIFI)
        {
            // Wi-Fi branch: candidates are gathered into tempIPList with duplicate addresses
            // skipped, recording whether the last connected address is one of the LAN addresses.
            boolean bLastIsLan = false;
            ArrayList<IPInfoItem> tempIPList = new ArrayList<IPInfoItem>();
            IPInfoItem LanItem;
            HashMap<String, String> addIPList = new HashMap<String, String>();
            port = server.getPort();

            // Fetched LAN addresses come first, then stored ones not yet seen; addIPList holds
            // each address as both key and value only for that duplicate test.
            if (local_IPs != null && local_IPs.size() > 0) {
                for (Entry<String, String> entryLan : local_IPs.entrySet()) {
                    if (!addIPList.containsValue(entryLan.getValue())) {
                        LanItem = new IPInfoItem(entryLan.getValue(), port, -1, IPInfoItem.LANIP,
                                1, false);
                        tempIPList.add(LanItem);
                        addIPList.put(entryLan.getValue(), entryLan.getValue());
                        if (server.getLastConnectAddr().equals(entryLan.getValue())) {
                            bLastIsLan = true;
                        }
                    }
                }
            }

            if (server.getLocalIP().size() > 0) {
                port = server.getPort();
                for (Entry<String, String> entryLan : server.getLocalIP().entrySet()) {
                    if (!addIPList.containsValue(entryLan.getValue())) {
                        LanItem = new IPInfoItem(entryLan.getValue(), port, -1, IPInfoItem.LANIP,
                                1, false);
                        tempIPList.add(LanItem);
                        addIPList.put(entryLan.getValue(), entryLan.getValue());
                        if (server.getLastConnectAddr().equals(entryLan.getValue())) {
                            bLastIsLan = true;
                        }
                    }
                }
            }
            
            // The host is added unless it equals a LAN address already gathered, with the same
            // kind resolution as the other branch.
            if(!checkConflict(tempIPList, server.getHost())) {
                boolean preferInternalPort = true;
                if(hostType == IPInfoItem.LANIP)
                    preferInternalPort = true;
                else
                    preferInternalPort = false;
                
                if(hostType == 0) {
                    if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
                        preferInternalPort = false;
                        hostType = IPInfoItem.myQNAPcloud;
                    }
                    else {
                        preferInternalPort = true;
                        hostType = IPInfoItem.LANIP;
                    }
                    
                }
                IPInfoItem HostItem = null;
                HostItem = new IPInfoItem(server.getHost(), server.getPort(), -1, hostType, preferInternalPort? 1: 2, false);
                
                tempIPList.add(HostItem);
            }
            
            if (!server.getMycloudnas().isEmpty() && !checkConflict(tempIPList, server.getMycloudnas())) {
                    port = server.getPort();
                    IPInfoItem MycloudnasItem = new IPInfoItem(server.getMycloudnas(), port, -1, IPInfoItem.myQNAPcloud, 2, false);
                    tempIPList.add(MycloudnasItem);
            }
            if (!server.getDDNS().isEmpty()) {
                if (!checkConflict(tempIPList, server.getDDNS())) {
                    port = server.getPort();
                    IPInfoItem DDNSItem = new IPInfoItem(server.getDDNS(), port, -1, IPInfoItem.DDNS, 2, false);
                    tempIPList.add(DDNSItem);
                }
            }
            if (!server.getExternalIP().isEmpty())
            {
                if (!checkConflict(tempIPList, server.getExternalIP())) {
                    port = server.getPort();
                    IPInfoItem ExternalItem = new IPInfoItem(server.getExternalIP(), port, -1, IPInfoItem.WANIP, 2, false);
                    tempIPList.add(ExternalItem);
                }
            }
            
            newIPList.clear();
            
            // pingTable first drops items whose ping did not finish. The order is then: the last
            // LAN address if it answered, the first other answering LAN address in completion
            // order, the last address of another kind if it answered, the other answering
            // non-cloud addresses, the first cloud-kind address, then the rest, silent ones
            // included. Example: last-used LAN A at 5 ms, LAN B at 8 ms, silent DDNS D and WAN W
            // at 40 ms give A, B, W, D.
            if (bCheckNetwork) {
                tempIPList = pingTable(tempIPList, errorContext);
                if (bLastIsLan) {
                    for (IPInfoItem IPitem : tempIPList) {
                        if (IPitem.getAddress().equals(server.getLastConnectAddr())) {
                            if (IPitem.getPingTime() > -1) {
                                newIPList.add(IPitem);
                                // Each removal is followed by break; otherwise the for-each
                                // iterator would throw ConcurrentModificationException on its next
                                // step after the list changed.
                                tempIPList.remove(IPitem);
                                break;
                            }
                        }
                    }
                }
                // Only LAN addresses that produced a ping result compete for this slot.
                for (IPInfoItem IPitem : tempIPList) {
                    if (IPitem.getConnectIPType() == IPInfoItem.LANIP && IPitem.getPingTime() != -1) {
                        newIPList.add(IPitem);
                        tempIPList.remove(IPitem);
                        break;
                    }
                }
                
                // When the last address was not a LAN one, it comes after the best LAN address
                // instead of before it.
                if (!bLastIsLan) {
                    for (IPInfoItem IPitem : tempIPList) {
                        if (IPitem.getAddress().equals(server.getLastConnectAddr())) {
                            if (IPitem.getPingTime() > -1) {
                                newIPList.add(IPitem);
                                tempIPList.remove(IPitem);
                                break;
                            }
                        }
                    }
                }
                ArrayList<IPInfoItem> successIPList = new ArrayList<IPInfoItem>();
                // successIPList is the same list object as tempIPList, not a copy.
                successIPList = tempIPList;
                for (IPInfoItem IPitem : successIPList) {
                    // Cloud-kind addresses are held back from this pass even when they answer, so
                    // at most one of them is placed ahead of the silent addresses.
                    if (IPitem.getPingTime() > -1 && IPitem.getConnectIPType() != IPInfoItem.myQNAPcloud && !checkConflict(newIPList, IPitem.getAddress())) {
                        newIPList.add(IPitem);
                    }
                }
                for (IPInfoItem IPitem : tempIPList) {
                    if (IPitem.getConnectIPType() == IPInfoItem.myQNAPcloud) {
                        if (!checkConflict(newIPList, IPitem.getAddress())) {
                            newIPList.add(IPitem);
                            tempIPList.remove(IPitem);
                            break;
                        }
                        
                    }
                }
                // The final pass appends addresses that did not answer, so they are still tried,
                // but last.
                for (IPInfoItem IPitem : tempIPList) {
                    if (!checkConflict(newIPList, IPitem.getAddress())) {
                        newIPList.add(IPitem);
                    }
                }
            }
            else
                newIPList = tempIPList;
            
            // On Wi-Fi the placeholders go after every real address, pinged or not.
            if (!mapping_addr.isEmpty()) {
                IPInfoItem TUTKItem = new IPInfoItem("CloudLink", "", -1, 4, 3, false);
                newIPList.add(TUTKItem);
                TUTKItem = new IPInfoItem("CloudLinkRetry", "", -1, 5, 3, false);
                newIPList.add(TUTKItem);
            }
        }
        
        return newIPList;
    }

    /**
     * Pings each item on its own thread and waits in 500 ms steps while results are missing. The
     * loop sleeps at totals 0, 500, … 3000 and stops at 3500, above 3001, so the wait is at most
     * 3.5 s. Items still pinging then are left out, and results come in completion order. The
     * returned snapshot is unaffected by threads that finish later.
     */
    static ArrayList<IPInfoItem> pingTable(ArrayList<IPInfoItem> pingList, ErrorHandlingContext errorContext ) {
        final ArrayList<IPInfoItem> TempList = new ArrayList<IPInfoItem>();
        TempList.clear();

        for (int i = 0; i < pingList.size(); ++i) {
            final IPInfoItem ItemTemp = pingList.get(i);
            Thread PingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // pingAddr blocks for the name lookup plus up to 2000 ms of reachability
                    // check, so a slow lookup can push an item past the wait above.
                    int nTime = pingAddr(ItemTemp.getAddress());
                    ItemTemp.setPingTime(nTime);
                    synchronized (TempList) {
                        TempList.add(ItemTemp);
                    }
                }

            });
            PingThread.start();

        }
        int nTotalSleep = 0;
        while (pingList.size() != TempList.size() && nTotalSleep <= 3001)
        {
            SystemClock.sleep(500);
            nTotalSleep = nTotalSleep + 500;
        }
        // The caller's list is emptied; prepareConnectList replaces its reference with the
        // returned list, so the cleared one is not used again.
        pingList.clear();

        synchronized (TempList) {
            return new ArrayList<IPInfoItem>(TempList);
        }
    }

    /**
     * Returns the round-trip time in milliseconds, or -1 when the name does not resolve, the host
     * does not answer within 2000 ms, or an I/O or argument error occurs. A reply under 1 ms gives
     * 0, which callers still count as answering, since they test against -1.
     */
    static int pingAddr(String hostAddress)
    {
        // Ping
        InetAddress inetAddress = null;
        int nPingTime = -1;

        try
        {
            inetAddress = InetAddress.getByName(hostAddress);
        }
        catch (UnknownHostException e)
        {
            System.out.println("Problem, unknown host:");
            e.printStackTrace();
        }

        if (inetAddress != null)
        {
            try
            {
                Date start = new Date();
                // The 2000 ms timeout bounds only the reachability check; the name lookup above
                // has no limit set here.
                if (inetAddress.isReachable(2000))
                {
                    Date stop = new Date();
                    nPingTime = (int) (stop.getTime() - start.getTime());
                }
            }
            catch (IOException e1)
            {
                System.out.println("Problem, a network error has occurred:");
                e1.printStackTrace();
            }
            catch (IllegalArgumentException e1)
            {
                System.out.println("Problem, timeout was invalid:");
                e1.printStackTrace();
            }
        }

        return nPingTime;
    }

    /**
     * Exact, case-sensitive comparison of address strings only; ports and kinds are ignored, so
     * the same host on two ports counts as a conflict.
     */
    private boolean checkConflict(ArrayList<IPInfoItem> connectList, String addr) {
        boolean bHasIP = false;
        for (IPInfoItem ConnectItem : connectList) {
            if (ConnectItem.getAddress().equals(addr)) {
                bHasIP = true;
                break;
            }
        }
        return bHasIP;
    }
    /**
     * Applies the manual port rule to one item and appends it. Port type 0 gives the internal-port
     * item then an external-port copy, 1 the reverse, 2 internal only and 3 external only; other
     * values, or automatic detection, add the item unchanged. The item passed in is changed in
     * place, and the same list is returned. Example: type 1 with internal 8080 and external 8081
     * adds the item on 8081 tagged 2, then a copy on 8080 tagged 1.
     */
    private ArrayList<IPInfoItem> addManualDetectPortAdress(ArrayList<IPInfoItem> addressList, Server server, IPInfoItem ipInfoItem) {
        if(server.getDetectPortAuto() == 0 ){
            switch (server.getHostUsedPortType()) {
                case 0:
                    ipInfoItem.setPort(1, server.getInternalPort());
                    addressList.add(ipInfoItem);
                    if (!server.getInternalPort().equals(server.getExternalPort())) {
                        IPInfoItem tmpIPItem = new IPInfoItem(ipInfoItem);
                        tmpIPItem.setPort(2, server.getExternalPort());
                        addressList.add(tmpIPItem);
                    }
                    break;
                case 1:
                    ipInfoItem.setPort(2, server.getExternalPort());
                    addressList.add(ipInfoItem);
                    if (!server.getInternalPort().equals(server.getExternalPort())) {
                        IPInfoItem tmpIPItem = new IPInfoItem(ipInfoItem);
                        tmpIPItem.setPort(1, server.getInternalPort());
                        addressList.add(tmpIPItem);
                    }
                    break;
                case 2:
                    ipInfoItem.setPort(1, server.getInternalPort());
                    addressList.add(ipInfoItem);
                    break;
                case 3:
                    ipInfoItem.setPort(2, server.getExternalPort());
                    addressList.add(ipInfoItem);
                    break;
                default:
                    addressList.add(ipInfoItem);
                    break;
            }
        }else {
            addressList.add(ipInfoItem);
        }
        return addressList;
    }
}
