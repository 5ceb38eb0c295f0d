/*
 * A second HttpSession built from the first one's cookie value sees the same attributes. That id
 * is refused with HttpException once its last access is older than the timeout, and invalidate
 * sets the cookie's expiry to 0.
 */
package jp.co.bravabex.kirium.servlet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.http.HttpException;

public class HttpSessionTest {

	@Test
	public void attributesAreSharedByIdUntilTheSessionExpires() throws Exception {
		ServerInfo info = new ServerInfo();
		HttpSession first = new HttpSession(info);
		ArrayList<String> list = new ArrayList<String>();
		first.setAttribute("list", list);
		String id = first.cookie.getValue();
		HttpSession again = new HttpSession(info, id);
		assertSame(list, again.getAttribute("list"));

		// The timeout is in minutes and lastAccess in milliseconds; a timeout of 30 moves it back
		// 31 × 60000 = 1,860,000 ms.
		HttpSession.getSessionManager(info).find(id).lastAccess -= (info.getHttpSessionTimeout() + 1) * 60000L;
		try {
			new HttpSession(info, id);
			fail("expired session was found");
		} catch (HttpException expected) {
		}

		again.invalidate();
		assertEquals(0, again.cookie.getExpires());
	}
}
