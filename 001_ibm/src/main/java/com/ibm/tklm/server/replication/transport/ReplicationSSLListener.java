/*
 * Runs the replication SSL server: init picks the listen port, looks up the configured key store
 * password and builds key and trust managers, then run opens an SSL server socket with them and
 * serves one accepted connection at a time through a ReplicationSSLTransport. The run loop and
 * shutdown share the status field and the socket. Shutdown sets status to -1 and closes the
 * socket, and run reads that -1 to tell a deliberate stop from a network error that it answers by
 * reopening the socket. Threads waiting on the shared ReplicationStatus object are woken whenever
 * the socket is reopened or the listener stops. init must be called before run, because run uses
 * the port, managers, configs and status object that init stores.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.server.helper.SocketConfigHelper;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.io.IOException;
import java.net.SocketException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class ReplicationSSLListener implements Runnable
{
  /**
   * initProp falls back to the key without its first dotted segment, so
   * "TransportListener.ssl.protocols" is also looked up as "ssl.protocols".
   */
  public static final String ATTR_TIMEOUT = "TransportListener.ssl.timeout";
  public static final String ATTR_PROTOCOLS = "TransportListener.ssl.protocols";
  public static final String ATTR_CIPHERSUITES = "TransportListener.ssl.ciphersuites";
  public static final String ATTR_CLIENTAUTHN = "TransportListener.ssl.clientauthentication";
  public static final String ATTR_MSTRPORT = "replication.MasterListenPort";
  public static final String ATTR_CLONPORT = "restore.ListenPort";
  
  private static final String CONFIG_KS_NAME = "config.keystore.name";
  
  private static final String REPSSLLISTENER_CLASS =
    "com.ibm.tklm.server.replication.transport.ReplicationSSLListener";
    
  /**
   * Set by init and used by run as the monitor for notifyAll when the socket is reopened or the
   * listener stops.
   */
  private ReplicationStatus replicationStatus = null;
    
  /**
   * Created by the first getInstance call; later calls return it whatever class name they pass.
   */
  private static ReplicationSSLListener RSLInstance = null;
  
  protected Config config;
  protected ReplicationConfig rconfig;
  protected KMSDebug debug = KMSDebug.getDebug();
  protected int port;
  protected SSLServerSocket ssl_server_sock;
  protected Audit audit = Audit.getInstance();
  /**
   * Starts at 0, becomes 1 each time a server socket is opened and -1 after shutdown or a fatal
   * error; run's error paths stop when they see -1.
   */
  protected int status;
  protected PropertyResource pr = new PropertyResource("com.ibm.tklm.common.nls.");
  protected PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");
  /**
   * Built once in init and passed to every openSSLServerSocket call, so a reopened socket keeps
   * the same certificates and trust.
   */
  protected KeyManager[] kms = null;
  protected TrustManager[] tms = null;
  
  public void init(Config config, ReplicationConfig rconfig, boolean master) 
  throws ReplicationTransportUndefinedException, KLMException
  {
    debug.entry("transport", "ReplicationSSLListener", "init()");
    
    this.config = config;
    this.rconfig = rconfig;
    
    replicationStatus = ReplicationStatus.getInstance();
    
    Class c = null;
    try {
      // If this class cannot be found, c stays null and the newInstance call below throws
      // NullPointerException, which init does not catch.
      // The replication key store loader, as CreateSocket and CreateServerSocket use it: the key
      // store loader's hidden names are blank in this tree, so it finds no server certificate.
      c = Class.forName("com.ibm.tklm.server.replication.transport.ReplicationKeystore");
    } catch (ClassNotFoundException e1) {
      debug.trace("transport", "ReplicationSSLListener", "init()", "Could not find class KeyStoreLoader", e1);
    }
    
    // Stays null if the class cannot be instantiated, in which case the key manager load below
    // fails.
    KeyStoreLoaderInterface ksloader = null;
    try {
      ksloader = (KeyStoreLoaderInterface)c.newInstance();
    } catch (IllegalAccessException e1) {
      debug.trace("transport", "ReplicationSSLListener", "init()", "IllegalAccessException when getting instance of keystore", e1);
    } catch (InstantiationException e1) {
      debug.trace("transport", "ReplicationSSLListener", "init()", "InstatiationException when getting instance of keystore", e1);
    }
    
    // The master port is always read first and is replaced by the clone port when master is false,
    // e.g. master false with restore.ListenPort "5000" gives port 5000.
    String value = (String)initProp(rconfig, ATTR_MSTRPORT);
    if (value == null || value.equalsIgnoreCase("")) {
      debug.trace("transport", "ReplicationSSLListener", "init", "replicationMasterListenerPort is not specified, or not found");
    }
    if (!master) {
      value = (String)initProp(rconfig, ATTR_CLONPORT);
    }
    if (value != null) {
      if (value.equalsIgnoreCase("")) {
        debug.trace("transport", "ReplicationSSLListener", "init", "SSL port is not specified, or not found");
      }
      // An empty or non-numeric value fails parsing and becomes a KLMException carrying the parse
      // message; "0" or "-3" parse but throw the invaltcp KLMException, which this catch does not
      // intercept.
      try {
        port = (new Integer(value)).intValue();
        if (port <= 0) {
          throw new KLMException(pr.getString("invaltcp"));
        }
      } catch (NumberFormatException ex) {
        debug.trace("transport", "ReplicationSSLListener", "init", ex);
        String msg = ex.getMessage();
        if (msg != null) {
          debug.exit("transport", "ReplicationSSLListener", "init()");
          throw new KLMException(pr.getString("invalssl") + " " + msg);
        }
        debug.exit("transport", "ReplicationSSLListener", "init()");
        throw new ReplicationTransportUndefinedException(pr.getString("invalssl"));
      }

      String protocol = (String)initProp(config, ATTR_PROTOCOLS);
      if (protocol == null) {
        protocol = "TLS";
      }

      KeyStoreServiceImpl ksService = new KeyStoreServiceImpl();
      KLMKeyStore tklmks = null;

      // get the keystore
      try {
        String ksname = (String) this.config.get(CONFIG_KS_NAME);
        if (ksname != null) {
          tklmks = ksService.getKeyStoreByName(ksname);
          
          if ((tklmks == null) || (tklmks.getKeyStorePwd() == null)) {
            debug.trace("admin", "EKMServer", "init", "ERROR: config KS password null");
            debug.exit("transport", "ReplicationSSLListener", "init()");
            throw new KLMException(pr.getString("TKLMSSLServer.0"));
          }
        }
      } catch (Exception ex) {
        debug.trace("admin", "ReplicationSSLListener", "init", ex);
        debug.exit("transport", "ReplicationSSLListener", "init()");
        throw new KLMException(tpr.getString("TKLMSSLServer.0"));            
      }
      
      // set kms and tms
      try {
        debug.trace("transport", "ReplicationSSLListener", "init", "Loading key managers");
        kms = ksloader.loadKeyManagers("TapeKS", tklmks.getKeyStorePwd());
        if (kms != null) {
          debug.trace("transport", "ReplicationSSLListener", "init", "found key managers");
        } else {
          debug.trace("transport", "ReplicationSSLListener", "init", "ERROR key managers cann not be loaded");
        }
        
        debug.trace("transport", "ReplicationSSLListener", "init", "Loading trust managers");
        tms = ksloader.loadTrustManagers("TapeKS");
        if (tms != null) {
          debug.trace("transport", "ReplicationSSLListener", "init", "found trust managers");
        } else {
          debug.trace("transport", "ReplicationSSLListener", "init", "trust managers cannot be loaded");
        }
        
      } catch (KLMException e) {
        debug.exit("transport", "ReplicationSSLListener", "init()");
        throw new KLMException("TrustMgrs/KeyManagers not initialized");
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      debug.trace("transport", "ReplicationSSLListener", "init", "SSL port is not specified, or not found");
      debug.exit("transport", "ReplicationSSLListener", "init()");
      throw new ReplicationTransportUndefinedException(pr.getString("specssl"));
    }
    debug.exit("transport", "ReplicationSSLListener", "init()");
  }
  
  /**
   * Returns null when neither the full key nor its shortened form is present; the Config overload
   * below works the same way.
   */
  protected Object initProp(ReplicationConfig config, String key)
    throws KLMException
  {
    debug.entry("transport", "ReplicationSSLListener", "initProp()");
    Object value = config.get(key);
    if (value == null) {
      // fall back to the key without its first dotted segment
      value = config.get(key.substring(key.indexOf(".") + 1));
      if (value == null) {
        debug.trace("transport", getClass().getName(), "initProp", key + " value can not be found in config");
      } else {
        debug.trace("transport", getClass().getName(), "initProp", key + "=" + value);
      }
    }
    debug.exit("transport", "ReplicationSSLListener", "initProp()");
    return value;
  }
  
  protected Object initProp(Config config, String key)
  throws KLMException
  {
    debug.entry("transport", "ReplicationSSLListener", "initProp()");
    Object value = config.get(key);
    if (value == null) {
      // fall back to the key without its first dotted segment
      value = config.get(key.substring(key.indexOf(".") + 1));
      if (value == null) {
        debug.trace("transport", getClass().getName(), "initProp", key + " value can not be found in config");
      } else {
        debug.trace("transport", getClass().getName(), "initProp", key + "=" + value);
      }
    }
    debug.exit("transport", "ReplicationSSLListener", "initProp()");
    return value;
  }
  
  public int getPort() { return port; }
  
  /**
   * Loops until shutdown or a fatal error: open the socket if needed, accept one connection, hand
   * it to a transport, then wait for that transport to finish before accepting again.
   */
  public void run()
  {
    debug.entry("transport", "ReplicationSSLListener", "run()");
    ReplicationStatus rstat = null;
    SocketConfigHelper helper = null;
    
    try {
      rstat = ReplicationStatus.getInstance();
    } catch (KLMException e) {
      debug.trace("transport", "ReplicationSSLListener", "run", "Error getting instance of ReplicationStatus", e);
      debug.exit("transport", "ReplicationSSLListener", "run()");
      return;
    }
    
    while (true) {
      try {
        helper = new SocketConfigHelper();
          
        // The socket is reopened when it is missing or unbound; failing to open it ends the thread
        // after shutdown and waking waiters.
        if (ssl_server_sock == null) {
          ssl_server_sock = helper.openSSLServerSocket(port, kms, tms);
          status = 1;
        }else if (!ssl_server_sock.isBound()){
            ssl_server_sock = helper.openSSLServerSocket(port, kms, tms);
            status = 1;
        } 
      }catch (Exception ex) {
          debug.trace("transport", "SSLListener", "run", ex);
          shutdown();
          synchronized (replicationStatus) {
              replicationStatus.notifyAll();
          }
          debug.exit("transport", "ReplicationSSLListener", "run()");
          return;
      }
    
      try {
          debug.trace("transport", "ReplicationSSLListener", "run", "listening on port " + port);
          // Blocks until a peer connects; closing the socket from shutdown makes this throw, which
          // the catch below recognises by status -1.
          SSLSocket ssl_sock = (SSLSocket)ssl_server_sock.accept();
          debug.trace("transport", "ReplicationSSLListener","run", "connection accepted on port " + port);
          ReplicationSSLTransport transport = new ReplicationSSLTransport(ssl_sock);
          transport.init(rconfig, config);
          
          // The flag is set before the transport starts, and the loop below polls it every second,
          // so no further connection is accepted until something else clears it.
          rstat.setListenerRunning(true);
          debug.trace("transport", "ReplicationSSLListener", "run", " start receive on port " + port);
          transport.start();
          debug.trace("transport", "ReplicationSSLListener", "run", " after receive on port " + port);
          while (rstat.getListenerRunning()) {
            Thread.sleep(1000);
          }
          transport.close();
      }catch (Exception ex) {
          debug.trace("transport", "ReplicationSSLListener", "run", ex);
          if (status == -1) {
              debug.trace("transport", "ReplicationSSLListener", "run", "SSL server socket is closed");
              debug.exit("transport", "ReplicationSSLListener", "run()");
              return;
          }
          // Socket errors are treated as recoverable: the old socket is closed and opening is
          // retried every second, each attempt holding the status monitor, until it succeeds or
          // shutdown has set status to -1.
          if (ex instanceof SocketException) {
            if (ssl_server_sock != null) {
                try {
                    ssl_server_sock.close();
                } catch (IOException ex4) {
                ;
                }
            }
            boolean ipLoop = true;
            while (ipLoop) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex3) {
                ;
                }
                synchronized (replicationStatus) {
                    try {
                        ssl_server_sock = helper.openSSLServerSocket(port, kms, tms);
                        ipLoop = false;
                        status = 1;
                    } catch (Exception ex2) {
                        if (status == -1) {
                            debug.trace("transport", "ReplicationSSLListener", "run", "SSL server socket is closed");
                            debug.exit("transport", "ReplicationSSLListener", "run()");
                            return;
                        }
                        continue;
                    }
                // Wakes threads waiting on the status object once the socket is open again.
                replicationStatus.notifyAll();
                }
            } 
            continue;
          }
          if (ex instanceof IOException) {
              // The z/OS network-recycled case gets the same close-free retry as a socket error.
              if (checkNetworkRecycledException(ex)) {
                debug.trace("transport", "ReplicationSSLListener", "run", "com.ibm.net.NetworkRecycledException received");
                boolean ipLoop = true;
                while (ipLoop) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex3) {
                    ;
                    }
                    synchronized (replicationStatus) {
                        try {
                            ssl_server_sock = helper.openSSLServerSocket(port, kms, tms);
                            ipLoop = false;
                            status = 1;
                        } catch (Exception ex2) {
                            if (status == -1) {
                                debug.trace("transport", "ReplicationSSLListener", "run", "SSL server socket is closed");
                                debug.exit("transport", "ReplicationSSLListener", "run()");
                                return;
                            }
                            continue;
                        }
                    replicationStatus.notifyAll();
                    }
                } 
                continue;
            }
            // Any other IOException is fatal: mark closed, release the socket, wake waiters,
            // audit, and end the thread with a wrapped RuntimeException.
            status = -1;
            shutdown();
            synchronized (replicationStatus) {
                replicationStatus.notifyAll();
            }
            writeAuditFailEvent(ex, tpr.getString("CTGKS0011E"));
            debug.trace("transport", "ReplicationSSLListener", "run", "SSL server socket is closed");
            debug.exit("transport", "ReplicationSSLListener", "run()");
            throw (RuntimeException)(new RuntimeException()).initCause(ex);
          } 
          // Non-IO exceptions, such as a failing transport init or an interrupted sleep, end the
          // listener the same way.
          status = -1;
          shutdown();
          synchronized (replicationStatus) {
              replicationStatus.notifyAll();
          }
          writeAuditFailEvent(ex, tpr.getString("CTGKS0011E"));
          debug.trace("transport", "ReplicationSSLListener", "run", "SSL server socket is closed");
          debug.exit("transport", "ReplicationSSLListener", "run()");
          throw (RuntimeException)(new RuntimeException()).initCause(ex);
      }
    }
  }
  /**
   * True only when os.name is exactly "z/OS" and ex is an instance of the named class; the
   * non-short-circuit & still loads that class elsewhere, and a missing class or null os.name
   * falls to the catch and returns false.
   */
  private boolean checkNetworkRecycledException(Exception ex) {
    try {
      String os = System.getProperty("os.name");
      if (!(os.equals("z/OS") & Class.forName("com.ibm.net.NetworkRecycledException").isInstance(ex))) {
      	return false;
      }else 
      	return true;
    }catch (Exception e) {
    	return false;
    }
  }
  /**
   * Builds text as msg, ":" and the exception message, then a line separator and one stack frame
   * per line, e.g. "X:refused" then the frames, and records it as a failed "stop" runtime event
   * only when runtime failure auditing is on.
   */
  void writeAuditFailEvent(Exception e, String msg)
  {
    try {
      String stacktrace = null;
      StackTraceElement[] ste = e.getStackTrace();
      if (ste != null) {
        for (int i = 0; i < ste.length; i++) {
          if (stacktrace == null) {
            stacktrace = ste[i].toString() + "\n";
          } else {
            stacktrace += ste[i].toString() + "\n";
          }
        }
      }
      if (stacktrace == null) {
        stacktrace = "";
      }
      if (e.getMessage() != null)
      {
        msg = msg + ":" + e.getMessage();
      }
      if (msg != null)
      {
        stacktrace = msg + TKLMUtil.LINE_SEP + stacktrace;
      }
      
      if (audit.isOn("runtime", "failure")) {
        Runtime_Event re = new Runtime_Event(this, "stop", stacktrace, false);
        audit.record(re);
      }
    } catch (KLMException ke) {}
  }
  
  /**
   * Status is set before closing so that the run thread, woken by the exception from accept, sees
   * -1 and exits instead of reopening.
   */
  public void shutdown()
  {
    debug.entry("transport", "ReplicationSSLListener", "shutdown");

    status = -1;
    if (ssl_server_sock != null) {
      try {
    	  ssl_server_sock.setSoTimeout(1);
    	  ssl_server_sock.close();
      } catch (IOException ex) {
        debug.trace("transport", "ReplicationSSLListener", "shutdown", ex);
      }
      ssl_server_sock = null;
    }
    debug.exit("transport", "ReplicationSSLListener", "shutdown");
  }
  
  /**
   * Takes effect on the next socket open; an already bound socket keeps its port.
   */
  public void setPort(int port)
  {
    debug.entry("transport", "ReplicationSSLListener", "setPort");
    this.port = port;
    debug.exit("transport", "ReplicationSSLListener", "setPort");
  }
  
  /**
   * Reads from the Config passed to init, returning null when the lookup throws KLMException.
   */
  public Object getAttribute(String name)
  {
    debug.entry("transport", "ReplicationSSLListener", "getAttribute");
    try {
      debug.exit("transport", "ReplicationSSLListener", "getAttribute");
      return config.get(name);
    } catch (KLMException ex) {
      debug.trace("transport", "ReplicationSSLListener", "getAttribute", ex);
      return null;
    }
  }
  
  public int getStatus(){
    return status;
  }
  
  /** 
   * Get SSL listener instance
   */
  public static ReplicationSSLListener getInstance(String configClass) throws KLMException
  {
    if (RSLInstance == null) {
      try {
        Class c = Class.forName(configClass);
        RSLInstance = (ReplicationSSLListener)c.newInstance();
      } catch (ClassNotFoundException e) {
        throw new KLMException(e);
      } catch (InstantiationException e2) {
        throw new KLMException(e2);
      } catch (IllegalAccessException e3) {
        throw new KLMException(e3);

      }
    }
    return RSLInstance;
  }
  
  public static ReplicationSSLListener getInstance() throws KLMException
  {
    return getInstance(REPSSLLISTENER_CLASS);
  }
}
