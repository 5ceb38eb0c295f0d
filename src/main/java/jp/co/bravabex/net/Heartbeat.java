/*
 * Runs a daemon thread that either sends a one-byte UDP datagram at each configured interval, or
 * listens for such datagrams and reports when they stop arriving. The caller and that thread share
 * r, t, socket and doStop. A non-null r means a role is running, so a second start throws until
 * stop() or the worker's own exit clears it. Both loops re-read HeartbeatConfig on every pass and
 * rebind the socket when the port or local address changes. Listeners learn of errors, and in the
 * receiver, of a lost heartbeat.
 */
package jp.co.bravabex.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import jp.co.bravabex.net.event.HeartbeatListener;
import jp.co.bravabex.util.logging.Loggable;
import jp.co.bravabex.util.logging.Logger;

/**
 * Sending and receiving heartbeat packets over UDP
 */
public final class Heartbeat implements Loggable {
  /**
   * Read live on every loop pass rather than cached, so changes take effect while a worker is
   * running.
   */
  private HeartbeatConfig config;
  /**
   * The worker thread and its role. Each worker sets r back to null when it exits, and ensureStop
   * and stop test that field.
   */
  private Thread          t = null;
  private Runnable        r = null;
  /**
   * Owned by the running worker. For a receiver, stop() closes it to break out of a blocked
   * receive.
   */
  private DatagramSocket  socket = null;
  /**
   * Set by stop() and cleared by the worker thread when it exits; stop() waits for it to go back
   * to false or for the worker thread to end.
   */
  private volatile boolean doStop = false;

  /**
   * Guarded by its own monitor in add, remove and snapshot.
   */
  private ArrayList<HeartbeatListener> listeners = new ArrayList<HeartbeatListener>();

  private Logger logger = null;


  public Heartbeat(HeartbeatConfig config) {
    this.config = config;
  }

  public final void send() throws IllegalStateException {
    ensureStop();

    r = new Sender();
    // A daemon thread, so a running heartbeat does not keep the JVM alive.
    t = new Thread(r, "Kirium heartbeat sender");
    t.setDaemon(true);
    t.start();
  }

