/*
 * Builds and parses Ethernet/IPv4 ARP and RARP packets as 28-byte arrays. One constructor starts a
 * blank packet with a chosen operation code. The other decodes a received array: it checks the
 * fixed header values and reads the four addresses into the same fields the setters fill. The
 * getters and setters convert between those byte fields and address strings through MACAddress and
 * IPAddress, and toByteArray writes the fields back in wire order.
 */
package jp.co.bravabex.net;

import java.io.IOException;

import jp.co.bravabex.io.DataByteInputStream;
import jp.co.bravabex.io.DataByteOutputStream;

/**
 *
 * Class for Address Resolution Protocol Packet
 * ARP Packet
 * <pre>
 *     0               1               2               3
 *     0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * 0 | Hardware Type                 | Protocol Type                 |
 *   |-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+|
 * 1 | H/W addr Len  | Protocol Len  | Operation Code                |
 *   |-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+|
 * 2 |                                                               |
 *   |                  Sender Hardware Address                      |
 *   +-|-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+|
 * 4 |                                               |               |
 *   |-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+               |
 * 5 |                   Sender IP Address                           |
 *   |-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+|
 * 6 |                       Target Hardware Adress                  |
 *   |-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+|
 * 8 |                       Target IP Address                       |
 *   |-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+|
 * 9 |                                                               |
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */
public final class ARPPacket {
  // Constants for operation code
  public static final short ARP_REQUEST  = 1;
  public static final short ARP_REPLY    = 2;
  public static final short RARP_REQUEST = 3;
  public static final short RARP_REPLY   = 4;

  /**
   * Both constructors overwrite this default, and only one of the four codes above survives
   * construction; any other code makes either constructor throw.
   */
  private short opecode      = ARP_REQUEST; // Operation Code
  /**
   * Fixed header values: the parsing constructor rejects input whose header differs from them, and
   * toByteArray always writes them.
   */
  private static final short HTYPE = 1;     // 1 -> Ethernet
  private static final short PTYPE = 0x0800;// IPv4
  private static final byte HLEN   = 6;     // MAC address Length
  private static final byte PLEN   = 4;     // IP address Length
  /**
   * These buffers are allocated once at fixed lengths and never replaced, because the setters copy
   * into them. So toByteArray always writes 6+4+6+4 address bytes, and an unset address stays all
   * zero bytes.
   */
  private byte[] senderMACAddress  = new byte[HLEN];  // Sender MAC address
  private byte[] senderIPAddress   = new byte[PLEN];  // Sender IP address
  private byte[] targetMACAddress  = new byte[HLEN];  // Target MAC address
  private byte[] targetIPAddress   = new byte[PLEN];  // Target IP address


  /**
   * Constructor
   * @param opCode short operation code
   * @throws UnsupportedOperationException Given operation code is not surpported.
   */
  public ARPPacket(short opCode) {
    // Only codes 1 through 4 are accepted; for example, 5 throws UnsupportedOperationException.
    switch (opCode) {
    case ARP_REQUEST:
    case ARP_REPLY:
    case RARP_REQUEST:
    case RARP_REPLY:
      opecode = opCode;
      break;
    default:
      throw new UnsupportedOperationException("Unsupported operation code");
    }
  }

