/*
 * Resolves NS, A, MX, PTR and TXT records. Each lookup encodes a one-question query with
 * newMessage, sends it with send, and reads the answer and additional sections of the reply. send
 * uses TCP for queries over 512 bytes and UDP for the rest, and sendUDP switches to sendTCP when
 * the reply is truncated or the wait times out. When a reply has no answers but does have
 * additional records, the lookup calls itself once per additional record's RDATA. A per-thread set
 * of servers already asked stops referral cycles, and exceptions inside a lookup are logged and
 * give a null result.
 */
package jp.co.bravabex.net.dns;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

import jp.co.bravabex.net.IPAddress;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Loggable;
import jp.co.bravabex.util.logging.Logger;

/**
 * 
 * DNSリゾルバクラス
 * 
 */
public final class DNSResolver implements Loggable {

	private static final int DNS_PORT = 53;
	/**
	 * Serves two purposes: it is the size above which send goes straight to TCP, and it is the UDP
	 * receive buffer size, so a longer datagram is cut to 512 bytes.
	 */
	private static final int UDP_LENGTH = 512;
	/**
	 * MXComparator has no fields, so this one shared instance can serve every thread and every
	 * call.
	 */
	private static final MXComparator mxComparator = new MXComparator();
	/**
	 * Servers already queried during the current chain of referrals on this thread.
	 */
	private static final ThreadLocal<HashSet<String>> referrals = new ThreadLocal<HashSet<String>>();

	/**
	 * The TCP timeout is set only after the connect and write, so it limits just the wait for the
	 * reply.
	 */
	private int tcpTimeout = 15000;
	/**
	 * If no reply datagram arrives within this many milliseconds, sendUDP retries the same query
	 * over TCP.
	 */
	private int udpTimeout = 5000;
	/**
	 * While the logger is null, log discards every message.
	 */
	private Logger logger = null;
	/**
	 * When this is non-null, log hands messages to logger.buffer with this builder instead of
	 * logging them at once.
	 */
	private StringBuilder msgbuf = null;

	/**
	 * TCP通信のソケットタイムアウトを設定するメソッド
	 * @param milisec 設定値(整数型:単位はミリ秒)
	 */
	public final void setTCPTimeout(final int milisec) {
		// The value is not checked here. It goes to Socket.setSoTimeout, where 0 means waiting
		// without limit.
		this.tcpTimeout = milisec;
	}

	/**
	 * UDP通信のソケットタイムアウトを設定するメソッド
	 * @param milisec 設定値(整数型:単位はミリ秒)
	 */
	public final void setUDPTimeout(final int milisec) {
		// The value is not checked here. It goes to DatagramSocket.setSoTimeout, where 0 means
		// waiting without limit.
		this.udpTimeout = milisec;
	}