  public final void receive() throws IllegalStateException {
    ensureStop();

    r = new Receiver();
    t = new Thread(r, "Kirium heartbeat receiver");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Only a non-null r counts as running. Workers clear it on error or on a lost heartbeat, so
   * after either of those, send() or receive() can be called again without calling stop().
   */
  private void ensureStop() throws IllegalStateException {
    if (null != r) {
      if (r instanceof Sender)        throw new IllegalStateException("Heartbeat is already started as sender");
      else if (r instanceof Receiver) throw new IllegalStateException("Heartbeat is already started as receiver");
    }
  }

  public final void addHeartbeatListener(HeartbeatListener l) {
    if (null != l) {
      synchronized (listeners) {
        listeners.add(l);
      }
    }
  }

  public final void removeHeartbeatListener(HeartbeatListener l) {
    if (null != l) {
      synchronized (listeners) {
        listeners.remove(l);
      }
    }
  }

  /**
   * Returns a new array copied under the lock, so listener callbacks run on the snapshot without
   * holding it.
   */
  public HeartbeatListener[] getHeartbeatListeners() {
    HeartbeatListener[] ls, listeners;

    synchronized (this.listeners) {
      ls = new HeartbeatListener[this.listeners.size()];
      listeners = this.listeners.toArray(ls);
    }

    return listeners;
  }

  @Override
  public void setLogger(Logger logger) { this.logger = logger; }

  /**
   * Does nothing when no role is running.
   */
  public final void stop() {
    if (null != r) {
      if (r instanceof Sender) {
        if (null != t) {
          // The interrupt wakes the sender from its sleep, and doStop tells it the wake-up is a
          // stop request.
          doStop = true;
          t.interrupt();

          // The join waits for the thread to die; the loop also ends if the sender has already
          // cleared doStop.
          while (doStop && t.isAlive()) {
            try { t.join(); } catch (Exception e) { }
          }
          doStop = false;

          if (null != logger) logger.info("Heartbeat Send stopped");
        }
      } else if (r instanceof Receiver) {
        // Closing the socket makes the receiver's blocked receive throw SocketException, which the
        // receiver treats as a stop because doStop is set. If the socket is already null, nothing
        // happens.
        if (null != socket) {
          doStop = true;
          socket.close();
          socket = null;

          while (doStop && (null == t || t.isAlive())) {
            // Polls every 200 ms until Receiver clears doStop or its thread has ended.
            try { Thread.sleep(200); } catch (Exception e) { }
          }
          doStop = false;

          if (null != logger) logger.info("Heartbeat Receive stopped");
        }
      }
    }
  }


  private class Sender implements Runnable {
    @Override
    public final void run() {
      try {
        if (null != logger) logger.info("Heartbeat Send started");
        // Binds to the configured port on the configured local address; the same port number is
        // also the destination port below.
        socket = new DatagramSocket(   // create the socket
          config.getHbPort(),
          config.getHbLocalAddr()
        );

        // Remembers the actual binding so that later config changes can be detected.
        InetAddress sockaddr = socket.getLocalAddress();
        int         sockport = socket.getLocalPort();

        // Only arrival matters: the receiver never inspects the payload.
        byte[] data = new byte[1];
        DatagramPacket packet = new DatagramPacket(
          data,
          data.length,
          config.getHbRemoteAddr(),
          config.getHbPort()
        );

        while (true) {
          // If the config port or local address changed since binding, closes the socket and binds
          // anew before sending.
          if (   (sockport != config.getHbPort())
              || !sockaddr.equals(config.getHbLocalAddr())
          ) {
            socket.close();

            socket = new DatagramSocket(
              config.getHbPort(),
              config.getHbLocalAddr()
            );

            sockaddr = socket.getLocalAddress();
            sockport = socket.getLocalPort();
          }

          // Points the packet at the current remote address and port if the config has changed.
          if (   !packet.getAddress().equals(config.getHbRemoteAddr())
              || (packet.getPort() != config.getHbPort())
          ) {
            packet.setAddress(config.getHbRemoteAddr());
            packet.setPort(config.getHbPort());
          }

          socket.send(packet);
          if (null != logger) logger.debug("Sent heartbeat");

          try {
            // The interval is in seconds; for example, 5 gives a 5000 ms pause. An interrupt while
            // doStop is false just falls through to an early next send.
            Thread.sleep(config.getHbInterval() * 1000);
          } catch (InterruptedException ie) {
            if (doStop) {
              if (null != socket) {
                socket.close();
                socket = null;
              }
              // Clearing r and doStop lets stop() stop waiting and lets a new role start.
              r      = null;
              doStop = false;
              return;
            }
          }
        }
      } catch (Exception e) {
        // Any failure, such as a bind or send error, ends the thread. It closes the socket, clears
        // the shared state, then notifies listeners on this worker thread.
        if (null != logger) logger.error("Heartbeat error", e);

        if (null != socket) {
          socket.close();
          socket = null;
        }
        r = null;
        doStop = false;

        HeartbeatListener[] listeners = getHeartbeatListeners();
        for (int i=0; i<listeners.length; i++)
          listeners[i].heartbeatError(e);
      }
    }
  }


  private class Receiver implements Runnable {
    @Override
    public void run() {
      try {
        if (null != logger) logger.info("Heartbeat Receive started");
        // Counts consecutive receive timeouts and is reset by each datagram that arrives.
        int counter = 0;

        socket = new DatagramSocket(   // create the socket
          config.getHbPort(),
          config.getHbLocalAddr()
        );

        InetAddress sockaddr = socket.getLocalAddress();
        int         sockport = socket.getLocalPort();

        byte[] data = new byte[1];
        // One 1-byte packet is reused for every receive.
        DatagramPacket packet = new DatagramPacket(data, data.length);

        while (true) {
          if (   (sockport != config.getHbPort())
              || !sockaddr.equals(config.getHbLocalAddr())
          ) {
            socket.close();

            socket = new DatagramSocket(
              config.getHbPort(),
              config.getHbLocalAddr()
            );

            sockaddr = socket.getLocalAddress();
            sockport = socket.getLocalPort();
          }

          // Set on every pass because the config can change; for example, a timeout of 2 becomes
          // 2000 ms.
          socket.setSoTimeout(config.getHbTimeout() * 1000);
          try {
            socket.receive(packet);
            if (null != logger) logger.debug("Received heartbeat");

            counter = 0;
          } catch (SocketException e) { // Socket closed
            if (doStop) {
              r = null;
              doStop = false;

              return;
            }
          } catch (SocketTimeoutException e2) {
            // The check is first true on the fourth consecutive timeout. With a 5-second timeout,
            // about 20 seconds of silence fires heartbeatStopped, and any datagram arriving in
            // between resets the count.
            if (++counter > 3) {
              if (null != logger) logger.warn("Heartbeat broke off");
              if (null != socket) {
                socket.close();
                socket = null;
              }
              r      = null;
              doStop = false;

              HeartbeatListener[] listeners = getHeartbeatListeners();
              for (int i=0; i<listeners.length; i++)
                listeners[i].heartbeatStopped();

              return;
            }
          }
        }
      } catch (Exception e) {
        // Same cleanup and heartbeatError notification as the sender.
        if (null != logger) logger.error("Heartbeat error", e);

        if (null != socket) {
          socket.close();
          socket = null;
        }
        r = null;
        doStop = false;

        HeartbeatListener[] listeners = getHeartbeatListeners();
        for (int i=0; i<listeners.length; i++)
          listeners[i].heartbeatError(e);
      }
    }
  }
}
