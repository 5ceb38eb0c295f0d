/*
 * Holds data for one network adapter: a name and description trimmed of surrounding whitespace, an
 * index that stays -1 until set, a MAC address string, and a list of IP address and subnet mask
 * pairs.
 */
package jp.co.bravabex.net;

import java.util.ArrayList;

public final class AdapterInfo {
  private String               name        = null;
  private String               desc        = null;
  private int                  index       = -1;
  private String               macAddress  = null;
  /**
   * Each entry is a two-element array with the address at 0 and the mask at 1. getIPAddress
   * returns that same array, and adding and looking up lock on the list.
   */
  private ArrayList<String []> list  = new ArrayList<String []>();


  public final void setName(String name) {
    if (null != name) name = name.trim();
    this.name = name;
  }

  public final String getName() { return name; }

  public final void setDesc(String desc) {
    if (null != desc) desc = desc.trim();
    this.desc = desc;
  }

  public final String getDesc() { return desc; }

  public final void setIndex(int index) { this.index = index; }

  public final int getIndex() { return index; }

  public final void setMacAddress(String macAddress) { this.macAddress = macAddress; }

  public final String getMacAddress() { return macAddress; }

  public final int countIPAddresses() { return list.size(); }

  public final void addIPAddress(String ipAddress, String subnetMask) {
    synchronized (list) {
      list.add(new String[] { ipAddress, subnetMask });
    }
  }

  public final String[] getIPAddress(int index) {
    String[] ss;

    synchronized (list) {
      ss = list.get(index);
    }

    return ss;
  }
}