  /**
   * ARP Packet analysis consructor
   * @param data byte array of ARP packet
   * @throws IOException ARP packet analysis error
   * @throws UnsupportedOperationException unsupported operation code
   */
  public ARPPacket(byte[] data) throws IOException {
    final DataByteInputStream in = new DataByteInputStream(data);

    try {
      // The header is checked in wire order: the 2-byte hardware type, the 2-byte protocol type,
      // then the two 1-byte lengths. Any mismatch stops parsing with an IOException before the
      // operation code is read.
      if (HTYPE != in.readShort())
        throw new IOException("Unsupported hardware type");
      if (PTYPE != in.readShort())
        throw new IOException("Unsupported protocol type");
      if (HLEN != in.readByte())
        throw new IOException("Invalid hardware address length");
      if (PLEN != in.readByte())
        throw new IOException("Invalid protocol address length");

      // The code is stored first and only then validated; an unknown value ends construction with
      // UnsupportedOperationException.
      opecode = in.readShort();

      switch (opecode) {
      case ARP_REQUEST:
      case ARP_REPLY:
      case RARP_REQUEST:
      case RARP_REPLY:
        // Each read's returned count must equal its buffer length, otherwise an IOException names
        // the field that came up short.
        if (in.read(senderMACAddress) != HLEN)
          throw new IOException("Cannot read sender hardware address");
        if (in.read(senderIPAddress) != PLEN)
          throw new IOException("Cannot read sender protocol address");
        if (in.read(targetMACAddress) != HLEN)
          throw new IOException("Cannot read target hardware address");
        if (in.read(targetIPAddress) != PLEN)
          throw new IOException("Cannot read target protocol address");
        break;
      default:
        in.close();
        throw new UnsupportedOperationException("Unsupported operation code");
      }
    } finally {
      // Closes the stream on every exit path, including the exceptions thrown above.
      in.close();
    }
  }

  public final void setSenderMACAddress(String macAddress) {
    // A null result leaves the current bytes unchanged; otherwise the bytes are copied into the
    // existing buffer from offset 0.
    byte[] bytes = MACAddress.toByteArray(macAddress);
    if (bytes != null)
      System.arraycopy(bytes, 0, senderMACAddress, 0, bytes.length);
  }

  public final String getSenderMACAddress() {
    // Formats whatever bytes are stored, which is all zeros for a packet built with the opcode
    // constructor and not yet set.
    return MACAddress.toString(senderMACAddress);
  }

  public final void setSenderIPAddress(String ipAddress) {
    // Follows the same rule as the MAC setter, copying into the 4-byte IP buffer.
    byte[] bytes = IPAddress.toByteArray(ipAddress);
    if (bytes != null)
      System.arraycopy(bytes, 0, senderIPAddress, 0, bytes.length);
  }

  public final String getSenderIPAddress() {
    return IPAddress.toString(senderIPAddress);
  }

  public final void setTargetMACAddress(String macAddress) {
    byte[] bytes = MACAddress.toByteArray(macAddress);
    if (bytes != null)
      System.arraycopy(bytes, 0, targetMACAddress, 0, bytes.length);
  }

  public final String getTargetMACAddress() {
    return MACAddress.toString(targetMACAddress);
  }

  public final void setTargetIPAddress(String ipAddress) {
    byte[] bytes = IPAddress.toByteArray(ipAddress);
    if (bytes != null)
      System.arraycopy(bytes, 0, targetIPAddress, 0, bytes.length);
  }

  public final String getTargetIPAddress() {
    return IPAddress.toString(targetIPAddress);
  }

  /**
   * toByteArray()
   * @return ARP Packet byte
   */
  public final byte[] toByteArray() {
    // 28 is the 8 header bytes (2+2+1+1+2) plus 6+4+6+4 address bytes, written in the same order
    // the parsing constructor reads them.
    final DataByteOutputStream out = new DataByteOutputStream(28);

    out.writeShort(HTYPE);
    out.writeShort(PTYPE);
    out.writeByte(HLEN);
    out.writeByte(PLEN);
    out.writeShort(opecode);

    // The four addresses follow the header in the order sender MAC, sender IP, target MAC, target
    // IP.
    for (int i = 0; i < senderMACAddress.length; i++)
      out.writeByte(senderMACAddress[i]);
    for (int i = 0; i < senderIPAddress.length; i++)
      out.writeByte(senderIPAddress[i]);
    for (int i = 0; i < targetMACAddress.length; i++)
      out.writeByte(targetMACAddress[i]);
    for (int i = 0; i < targetIPAddress.length; i++)
      out.writeByte(targetIPAddress[i]);

    return out.toByteArray();
  }
}
