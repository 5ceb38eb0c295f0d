package jp.co.bravabex.net;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bravabex.util.OSInfo;
import jp.co.bravabex.util.Toolkit;

/**
 *
 * Class for configuration of network interface.
 */
public final class IFConfiguration {
  /**
   * Constructor
   * @param libpath full path of ifcponfig native library.
   * @throws SecurityException No permission to load library.
   * @throws UnsatisfiedLinkError Cannot load library.
   * @throws UnsupportedOperationException Not surpported operating system.
   */
  public IFConfiguration(String libpath) throws
    SecurityException,
    UnsatisfiedLinkError,
    UnsupportedOperationException
  {
    // Only Windows and Linux load the native library; on any other OS the instance cannot be
    // created.
    OSInfo.OSName name = OSInfo.getName();

    if (name == OSInfo.OSName.WINDOWS || name == OSInfo.OSName.LINUX)
      System.load(libpath);
    else
      throw new UnsupportedOperationException("Unsupported operating system");
  }


  /**
   * Static, so addresses added through any instance share one map keyed "ip/mask".
   */
  private static final HashMap<String, String> ifNameMap = new HashMap<String, String>();

  /**
   * List Network Adapter(s) Information
   */
  public final ArrayList<AdapterInfo> listAdapterInfo()
    throws IFConfigurationException, UnsatisfiedLinkError
  {
    return ListAdapterInfo();
  }

  private native ArrayList<AdapterInfo> ListAdapterInfo() throws IFConfigurationException;

  /**
   * Add IP Address to Network Adapter
   * @param ifName Network Interface Name e.g. eth0
   * @param ipAddress String of IP Address. e.g. 192.168.10.240
   * @param subnetMask String of subnet mask mask e.g. 255.255.255.0
   * @return Instance ID of Addresss on Windows, if on Linux, returns 0.
   */
  public final int addIPAddress(String ifName, String ipAddress, String subnetMask)
    throws IFConfigurationException, UnsatisfiedLinkError
  {
    int NTEContext = AddIPAddress(ifName, ipAddress, subnetMask);
    OSInfo.OSName name = OSInfo.getName();

    if (name == OSInfo.OSName.WINDOWS) {
      // On Windows the map stores the context number returned by the native call, and that number
      // is later passed as the ifName argument of DeleteIPAddress.
      ifNameMap.put(ipAddress + "/" + subnetMask, Integer.toString(NTEContext));
      return NTEContext;
    } else if (name == OSInfo.OSName.LINUX) {
      // On Linux the interface name is stored, and 0 is returned.
      ifNameMap.put(ipAddress + "/" + subnetMask, ifName);
    }

    return 0;
  }

  private native int AddIPAddress(String ifName, String ipAddress, String subnetMask)
    throws IFConfigurationException;

  /**
   * Delete IP Address from Network Adapter
   * @param ipAddress String of IP Address. e.g. 192.168.10.240
   * @param subnetMask String of subnet mask mask e.g. 255.255.255.0
   */
  public final void removeIPAddress(String ipAddress, String subnetMask)
    throws IFConfigurationException, UnsatisfiedLinkError
  {
    // Only addresses added through addIPAddress can be removed; an unknown pair is ignored.
    String ifName = ifNameMap.get(ipAddress + "/" + subnetMask);

    if (null != ifName) {
      DeleteIPAddress(ifName, ipAddress, subnetMask);
      // The entry is removed only after the native delete succeeds, so a failed delete can be
      // tried again.
      ifNameMap.remove(ipAddress + "/" + subnetMask);
    }
  }

  /**
   * Delete IP Address from Network Adapter
   * @param NTEContext instance ID of IP Address
   * @throws UnsupportedOperationException Not surpported operating system.
   */
  public final void removeIPAddress(String NTEContext)
    throws IFConfigurationException, UnsatisfiedLinkError, UnsupportedOperationException
  {
    if (OSInfo.getName() == OSInfo.OSName.WINDOWS) {
      if (null != NTEContext) {
        // The context is passed where ifName goes, and both address arguments are null.
        DeleteIPAddress(NTEContext, null, null);
      }
    } else {
      throw new UnsupportedOperationException("Unsupported operating system");
    }
  }

  private native void DeleteIPAddress(String ifName, String ipAddress, String subnetMask)
    throws IFConfigurationException;

  /**
   * Delete All Added IP Address(s)
   */
  public final void removeAllIPAddress() throws IFConfigurationException {
    // Uses a snapshot of the keys, because removeIPAddress changes the map during the loop.
    String[] addrMaskArray = Toolkit.toArray(ifNameMap);
    String[] addrMask = null;

    for (int i=0; i<addrMaskArray.length; i++) {
      addrMask = addrMaskArray[i].split("/");
      if ((null != addrMask) && (addrMask.length == 2))
        removeIPAddress(addrMask[0], addrMask[1]);
    }
  }
}
