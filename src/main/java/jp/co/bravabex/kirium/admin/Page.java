/*
 * Abstract base for every admin console page; each page is a Servlet whose service method the
 * subclass supplies. It gathers the session attribute keys, the form field names and one shared
 * static instance of each common page, so any page can delegate rendering (Menu hands
 * unauthenticated requests to login). The static instances are created once when Page is
 * initialised and are shared by every request that reaches them. The session keys follow the
 * "jp.co.bravabex.kirium.admin.Page#name" pattern, which Menu and ServicePage also use as a
 * literal for the login-user attribute. init stores the ServletConfig that log and
 * getServletConfig later read.
 */
package jp.co.bravabex.kirium.admin;

import jp.co.bravabex.kirium.servlet.Servlet;
import jp.co.bravabex.kirium.servlet.ServletConfig;
import jp.co.bravabex.kirium.servlet.ServletException;

/**
 * Kirium管理ページを表す抽象クラスです。
 * 
 */
public abstract class Page implements Servlet {

    /** セッションスコープ変数『ターゲットディレクトリ』 */
    protected static final String SS_TARGET_DIR = "jp.co.bravabex.kirium.admin.Page#targetDir";
    /** セッションスコープ変数『ドメイン』 */
    protected static final String SS_DOMAIN = "jp.co.bravabex.kirium.admin.Page#domain";
    /** セッションスコープ変数『アカウント』 */
    protected static final String SS_ACCOUNT = "jp.co.bravabex.kirium.admin.Page#account";
    /** セッションスコープ変数『差し出し人アカウント』 */
    protected static final String SS_POST_ACCOUNT = "jp.co.bravabex.kirium.admin.Page#postAccount";
    /** セッションスコープ変数『ML情報』 */
    protected static final String SS_LIST_INFO = "jp.co.bravabex.kirium.admin.Page#listInfo";

    /** ボタン『インデックス』 */
    protected static final String FM_INDEX = "index";
    /** ボタン『ボタン０』 */
    protected static final String FM_BUTTON0 = "button0";
    /** ボタン『ボタン１』 */
    protected static final String FM_BUTTON1 = "button1";
    /** ボタン『ボタン２』 */
    protected static final String FM_BUTTON2 = "button2";
    /** ボタン『ボタン３』 */
    protected static final String FM_BUTTON3 = "button3";
    /** ボタン『ボタン４』 */
    protected static final String FM_BUTTON4 = "button4";
    /** ボタン『ボタン５』 */
    protected static final String FM_BUTTON5 = "button5";
    /** ボタン『ボタン６』 */
    protected static final String FM_BUTTON6 = "button6";
    /** ボタン『ボタン７』 */
    protected static final String FM_BUTTON7 = "button7";
    /** ボタン『ボタン８』 */
    protected static final String FM_BUTTON8 = "button8";
    /** ボタン『ボタン９』 */
    protected static final String FM_BUTTON9 = "button9";
    /** ボタン『ボタン１０』 */
    protected static final String FM_BUTTON10 = "button10";
    /** ボタン『ボタン１１』 */
    protected static final String FM_BUTTON11 = "button11";
    /** ボタン『ボタン１２』 */
    protected static final String FM_BUTTON12 = "button12";
    /** ボタン『ボタン１３』 */
    protected static final String FM_BUTTON13 = "button13";
    /** フォームVO変数『バックトゥ』 */
    protected static final String FM_BACKTO = "backTo";
    /** フォームVO変数『メッセージ』 */
    protected static final String FM_MESSAGE = "message";
    /** フォームVO変数『エラーメッセージ』 */
    protected static final String FM_ERROR_MESSAGE = "errorMessage";

    /** フォームVO変数『エラーバックトゥ』 */
    protected static final String FM_ERROR_BACKTO = "errorBackto";