	/**
	 * ネームサーバを取得するメソッド
	 * @param domain ドメイン名
	 * @param ns ネームサーバのFQDNまたはIPアドレス
	 * @param isFQDN 戻り値がFQDNであるか否か<br>
	 *            true:FQDN false:IPアドレス
	 * @return ネームサーバのFQDNまたはIPアドレス
	 */
	public final String[] getNS(final String domain, final String ns,
			final boolean isFQDN) {
		// Stays null when nothing matches, so the caller gets null both for no records and for any
		// failure.
		String[] nameservers = null;
		String rdata = null;
		log("DNSResolver#getNS: domain=" + domain, Level.DEBUG);

		try {
			// 送信用レコードを取得する。
			final byte[] sendMsg = newMessage(domain, 2);
			// newMessage returns null instead of throwing when the query cannot be built.
			if (sendMsg == null) {
				return null;
			}

			// DNSの問い合わせ
			final DNSMessage recvMsg = send(ns, sendMsg);
			// send returns null after a resolve, connect, I/O or timeout failure, and the lookup
			// ends there.
			if (recvMsg == null) {
				return null;
			}

			final DNSHeader myHeader = recvMsg.getHeader();
			// Any nonzero RCODE, such as 3 (NXDOMAIN), ends the lookup with null and follows no
			// referral.
			if (myHeader.getRCODE() != 0) {
				return null;
			}
			final DNSRecord[] myAnswers = recvMsg.getAnswers();
			// The authority section is fetched but not used, so referral targets come only from
			// the additional section.
			recvMsg.getAuthorities();
			final DNSRecord[] myAddInfos = recvMsg.getAddInfos();

			if ((myAnswers != null) && (myAnswers.length != 0)) {
				final ArrayList<String> list = new ArrayList<String>();
				// For addresses, the type 1 (A) records are taken from the additional section
				// rather than the answers, so the result depends on the server sending these
				// addresses along with its NS answers.
				if (!isFQDN) {
					for (int i = 0; i < myAddInfos.length; i++) {
						if (myAddInfos[i].getTYPE() == 1) {
							rdata = myAddInfos[i].getRDATA();
							if ((rdata != null) && (rdata.trim().length() != 0)) {
								list.add(rdata);
							}
						}
					}
				} else {
					for (int i = 0; i < myAnswers.length; i++) {
						// Type 2 is NS, and its RDATA is the name server's host name.
						if (myAnswers[i].getTYPE() == 2) {
							rdata = myAnswers[i].getRDATA();
							if ((rdata != null) && (rdata.trim().length() != 0)) {
								list.add(rdata);
							}
						}
					}
				}
				// An empty list leaves null. For example, answers that hold only CNAME records
				// yield null, not an empty array.
				if (list.size() != 0) {
					nameservers = new String[list.size()];
					nameservers = list.toArray(nameservers);
					list.clear();
				}
			} else if ((myAddInfos == null) || (myAddInfos.length == 0)) {
				/* NoRecord */
				return null;
			} else {
				// With no answers, each additional record's RDATA is tried as the next server, in
				// order, stopping at the first non-null result. A server already queried in this
				// chain of referrals is skipped, so a cycle of referrals ends.
				final boolean first = enterReferral(ns);
				try {
					for (int i = 0; i < myAddInfos.length; i++) {
						rdata = myAddInfos[i].getRDATA();
						// RDATA is used as the next server whatever the record type, and it is
						// resolved through InetAddress.getByName. The set compares plain strings,
						// so a host name and its address count as different servers.
						if ((rdata != null) && (rdata.trim().length() != 0)
								&& !referrals.get().contains(rdata)) {
							nameservers = getNS(domain, rdata, isFQDN);
							if (nameservers != null) {
								break;
							}
						}
					}
				} finally {
					// Only the call that created the set clears it. Nested calls share one set,
					// and the next top-level lookup on this thread starts with an empty one.
					if (first) {
						referrals.remove();
					}
				}
			}
		} catch (final Exception e) {
			log("DNSResolver#getNS: " + e.getMessage(), Level.ERROR);
		}
		return nameservers;
	}

