/*
 * Serves an admin page that adds or removes mailing list members in bulk from an uploaded CSV
 * file. service first requires an existing session holding a logged-in user, then dispatches on
 * which submit button name the request carries. Add and remove both run controlMembers, which
 * reads the CSV line by line and applies each valid address to the list named by the post account
 * and domain stored in the session; the success page follows, or the error page if anything
 * throws. With no button parameter, printPage renders the upload form, whose buttons post back to
 * this same page.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ListContext;
import jp.co.bravabex.kirium.ListInfo;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.util.Toolkit;

/**
 * このクラスは、CSVファイルによるメンバーの一括加入／脱会のページを表現します。
 */
public final class ListBatchPage extends Page {

	// フォーム要素
	/**
	 * アップロードしたCSVファイル
	 */
	private static final String FM_CSVFILE = "csvFile";
	

	/**
	 * 新しいメーリングリスト・サービス・ローカル管理ページを作成します。
	 */
	protected ListBatchPage() {
		// 何もしない
	}
	
	/**
	 * 本サーブレットが呼び出されたときにサーブレット・コンテナによって呼び出されます。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	 */
	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		// リクエストのキャラクタセットをページのキャラクタセットに設定する。
		request.setCharacterEncoding(Kirium.PAGECHARSET);
		
		// 既存セッションを取得する。既存セッションが無い場合、処理を終了する。
		HttpSession session = request.getSession(false);
		// getSession(false) never creates a session, so an expired or absent session yields null
		// and the timeout page is shown instead.
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		
		// セッションにログイン情報が無い場合、タイムアウトページへ遷移する。(不正なアクセス)
		UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		// A session without the login attribute is treated as not logged in, so no member change
		// can happen.
		if (loginUserInfo == null) {
			timeoutPage.service(request, response);
			return;
		}
		
