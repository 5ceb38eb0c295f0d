/*
 * Serves the administrator page for failover cluster settings: service lets only a logged-in admin
 * through, then either applies a submitted form or renders it. apply writes every form field into
 * the shared ServerInfo and turns failover off when the virtual address, mask or peer host is
 * blank. It then adjusts the virtual address, the heartbeat and the session-sync manager by server
 * type and by how the failover flag changed, stores the settings and shows successPage. printPage
 * builds the form in a memory buffer, filling three adapter lists from one interface listing, and
 * sends it with an exact length.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.kirium.servlet.http.HttpSessionManager;
import jp.co.bravabex.net.AdapterInfo;
import jp.co.bravabex.net.Heartbeat;
import jp.co.bravabex.net.IFConfiguration;
import jp.co.bravabex.net.IFConfigurationException;
import jp.co.bravabex.net.IPAddress;
import jp.co.bravabex.util.OSInfo;

public final
class	ClusterPage extends Page
{
	/**
	 * Each name below is both the input name printPage writes and the parameter apply reads, so
	 * renaming one side alone would silently drop that setting.
	 */
	public static final	String	FM_HB_PORT	= "hbPort";
	public static final	String	FM_HB_INTERVAL	= "hbInterval";
	public static final	String	FM_HB_TIMEOUT	= "hbTimeout";
	private static final	String	FM_IS_FAILOVER	= "isFailover";
	private static final	String	FM_SERVICE_IFVALUE	= "serviceIFValue";
	private static final	String	FM_VIRTUAL_IP	= "virtualIP";
	private static final	String	FM_SUBNET_MASK	= "subnetMask";
	private static final	String	FM_PEER_HOST	= "peerHost";
	private static final	String	FM_SYNC_LOCALIP	= "syncLocalIP";
	private static final	String	FM_SYNC_PORT	= "syncPort";
	private static final	String	FM_HB_LOCALIP	= "hbLocalIP";

	/**
	 * The class is final, so this protected constructor lets only code in this package create the
	 * page.
	 */
	protected	ClusterPage() {}

	public final void	service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		// Passing false means no session is created, so a request that has none goes straight to
		// the timeout page.
		HttpSession	session = req.getSession(false);
		if (session == null) {
			timeoutPage.service(req, res);
			return;
		}

		// Only a user stored under this key who reports isAdmin reaches apply or printPage; a
		// missing or non-admin user gets timeoutPage.
		UserInfo	loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		if (loginUserInfo != null && loginUserInfo.isAdmin()) {
			// The Apply submit button is named button0, so its presence marks a form submission
			// rather than a first view.
			if (req.getParameter("button0") != null) {
				apply(req, res);
			} else {
				printPage(req, res);
			}
		} else {
			timeoutPage.service(req, res);
		}
	}

	private void	apply(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		// The charset must be set before the first getParameter so submitted values are decoded
		// with the page charset.
		req.setCharacterEncoding(Kirium.PAGECHARSET);
		KiriumConfig	config = req.getKiriumConfig();
		ServerInfo	serverInfo = config.getServerInfo();
		ServerContext	serverContext = config.getServerContext();
		HttpSessionManager	ssManager = HttpSession.getSessionManager(serverInfo);
		try {
			// The flag is read before any setter runs so the change can be classed below as off to
			// on, on to on, on to off, or off to off.
			boolean	beforeFailoverEnabled = serverInfo.isFailoverEnabled();

			serverInfo.setFailoverEnabled(req.getParameter(FM_IS_FAILOVER));
			boolean	afterFailoverEnabled = serverInfo.isFailoverEnabled();
			// The old address and mask are kept so a primary with failover staying on re-adds the
			// virtual address only when one of them changed.
			String	oldVHostAddr = serverInfo.getVirtualAddr();
			String	oldSubnetMask = serverInfo.getVirtualSubnetMask();

			// Fields are written one after another; if a setter throws, the catch shows the error
			// page and serverContext.store is never reached.
			serverInfo.setVirtualInterface(req.getParameter(FM_SERVICE_IFVALUE));
			serverInfo.setVirtualAddr(req.getParameter(FM_VIRTUAL_IP));
			serverInfo.setVirtualSubnetMask(req.getParameter(FM_SUBNET_MASK));
			serverInfo.setPeerHostAddr(req.getParameter(FM_PEER_HOST));
			serverInfo.setSyncLocalAddr(req.getParameter(FM_SYNC_LOCALIP));
			serverInfo.setSyncPort(req.getParameter(FM_SYNC_PORT));
			serverInfo.setHbLocalAddr(req.getParameter(FM_HB_LOCALIP));
			serverInfo.setHbPort(req.getParameter(FM_HB_PORT));
			serverInfo.setHbInterval(req.getParameter(FM_HB_INTERVAL));
			serverInfo.setHbTimeout(req.getParameter(FM_HB_TIMEOUT));

			String	vHostAddr = serverInfo.getVirtualAddr();
			String	subnetMask = serverInfo.getVirtualSubnetMask();
			String	pHostAddr = serverInfo.getPeerHostAddrString();
			// Failover needs all three values, so if any reads back null or empty the flag is
			// forced off, whatever the checkbox said, and afterFailoverEnabled follows so the
			// branches below see it off.
			if (vHostAddr == null || vHostAddr.length() == 0 || subnetMask == null || subnetMask.length() == 0 || pHostAddr == null || pHostAddr.length() == 0) {
				serverInfo.setFailoverEnabled(false);
				afterFailoverEnabled = false;
			}

			// Type 0 takes the primary branch; every other value, including 1, which printPage
			// treats as the standby role, takes the secondary branch.
			int	serverType = serverContext.getServerType();
			if (serverType == 0) {
				// PRIMARY's behavior.
				if (!beforeFailoverEnabled && afterFailoverEnabled) {
					// On the primary, off to on adds the virtual address, restarts the heartbeat
					// as sender and has the session manager send.
					serverContext.addVirtualAddr();
					Heartbeat	hb = serverContext.getHeartbeat();
					hb.stop();
					hb.send();
					ssManager.send();
				} else if (beforeFailoverEnabled || afterFailoverEnabled) {
					// The outer else-if is reached only for on to on or on to off; off to off
					// changes nothing here and goes straight to store.
					if (beforeFailoverEnabled && afterFailoverEnabled) {
						// vHostAddr and subnetMask are non-null here, because the check above
						// would otherwise have forced failover off.
						if (!vHostAddr.equals(oldVHostAddr) || !subnetMask.equals(oldSubnetMask)) {
							serverContext.addVirtualAddr();
						}
						// In every branch the heartbeat is stopped first, and only then is send,
						// receive or nothing started.
						Heartbeat	hb = serverContext.getHeartbeat();
						hb.stop();
						hb.send();
						ssManager.send();
					} else {
						// On to off removes the virtual address, leaves the heartbeat stopped and
						// sets the session manager idle.
						serverContext.removeVirtualAddr();
						Heartbeat	hb = serverContext.getHeartbeat();
						hb.stop();
						ssManager.idle();
					}
				}
			} else {
				// SECONDARY's behavior
				if (!beforeFailoverEnabled && afterFailoverEnabled) {
					// The secondary never touches the virtual address; off to on and on to on both
					// restart the heartbeat and session manager in receive mode.
					Heartbeat	hb = serverContext.getHeartbeat();
					hb.stop();
					hb.receive();
					ssManager.receive();
				} else if (beforeFailoverEnabled || afterFailoverEnabled) {
					if (beforeFailoverEnabled && afterFailoverEnabled) {
						Heartbeat	hb = serverContext.getHeartbeat();
						hb.stop();
						hb.receive();
						ssManager.receive();
					} else {
						// On to off on the secondary stops the heartbeat and idles the session
						// manager.
						Heartbeat	hb = serverContext.getHeartbeat();
						hb.stop();
						ssManager.idle();
					}
				}

			}
			// Settings are persisted only after the role change succeeded; in the off to off case
			// this still saves the submitted fields.
			serverContext.store();
			successPage.service(req, res);
		} catch (Exception e) {
			// Any failure, from a setter or from a network call, is logged and its message handed
			// to errorPage through the errorMessage attribute.
			Kirium.error("ClusterPage#apply:", e);
			req.setAttribute("errorMessage", e.getMessage());
			errorPage.service(req, res);
		}
	}

	private void	printPage(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		KiriumConfig	config = req.getKiriumConfig();
		ServerInfo	serverInfo = config.getServerInfo();
		ServerContext	serverContext = config.getServerContext();

		// The list starts empty, so without an IFConfiguration the sync and heartbeat selects
		// below are written with no options.
		ArrayList<AdapterInfo>	adapterInfoList = new ArrayList<AdapterInfo>();
		AdapterInfo	adapterInfo = null;
		String	adapterDesc = null;
		String	ipAddrMask[] = null;

		// The page is built in memory first so its full byte size is known for Content-Length
		// before anything is sent.
		DataByteOutputStream	out = new DataByteOutputStream(5000);
		out.setCharsetName(Kirium.PAGECHARSET);
		out.printnwl("<!DOCTYPE html>");
		out.printnwl("<html>");
		out.printnwl("<head>");
		out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Kirium.PAGECHARSET + "'>");
		out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
		out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
		out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
		out.printnwl("<meta name='robots' content='noindex,nofollow'>");
		out.printnwl("<meta name='robots' content='noarchive'>");
		out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
		out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
		out.printnwl("<script language='JavaScript'>");
		// The client-side check blocks submission when the peer, virtual address or mask fails
		// isValidIPAddress; peerHost here is the same name as FM_PEER_HOST.
		out.printnwl("function check() {");
		out.printnwl("  with (document.form1) {");
		out.printnwl("    if (!isValidIPAddress(peerHost.value)) {");
		out.printnwl("      alert('" + Label.INVALID_PEER + "');");
		out.printnwl("      return false;");
		out.printnwl("    }");
		out.printnwl("    if (!isValidIPAddress(" + FM_VIRTUAL_IP + ".value)) {");
		out.printnwl("      alert('" + Label.INVALID_VIRTUAL_IPADDR + "');");
		out.printnwl("      return false;");
		out.printnwl("    }");
		out.printnwl("    if (!isValidIPAddress(" + FM_SUBNET_MASK + ".value)) {");
		out.printnwl("      alert('" + Label.INVALID_SUBNET_MASK + "');");
		out.printnwl("      return false;");
		out.printnwl("    }");
		out.printnwl("  }");
		out.printnwl("}");
		out.printnwl("</script>");
		out.printnwl("</head>");
		out.printnwl("<body>");
		out.printnwl("<div class='container'>");
		out.printnwl("<form name='form1' method='POST' action='ClusterPage.class'>");
		// backTo tells errorPage where its OK button should post back to.
		out.printnwl("<input type='hidden' name='backTo' value='ClusterPage.class'>");
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='2'>");
		out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "' onClick='return check()'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr><td colspan='2'></td></tr>");
		out.printnwl("<tr>");
		out.printnwl("<td width='150' class='top'>");
		out.printnwl("<img class='icon' src='images/failover.gif'>" + Label.FAILOVER);
		out.printnwl("</td>");

		String	onImagePath = "images/on.gif";
		String	offImagePath = "images/off.gif";
		try {
			// Server type 1 swaps the two status icons, so the icon shown beside the current and
			// standby labels follows the role.
			if (serverContext.getServerType() == 1) {
				onImagePath = "images/off.gif";
				offImagePath = "images/on.gif";
			}
		} catch (IFConfigurationException e) {
			// Wrapping keeps the method's throws clause to IOException and ServletException.
			throw new ServletException(e);
		}

		out.printnwl("<td>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isFailoverEnabled()) {
			out.print("checked ");
		}
		// An unchecked box sends no parameter, so apply then passes null to setFailoverEnabled.
		out.printnwl("name='" + FM_IS_FAILOVER + "' value='true'>");
		out.printnwl(Label.ENABLED);
		out.printnwl("&nbsp;&nbsp;");
		out.printnwl("<img align='absmiddle' src='" + onImagePath + "' width='12' height='12'>");
		out.printnwl(Label.CURRENT_SYSTEM);
		out.printnwl("<img align='absmiddle' src='" + offImagePath + "' width='12' height='12'>");
		out.printnwl(Label.STANDBY_SYSTEM);
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td>");
		out.print("<img class='icon' src='images/peer.gif'>");
		out.printnwl(Label.PEER_SERVER);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<table class='box'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.IP_ADDR + "</td>");
		out.printnwl("<td>");
		out.printnwl("<input type='text' size='20' maxLength='15' name='" + FM_PEER_HOST + "' value='" + serverInfo.getPeerHostAddrString() + "'>");
		out.printnwl("</td>");
		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td class='top'>");
		out.print("<img class='icon' src='images/kservice.gif'>");
		out.printnwl(Label.KIRIUM_SERVICE);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<table class='box'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.ADAPTER + "</td>");
		out.printnwl("<td>");
		// The option values chosen below go back to apply as the service interface: the adapter
		// index on Windows, the adapter name on Linux.
		out.printnwl("<select name='" + FM_SERVICE_IFVALUE + "'>");
		try {
			IFConfiguration	ifconfig = serverContext.getIFConfiguration();
			if (ifconfig != null) {
				// This one list is reused by the sync and heartbeat selects, so whatever is
				// removed here is missing from all three.
				adapterInfoList = ifconfig.listAdapterInfo();
				for (int i = 0; i < adapterInfoList.size(); i++) {
					adapterInfo = adapterInfoList.get(i);
					adapterDesc = adapterInfo.getDesc();
					// Adapters described as "lo" are removed from the list.
					if (adapterDesc != null && adapterDesc.equals("lo")) {
						adapterInfoList.remove(i);
					}
				}
				for (int i = 0; i < adapterInfoList.size(); i++) {
					adapterInfo = adapterInfoList.get(i);
					adapterDesc = adapterInfo.getDesc();
					for (int j = 0; j < adapterInfo.countIPAddresses(); j++) {
						ipAddrMask = adapterInfo.getIPAddress(j);
						// Element 0 of each entry is the address, and only entries that pass
						// IPAddress.isValid become options.
						if (IPAddress.isValid(ipAddrMask[0])) {
							out.print("<option ");
							// The option whose address equals the configured virtual address is
							// preselected.
							if (serverInfo.getVirtualAddr().equals(ipAddrMask[0])) {
								out.print("selected ");
							}
							OSInfo.OSName	name = OSInfo.getName();
							if (name == OSInfo.OSName.WINDOWS) {
								out.print("value='" + adapterInfo.getIndex() + "'>");
							} else if (name == OSInfo.OSName.LINUX) {
								out.print("value='" + adapterInfo.getName() + "'>");
							}
							out.print(adapterDesc);
							out.print("&nbsp;(");
							out.print(ipAddrMask[0]);
							out.print(")");
							out.printnwl("</option>");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure while listing adapters aborts the page with this message instead of
			// sending a partial form.
			throw new ServletException("Cannot list network interfaces", e);
		}
		out.println("</select>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td>" + Label.VIRTUAL_IPADDR + "</td>");
		out.printnwl("<td><input type='text' size='20' maxLength='15' name='" + FM_VIRTUAL_IP + "' value='" + serverInfo.getVirtualAddr() + "'></td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td>" + Label.SUBNETMASK + "</td>");
		out.printnwl("<td><input type='text' size='20' maxLength='15' name='" + FM_SUBNET_MASK + "' value='" + serverInfo.getVirtualSubnetMask() + "'></td>");
		out.printnwl("</tr>");

		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td class='top'>");
		out.print("<img class='icon' src='images/sync.gif'>");
		out.printnwl(Label.SYNC_SESSION);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<table class='box'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.ADAPTER + "</td>");
		out.printnwl("<td>");
		out.printnwl("<select name='" + FM_SYNC_LOCALIP + "'>");
		for (int i = 0; i < adapterInfoList.size(); i++) {
			adapterInfo = adapterInfoList.get(i);
			adapterDesc = adapterInfo.getDesc();
			for (int j = 0; j < adapterInfo.countIPAddresses(); j++) {
				ipAddrMask = adapterInfo.getIPAddress(j);
				// Addresses equal to the virtual address are left out, so the sync link cannot be
				// put on the address that moves between servers.
				if (!serverInfo.getVirtualAddr().equals(ipAddrMask[0]) && IPAddress.isValid(ipAddrMask[0])) {
					out.print("<option ");
					// The configured sync local address is preselected, compared as a string.
					if (serverInfo.getSyncLocalAddrString().equals(ipAddrMask[0])) {
						out.print("selected ");
					}
					out.print("value='" + ipAddrMask[0] + "'>");
					out.print(adapterDesc);
					out.print("&nbsp;(");
					out.print(ipAddrMask[0]);
					out.print(")");
					out.printnwl("</option>");
				}
			}
		}
		out.printnwl("</select>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.PORT + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='6' name='" + FM_SYNC_PORT + "' value='" + serverInfo.getSyncPort() + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td class='top'>");
		out.print("<img class='icon' src='images/hb.gif'>");
		out.printnwl(Label.HEARTBEAT);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<table class='box'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.ADAPTER + "</td>");
		out.printnwl("<td>");
		out.printnwl("<select name='" + FM_HB_LOCALIP + "'>");
		for (int i = 0; i < adapterInfoList.size(); i++) {
			adapterInfo = adapterInfoList.get(i);
			adapterDesc = adapterInfo.getDesc();
			for (int j = 0; j < adapterInfo.countIPAddresses(); j++) {
				ipAddrMask = adapterInfo.getIPAddress(j);
				// Built the same way as the sync list, but the configured heartbeat local address
				// is preselected.
				if (!serverInfo.getVirtualAddr().equals(ipAddrMask[0]) && IPAddress.isValid(ipAddrMask[0])) {
					out.print("<option ");
					if (serverInfo.getHbLocalAddrString().equals(ipAddrMask[0])) {
						out.print("selected ");
					}
					out.print("value='" + ipAddrMask[0] + "'>");
					out.print(adapterDesc);
					out.print("&nbsp;(");
					out.print(ipAddrMask[0]);
					out.print(")");
					out.printnwl("</option>");
				}
			}
		}
		out.printnwl("</select>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.PORT + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='6' name='" + FM_HB_PORT + "' value='" + serverInfo.getHbPort() + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td>" + Label.INTERVAL + "</td>");
		// maxLength 2 limits interval and timeout to two digits in the browser, so the largest
		// value that can be typed is 99 seconds.
		out.print("<td><input type='text' size='2' maxLength='2' name='" + FM_HB_INTERVAL + "' value='" + serverInfo.getHbInterval() + "'>");
		out.print(Label.SECONDS);
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td>" + Label.RECV_TIMEOUT + "</td>");
		out.print("<td><input type='text' size='2' maxLength='2' name='" + FM_HB_TIMEOUT + "' value='" + serverInfo.getHbTimeout() + "'>");
		out.printnwl(Label.SECONDS);
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");
		// Flushing and closing first makes out.size() count the whole page.
		out.flush();
		out.close();

		// Headers are set before the output stream is taken and written, and they repeat the
		// no-cache meta tags at HTTP level.
		res.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		res.setContentLength(out.size());
		res.setHeader("Pragma", "no-cache");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream	bout = res.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}
}