    /** フォームVO変数『新規差し出し人アカウント』 */
    protected static final String FM_NEW_POSTACCOUNT = "newPostAccount";
    /** フォームVO変数『差し出し人アカウント』 */
    protected static final String FM_POST_ACCOUNT = "postAccount";
    /** フォームVO変数『ファイル』 */
    protected static final String FM_FILE = "file";
    /** フォームVO変数『ネーム』 */
    protected static final String FM_NAME = "name";
    /** フォームVO変数『ファースト』 */
    protected static final String FM_FIRST = "first";
    /** フォームVO変数『ドメイン』 */
    protected static final String FM_DOMAIN = "domain";
    /** フォームVO変数『インターバル』 */
    protected static final String FM_INTERVAL = "interval";
    /** フォームVO変数『ログインユーザ』 */
    protected static final String FM_LOGIN_USER = "loginUser";
    /** フォームVO変数『ログインパスワード』 */
    protected static final String FM_LOGIN_PWD = "loginPwd";
    /** フォームVO変数『パスワード』 */
    protected static final String FM_PASSWORD = "password";
    /** フォームVO変数『新規アカウント』 */
    protected static final String FM_NEW_ACCOUNT = "newAccount";
    /** フォームVO変数『アカウント』 */
    protected static final String FM_ACCOUNT = "account";

    /** ページ『ログインページ』 */
    protected static final Login login = new Login();
    /** ページ『サクセスページ』 */
    protected static final SuccessPage successPage = new SuccessPage();
    /** ページ『エラーページ』 */
    protected static final ErrorPage errorPage = new ErrorPage();
    /** ページ『ウォーニングページ』 */
    protected static final WarningPage warningPage = new WarningPage();
    /** ページ『タイムアウトページ』 */
    protected static final TimeoutPage timeoutPage = new TimeoutPage();
    /** ページ『スケジュールページ』 */
    protected static final SchedulePage schedulePage = new SchedulePage();
    /** ページ『ユーザページ』 */
    protected static final UserPage userPage = new UserPage();
    /** ページ『ユーザ詳細ページ』 */
    protected static final UserDetailPage userDetailPage = new UserDetailPage();
    /** ページ『ユーザバッチページ』 */
    protected static final UserBatchPage userBatchPage = new UserBatchPage();
    /** ページ『ListPage』 */
    protected static final ListPage listPage = new ListPage();
    /** ページ『ListDetailPage』 */
    protected static final ListDetailPage listDetailPage = new ListDetailPage();
    /** ページ『ListBatchPage』 */
    protected static final ListBatchPage listBatchPage = new ListBatchPage();
    /** ページ『ListMemberPage』 */
    protected static final ListMemberPage listMemberPage = new ListMemberPage();
    /** ページ『ListArchivePage』 */
    protected static final ListArchivePage listArchivePage = new ListArchivePage();
    /** ページ『ContentsPage』 */
    protected static final ContentsPage contentsPage = new ContentsPage();
    /** ページ『BasicAuthPage』 */
    protected static final BasicAuthPage basicAuthPage = new BasicAuthPage();
    /** ページ『ArchiveMailPage』 */
    protected static final ArchiveMailPage archiveMailPage = new ArchiveMailPage();
    /** ページ『アーカイブメール一覧ページ』 */
    protected static final ArchiveMailListPage archiveMailListPage = new ArchiveMailListPage();

    /** サーブレットコンフィグ */
    private ServletConfig servletConfig = null;

    /**
     * Pageのインスタンスを生成します。
     */
    protected Page() {
    }

    /**
     * サーブレットを初期化し、ServletConfigオブジェクトを保持します。
     * 
     * @param servletConfig このサーブレットを実行する環境とこのサーブレットに
     *            パラメータを渡す ServletConfigオブジェクト
     * @exception ServletException Servletの実行時にエラーが発生した場合
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        // The config is stored as given with no null check; calling init again replaces it.
        // Because page instances are shared statics, this config is shared by every request served
        // by that instance.
        this.servletConfig = servletConfig;
    }

    /**
     * ログに情報を記録します。
     * 
     * @param msg ログに記録するメッセージ
     */
    protected void log(String msg) {
        // Before init, or after init with null, messages are silently dropped instead of raising
        // an error.
        if (servletConfig != null) {
            servletConfig.log(msg);
        }
    }

    /**
     * 破棄処理です。
     * 
     */
    public void destroy() {

    }

    /**
     * このサーブレットの ServletConfigオブジェクトを返します。
     * 
     * @return このサーブレットのサーブレットインスタンスのコンテキストである ServletConfigオブジェクト
     */
    public ServletConfig getServletConfig() {
        // Returns null until init has been called on this instance.
        return this.servletConfig;
    }
}