		// 処理を分岐する。
		if (request.getParameter("button3") != null) {
			// The parameter names match the submit inputs printPage emits: button3 adds, button4
			// removes and button5 goes back.
			addMembers(request, response);
		} else if (request.getParameter("button4") != null) {
			removeMembers(request, response);
		} else if (request.getParameter("button5") != null) {
			back(request, response);
		} else {
			// A request carrying none of those buttons, such as the first visit, just renders the
			// upload form.
			printPage(request, response);
		}
	}

	/**
	 * インポーﾄCSVファイルにマッチしたメンバーを該当のメーリングリストに加入させる。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	 */
	private void addMembers(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// controlMembers rethrows every failure as an IOException, so this catch turns any problem
		// reading the CSV or updating members into a logged error and the error page.
		try {
			// 既存セッションを取得する。既存セッションが無い場合、処理を終了する。
			HttpSession session = request.getSession(false);
			if (session == null) {
				timeoutPage.service(request, response);
				return;
			}
			
			// メンバーの加入制御を行う。
			controlMembers(request, response, true);
			
			// 処理成功のページへ遷移する。
			successPage.service(request, response);
		} catch (Exception e) {
			Kirium.error("ListBatchPage#addMembers:", e);
			errorPage.service(request, response);
		}
	}

	/**
	 * インポーﾄCSVファイルにマッチしたメンバーを該当のメーリングリストから脱会させる。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	 */
	private void removeMembers(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Same flow as addMembers, with add set to false so each row's address is removed.
		try {
			// 既存セッションを取得する。既存セッションが無い場合、処理を終了する。
			HttpSession session = request.getSession(false);
			if (session == null) {
				timeoutPage.service(request, response);
				return;
			}
			
			// メンバーの脱会制御を行う。
			controlMembers(request, response, false);

			// 処理成功のページへ遷移する。
			successPage.service(request, response);
		} catch (Exception e) {
			Kirium.error("ListBatchPage#removeMembers:", e);
			errorPage.service(request, response);
		}
	}

	/**
	 * インポーﾄCSVファイルにマッチしたメンバーを脱会／該当のメーリングリストに加入させる。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @param add true:加入する/false:脱会する
	 * @exception IOException 処理で問題が発生した場合
	 */
	private void controlMembers(HttpServletRequest request, HttpServletResponse response, boolean add)
			throws IOException
	{
		try {
			// 既存セッションを取得する。既存セッションが無い場合、処理を終了する。
			HttpSession session = request.getSession(false);
			if (session == null) {
				timeoutPage.service(request, response);
				return;
			}
			
			KiriumConfig config = request.getKiriumConfig();
			
			// メーリングリスト・サービスを取得する。
			ListContext listContext = config.getListContext();
			
			// セッションに記録されている投稿用アカウントを取得する。
			String postAccount = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#postAccount");
			// These two session values identify the target list; when getListInfo returns null for
			// them, the file is never read and the method returns without error, so the caller
			// still shows the success page.
			String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
			
			// アップロードしたCSVファイルを取得する。
			File csvFile = request.getFile(ListBatchPage.FM_CSVFILE);
			
			// CSVの文字コードはUTF-8と仮定してみる。
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), "UTF-8"));
			String line;
			// One builder holds each row's permission string and is emptied after every addMember,
			// so it serves the whole file.
			StringBuilder buf = new StringBuilder(2);
			
			// メーリングリストを取得する。
			ListInfo listInfo = listContext.getListInfo(postAccount, domain);
			if (listInfo != null) {
				while((line = in.readLine()) != null) {
					String mailaddr = null;
					String permission = null;
					
					// CSVのデータを分析する。
					String[] tokens = Toolkit.splitCSV(line);
					// Only the first field (address) and, when adding, the second field
					// (permissions) are used; further columns are ignored.
					if (tokens.length < 1) {
						continue;
					}
					mailaddr = tokens[0].trim();
					// Invalid addresses are logged and skipped, so one bad row does not stop the
					// rest of the file.
					if(MailAddress.isValid(mailaddr) == false){
						super.log("ListBatchPage#controlMembers: Ignored invalid address (" + mailaddr + ")");
						continue;
					}
					if (add) {
						if (tokens.length >= 2) {
							// The second column is lowercased and searched for the letters r and w
							// anywhere, and the result is always built in the order r then w; for
							// example "WR" gives "rw", and "write" also gives "rw" because it
							// contains an r.
							permission = tokens[1].trim().toLowerCase();
							int readAttr = permission.indexOf("r");
							int postAttr = permission.indexOf("w");
							if (readAttr != -1) {
								buf.append("r");
							}
							if (postAttr != -1) {
								buf.append("w");
							}
							// A second column containing neither letter, such as "x" or an empty
							// field, falls back to "d".
							if (readAttr == -1 && postAttr == -1) {
								buf.append("d");
							}
						} else {
							// Rows that hold only an address are added with the default "d".
							buf.append("d");
						}
						listInfo.addMember(mailaddr, buf.toString());
						buf.delete(0, buf.length());
					} else {
						// Removal ignores any permission column.
						listInfo.removeMember(mailaddr);
					}
				}
				// The reader is closed here, once the last line has been read.
				in.close();
			}
		} catch (Exception e) {
			Kirium.error("ListBatchPage#controlMembers:", e);
			// The cause is logged here and only its message travels up, where the caller logs
			// again and shows the error page.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * 一つ前の画面に戻る。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	 */
	private void back(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Going back hands the request to the list detail page, matching the hidden backTo value
		// in the form.
		listDetailPage.service(request, response);
	}
	
	/**
	 * メンバーの一括加入／脱会を行うページを出力します。
	 * @param request リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	*/
	private void printPage(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// セッションを取得する。セッションが無い場合、処理を終了する。
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		
		// 可変長データ出力ストリームを作成する。
		DataByteOutputStream out = new DataByteOutputStream(2560);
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
		// checkValue blocks submission when no file is chosen, otherwise it asks for confirmation
		// with the button's label placed before Label.ASK.
		out.printnwl("function checkValue(action){");
		out.printnwl("  if(document.form1." + ListBatchPage.FM_CSVFILE + ".value == ''){");
		out.printnwl("    return false;");
		out.printnwl("  }");
		out.printnwl("  return confirm(action+'" + Label.ASK + "');");
		out.printnwl("}");
		out.printnwl("</script>");
		out.printnwl("</head>");
		out.printnwl("<body>");
		out.printnwl("<div class='container'>");
		// Multipart encoding is needed so the file input is uploaded and can be fetched with
		// request.getFile under the same field name.
		out.printnwl("<form name='form1' method='POST' action='ListBatchPage.class' enctype='multipart/form-data'>");
		out.printnwl("<input type='hidden' name='backTo' value='ListDetailPage.class'>");
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='2'>");
		out.printnwl("<input type='submit' name='button3' value='" + Label.ADD + "' onClick=\"return checkValue('" + Label.ADD + "')\">");
		out.printnwl("<input type='submit' name='button4' value='" + Label.REMOVE + "' onClick=\"return checkValue('" + Label.REMOVE + "')\">");
		// The back button has no checkValue handler, so it submits even when no file is chosen.
		out.printnwl("<input type='submit' name='button5' value='" + Label.BACK + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td width='150'><img class='icon' src='images/csv.gif'>CSV" + Label.FILE + "</td>");
		out.printnwl("<td><input type='file' size='45' name='" + ListBatchPage.FM_CSVFILE + "' value=''></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td colspan='2'>");
		out.printnwl("<img class='icon' src='images/comment.gif'><font class='tips'>" + Label.BATCH_TIPS1 + "</font><br/>");
		out.printnwl("<img class='icon' src='images/comment.gif'><font class='tips'>" + Label.BATCH_TIPS2 + "</font>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");
		out.flush();
		out.close();
		
		response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		// The length comes from the buffered bytes; the no-cache headers repeat the meta tags for
		// clients that read only headers.
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream bout = response.getOutputStream();
		// The whole page is written in one call from the buffered byte array.
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}
}