	/**
	 * IPv4アドレスを取得するメソッド
	 * @param hostname ホスト名(FQDN)
	 * @param ns ネームサーバのFQDNまたはIPアドレス
	 * @return IPv4アドレス
	 */
	public final String[] getA(final String hostname, final String ns) {
		// Collects the RDATA of type 1 (A) answers, skipping blank values, and otherwise follows
		// referrals just as getNS does.
		String[] addresses = null;
		String rdata = null;
		log("DNSResolver#getA: hostname=" + hostname, Level.DEBUG);

		try {
			// 送信用レコードを取得する。
			final byte[] sendMsg = newMessage(hostname, 1);
			if (sendMsg == null) {
				return null;
			}

			// DNSの問い合わせ
			final DNSMessage recvMsg = send(ns, sendMsg);
			if (recvMsg == null) {
				return null;
			}

			final DNSHeader myHeader = recvMsg.getHeader();
			if (myHeader.getRCODE() != 0) {
				return null;
			}
			final DNSRecord[] myAnswers = recvMsg.getAnswers();
			recvMsg.getAuthorities();
			final DNSRecord[] myAddInfos = recvMsg.getAddInfos();

			if ((myAnswers != null) && (myAnswers.length != 0)) {
				final ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < myAnswers.length; i++) {
					if (myAnswers[i].getTYPE() == 1) {
						rdata = myAnswers[i].getRDATA();
						if ((rdata != null) && (rdata.trim().length() != 0)) {
							list.add(rdata);
						}
					}
				}
				if (list.size() != 0) {
					addresses = new String[list.size()];
					addresses = list.toArray(addresses);
					list.clear();
				}
			} else if ((myAddInfos == null) || (myAddInfos.length == 0)) {
				/* NoRecord */
				return null;
			} else {
				// first is true only for the outermost call on this thread, which owns the set and
				// removes it in the finally block below.
				final boolean first = enterReferral(ns);
				try {
					for (int i = 0; i < myAddInfos.length; i++) {
						rdata = myAddInfos[i].getRDATA();
						if ((rdata != null) && (rdata.trim().length() != 0)
								&& !referrals.get().contains(rdata)) {
							addresses = getA(hostname, rdata);
							if (addresses != null) {
								break;
							}
						}
					}
				} finally {
					if (first) {
						referrals.remove();
					}
				}
			}
		} catch (final Exception e) {
			log("DNSResolver#getA: " + e.getMessage(), Level.ERROR);
		}
		return addresses;
	}

	/**
	 * 優先順位に基づくMXレコードを取得するメソッド
	 * @param domain ドメイン名
	 * @param ns ネームサーバのFQDNまたはIPアドレス
	 * @return MXレコード
	 */
	public final String[] getMX(final String domain, final String ns) {
		String[] mxRecords = null;
		String rdata = null;
		log("DNSResolver#getMX: domain=" + domain, Level.DEBUG);

		try {
			// 送信用レコードを取得する。
			final byte[] sendMsg = newMessage(domain, 15);
			if (sendMsg == null) {
				return null;
			}

			// DNSの問い合わせ
			final DNSMessage recvMsg = send(ns, sendMsg);
			if (recvMsg == null) {
				return null;
			}

			final DNSHeader myHeader = recvMsg.getHeader();
			if (myHeader.getRCODE() != 0) {
				return null;
			}
			final DNSRecord[] myAnswers = recvMsg.getAnswers();
			recvMsg.getAuthorities();
			final DNSRecord[] myAddInfos = recvMsg.getAddInfos();

			if ((myAnswers != null) && (myAnswers.length != 0)) {
				// The set keeps entries in comparator order. Two entries with the same preference
				// and exchanger compare equal, so only one of them is kept.
				final TreeSet tree = new TreeSet<MXProperty>(mxComparator);
				for (int i = 0; i < myAnswers.length; i++) {
					if (myAnswers[i].getTYPE() == 15) {
						rdata = myAnswers[i].getRDATA();
						if (rdata != null) {
							// RDATA is expected in the form preference,exchanger. For example,
							// "10, mail.example.com" gives preference 10 and exchanger
							// "mail.example.com". RDATA with no comma is skipped.
							final int index = rdata.indexOf(",");
							if (index != -1) {
								final MXProperty mxp = new MXProperty();
								try {
									mxp.preference = Integer.parseInt(rdata
											.substring(0, index).trim());
								} catch (final Exception e) {
									// A preference that cannot be parsed becomes
									// Integer.MAX_VALUE, so that host sorts after every numeric
									// preference and ties are broken by name.
									mxp.preference = Integer.MAX_VALUE;
								}
								mxp.exchanger = rdata.substring(index + 1)
										.trim();
								tree.add(mxp);
							}
						}
					}
				}
				if (tree.size() != 0) {
					MXProperty[] mxps = new MXProperty[tree.size()];
					// The array is in ascending preference order, so answers "20,b" and "10,a"
					// give mxRecords ["a", "b"], and index 0 is the most preferred exchanger.
					mxps = (MXProperty[]) tree.toArray(mxps);
					mxRecords = new String[tree.size()];
					for (int i = 0; i < mxps.length; i++) {
						mxRecords[i] = mxps[i].exchanger;
					}
					tree.clear();
				}
			} else if ((myAddInfos == null) || (myAddInfos.length == 0)) {
				/* NoRecord */
				return null;
			} else {
				final boolean first = enterReferral(ns);
				try {
					for (int i = 0; i < myAddInfos.length; i++) {
						rdata = myAddInfos[i].getRDATA();
						if ((rdata != null) && (rdata.trim().length() != 0)
								&& !referrals.get().contains(rdata)) {
							mxRecords = getMX(domain, rdata);
							if (mxRecords != null) {
								break;
							}
						}
					}
				} finally {
					if (first) {
						referrals.remove();
					}
				}
			}
		} catch (final Exception e) {
			log("DNSResolver#getMX: " + e.getMessage(), Level.ERROR);
		}
		return mxRecords;
	}

	/**
	 * 
	 * IPv6アドレスを取得するメソッド<br>
	 * 未対応のため常にnullを戻します。
	 * @param hostname ホスト名(FQDN)
	 * @param ns ネームサーバのFQDNまたはIPアドレス
	 * @return 常にnull
	 */
	public final String[] getAAAA(final String hostname, final String ns) {
		// Sends no query and only writes the debug message.
		log("DNSResolver#getAAAA: hostname=" + hostname, Level.DEBUG);
		return null;
	}

	/**
	 * 指定IPアドレスのFQDNを取得するメソッド
	 * @param ip IPアドレス
	 * @param ns ネームサーバのFQDNまたはIPアドレス
	 * @return ホスト名(FQDN)
	 */
	public final String[] getPTR(final String ip, final String ns) {
		String[] hosts = null;
		String rdata = null;
		log("DNSResolver#getPTR: IP=" + ip, Level.DEBUG);

		try {
			final StringBuilder buf = new StringBuilder();
			// The reverse-lookup name is the IPAddress.reverse result followed by the
			// in-addr.arpa. suffix, which includes the trailing dot.
			buf.append(IPAddress.reverse(ip)).append(".in-addr.arpa.");

			// 送信用レコードを取得する。
			final byte[] sendMsg = newMessage(buf.toString(), 12);
			if (sendMsg == null) {
				return null;
			}

			// DNSの問い合わせ
			final DNSMessage recvMsg = send(ns, sendMsg);
			if (recvMsg == null) {
				return null;
			}

			final DNSHeader myHeader = recvMsg.getHeader();
			if (myHeader.getRCODE() != 0) {
				return null;
			}
			final DNSRecord[] myAnswers = recvMsg.getAnswers();
			recvMsg.getAuthorities();
			final DNSRecord[] myAddInfos = recvMsg.getAddInfos();

			if ((myAnswers != null) && (myAnswers.length != 0)) {
				final ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < myAnswers.length; i++) {
					// Unlike getNS and getA, this filters only null RDATA, so blank PTR values are
					// kept.
					if (myAnswers[i].getTYPE() == 12) {
						rdata = myAnswers[i].getRDATA();
						if (rdata != null) {
							list.add(rdata);
						}
					}
				}
				if (list.size() != 0) {
					hosts = new String[list.size()];
					hosts = list.toArray(hosts);
					list.clear();
				}
			} else if ((myAddInfos == null) || (myAddInfos.length == 0)) {
				/* NoRecord */
				return null;
			} else {
				final boolean first = enterReferral(ns);
				try {
					for (int i = 0; i < myAddInfos.length; i++) {
						rdata = myAddInfos[i].getRDATA();
						if ((rdata != null) && (rdata.trim().length() != 0)
								&& !referrals.get().contains(rdata)) {
							// Referrals pass the original ip, so the reverse name is built again
							// at each step.
							hosts = getPTR(ip, rdata);
							if (hosts != null) {
								break;
							}
						}
					}
				} finally {
					if (first) {
						referrals.remove();
					}
				}
			}
		} catch (final Exception e) {
			log("DNSResolver#getPTR: " + e.getMessage(), Level.ERROR);
		}
		return hosts;
	}

	/**
	 * TXTレコードを取得するメソッド
	 * @param domain ドメイン名
	 * @param ns ネームサーバのFQDNまたはIPアドレス
	 * @return TXTレコード
	 */
	public final String[] getTXT(final String domain, final String ns) {
		String[] txtRecords = null;
		String rdata = null;
		log("DNSResolver#getTXT: domain=" + domain, Level.DEBUG);

		try {
			// 送信用レコードを取得する。
			final byte[] sendMsg = newMessage(domain, 16);
			if (sendMsg == null) {
				return null;
			}

			// DNSの問い合わせ
			final DNSMessage recvMsg = send(ns, sendMsg);
			if (recvMsg == null) {
				return null;
			}

			final DNSHeader myHeader = recvMsg.getHeader();
			if (myHeader.getRCODE() != 0) {
				return null;
			}
			final DNSRecord[] myAnswers = recvMsg.getAnswers();
			recvMsg.getAuthorities();
			final DNSRecord[] myAddInfos = recvMsg.getAddInfos();

			if ((myAnswers != null) && (myAnswers.length != 0)) {
				final ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < myAnswers.length; i++) {
					// Only null RDATA is filtered, so empty TXT strings can appear in the result.
					if (myAnswers[i].getTYPE() == 16) {
						rdata = myAnswers[i].getRDATA();
						if (rdata != null) {
							list.add(rdata);
						}
					}
				}
				if (list.size() != 0) {
					txtRecords = new String[list.size()];
					txtRecords = list.toArray(txtRecords);
					list.clear();
				}
			} else if ((myAddInfos == null) || (myAddInfos.length == 0)) {
				/* NoRecord */
				return null;
			} else {
				final boolean first = enterReferral(ns);
				try {
					for (int i = 0; i < myAddInfos.length; i++) {
						rdata = myAddInfos[i].getRDATA();
						if ((rdata != null) && (rdata.trim().length() != 0)
								&& !referrals.get().contains(rdata)) {
							txtRecords = getTXT(domain, rdata);
							if (txtRecords != null) {
								break;
							}
						}
					}
				} finally {
					if (first) {
						referrals.remove();
					}
				}
			}
		} catch (final Exception e) {
			log("DNSResolver#getTXT: " + e.getMessage(), Level.ERROR);
		}
		return txtRecords;
	}

	/**
	 * ロガーを設定するメソッド
	 * @param logger Logger
	 */
	@Override
	public void setLogger(final Logger logger) {
		this.logger = logger;
		// Clears any buffer set earlier, so messages go straight to logger.log.
		this.msgbuf = null;
	}

	/**
	 * ロガーをバッファを指定して設定するメソッド
	 * @param logger Logger
	 * @param buf StringBuilder
	 */
	public void setLogger(final Logger logger, final StringBuilder buf) {
		this.logger = logger;
		// Passing a null buf behaves the same as the one-argument setLogger.
		this.msgbuf = buf;
	}

	/* private method */
	private static boolean enterReferral(final String ns) {
		// Always adds ns to the set so that the caller's referral loop skips it. Returns true only
		// when this call created the thread's set.
		if (referrals.get() != null) {
			referrals.get().add(ns);
			return false;
		}
		final HashSet<String> set = new HashSet<String>();
		set.add(ns);
		referrals.set(set);
		return true;
	}

	private final byte[] newMessage(final String qname, final int qtype)
			throws IOException {
		try {
			// Any exception while building or encoding the query is logged and turned into null.
			final DNSQuestion question = new DNSQuestion();
			question.setQNAME(qname);
			question.setQTYPE(qtype);

			final DNSMessage sendMsg = new DNSMessage();
			sendMsg.setHeader(new DNSHeader());
			sendMsg.setQuestion(question);

			return sendMsg.toByteArray();
		} catch (final Exception e) {
			log("DNSResolver#newMessage: " + e.getMessage(), Level.ERROR);
			return null;
		}
	}

	private final DNSMessage sendTCP(final InetAddress inetAddr,
			final byte[] sendMsg) throws IOException {
		Socket sock = null;
		byte[] recvData = null;
		DNSMessage recvMsg = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		try {
			// The connect has no timeout of its own here, because setSoTimeout is called only
			// after the write.
			sock = new Socket(inetAddr, DNS_PORT);
			out = new DataOutputStream(sock.getOutputStream());
			// DNS over TCP puts a two-byte big-endian length before each message, and the reply is
			// read the same way.
			out.writeShort(sendMsg.length);
			out.write(sendMsg);
			out.flush();

			sock.setSoTimeout(tcpTimeout);
			in = new DataInputStream(sock.getInputStream());
			// The length is read as unsigned, so a reply can be up to 65535 bytes. readFully
			// blocks until all of them arrive or the timeout fires.
			recvData = new byte[in.readUnsignedShort()];
			in.readFully(recvData);

			recvMsg = new DNSMessage(recvData);
		} catch (final ConnectException e) {
			log("DNSResolver#sendTCP: Connection refused", Level.DEBUG);
		} catch (final SocketTimeoutException e) {
			log("DNSResolver#sendTCP: Connection timeout", Level.DEBUG);
		} catch (final Exception e) {
			log("DNSResolver#sendTCP: " + e.getMessage(), Level.ERROR);
		} finally {
			// An IOException from close here is thrown on to the caller, and send catches and logs
			// it.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (sock != null) {
				sock.close();
			}
		}
		return recvMsg;
	}

	private final DNSMessage sendUDP(final InetAddress inetAddr,
			final byte[] sendMsg) throws IOException {
		DatagramSocket sock = null;
		DatagramPacket recvPacket = null;
		DNSMessage recvMsg = null;
		try {
			// UDP通信
			sock = new DatagramSocket();
			// Connecting makes the socket accept datagrams only from this server's address and
			// port.
			sock.connect(inetAddr, DNS_PORT);
			sock.send(new DatagramPacket(sendMsg, sendMsg.length, inetAddr,
					DNS_PORT));

			recvPacket = new DatagramPacket(new byte[UDP_LENGTH], UDP_LENGTH);
			sock.setSoTimeout(udpTimeout);
			sock.receive(recvPacket);

			// Only the bytes actually received are copied, because the packet buffer is always 512
			// bytes long.
			final byte[] recvData = new byte[recvPacket.getLength()];
			System.arraycopy(recvPacket.getData(), 0, recvData, 0,
					recvData.length);

			recvMsg = new DNSMessage(recvData);
			// 応答が切り詰められている場合はTCPで再送する
			if (recvMsg.getHeader().getTC() == 1) {
				recvMsg = sendTCP(inetAddr, sendMsg);
			}
		} catch (final SocketTimeoutException e) {
			// After a UDP timeout the query is retried once over TCP. A TCP failure leaves the
			// result null.
			log("DNSResolver#sendUDP: Timeout, Retry by TCP", Level.DEBUG);
			recvMsg = sendTCP(inetAddr, sendMsg);
		} catch (final Exception e) {
			// Other UDP errors give null with no TCP retry.
			log("DNSResolver#sendUDP: " + e.getMessage(), Level.ERROR);
		} finally {
			if (sock != null) {
				sock.close();
			}
		}
		return recvMsg;
	}

	private final DNSMessage send(final String ip, final byte[] sendMsg) {
		DNSMessage recvMsg = null;
		try {
			// ip may be a literal address or a host name. A host name is resolved by the platform,
			// not by this class.
			final InetAddress inetAddr = InetAddress.getByName(ip);
			// A query longer than 512 bytes does not fit the UDP size this class uses, so it goes
			// over TCP at once.
			if (sendMsg.length > UDP_LENGTH) {
				// TCP通信
				recvMsg = sendTCP(inetAddr, sendMsg);
			} else {
				// UDP通信
				recvMsg = sendUDP(inetAddr, sendMsg);
			}
		} catch (final Exception e) {
			log("DNSResolver#send: " + e.getMessage(), Level.ERROR);
		}
		return recvMsg;
	}

	/**
	 * ログを吐き出す
	 * @param msg ログメッセージ
	 * @param logLevel ログのレベルを指定する
	 */
	private void log(final String msg, final Level logLevel) {
		if (logger != null) {
			if (msgbuf == null) {
				logger.log(msg, logLevel);
			} else {
				logger.buffer(msg, logLevel, msgbuf);
			}
		}
	}

}
