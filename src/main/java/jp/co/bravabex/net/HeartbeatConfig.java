/*
 * Supplies the heartbeat port (used for both local bind and destination), the remote and local
 * addresses, and the interval and timeout in seconds.
 */
package jp.co.bravabex.net;

import java.net.InetAddress;

public interface HeartbeatConfig {
  public int getHbPort();

  public InetAddress getHbRemoteAddr();

  public InetAddress getHbLocalAddr();

  public int getHbInterval();

  public int getHbTimeout();
}
