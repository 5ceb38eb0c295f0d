/*
 * Loads the mailing-list definitions from kirium.list into the per-domain maps inherited from
 * DomainContext, and writes them back on store(). Incoming list mail then goes down one of two
 * paths: openList() checks posting and MIME rules, rewrites the subject, archives the post and
 * queues one copy per reading member; command() reads the first body line and dispatches list,
 * get, subscribe or unsubscribe to the private proc methods. An instance built with a permission
 * level is only a wrapper: each public method checks that level with
 * KiriumConfig.checkLevelPermission and then forwards to the wrapped instance, which holds the
 * data.
 */
package jp.co.bravabex.kirium;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.kirium.admin.ListArchiveRecord;
import jp.co.bravabex.kirium.admin.MemberRecord;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.security.NoPermissionException;
import jp.co.bravabex.util.IgnoreCaseMap;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.XMLDocument;
import jp.co.bravabex.util.coder.Base64Exception;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * KiriumML のリストに関する操作 API の実装クラスです。
 */
public final class ListContext extends DomainContext {
    /* ユーザーコマンド */
    // リストアーカイブファイル一覧を取得する
    private static final String CMD_LIST = "list";
    // リストアーカイブファイルを取得する
    private static final String CMD_GET = "get";
    // リストへの登録を申請する
    private static final String CMD_SUBSCRIBE = "subscribe";
    // リストからの削除を申請する
    private static final String CMD_UNSUBSCRIBE = "unsubscribe";

    /* kirium.list のタグ名 */
    private static final String KIRIUM = "kirium";
    /**
     * The same tag and attribute names are used by the constructor when parsing and by store()
     * when writing, so renaming one changes the file format in both directions.
     */
    private static final String LIST = "list";
    private static final String ACCOUNT = "account";
    private static final String DOMAIN = "domain";
    private static final String MANAGER = "manager";
    private static final String NAME = "name";
    private static final String DENYENTERS = "denyEnters";
    private static final String MAIL = "mail";
    private static final String RULE = "rule";
    private static final String POST = "post";
    private static final String READ = "read";
    private static final String ENTRY = "entry";
    private static final String FILE = "file";
    private static final String HTML = "html";
    private static final String SUBJECT = "subject";
    private static final String RE_ERASE = "reErase";
    private static final String NUMBERING = "numbering";
    private static final String BEGINNUMBER = "beginNumber";
    private static final String REPLYTO = "replyto";
    private static final String MEMBER = "member";
    private static final String DEFAULTPOST = "defaultPost";
    private static final String DEFAULTSUBSCRIPTION = "defaultSubscription";

    /** kirium.list のインスタンス */
    private File xmlFile;
    /** サーバー情報に関連する操作の実装クラス */
    private ServerInfo serverInfo;

    /**
     * Delegate used only by a wrapper. permLevel stays -1 for an instance that owns the data and
     * holds the level otherwise. A wrapper leaves xmlFile and serverInfo unset, which is harmless
     * because every public method forwards before touching them.
     */
    private ListContext listContext;
    // パーミッションレベル
    private int permLevel = -1;

    /**
     * 指定されたファイルで ListContext を生成します。
     *
     * @param confDir kirium のホームディレクトリ
     * @throws IOException XML ファイルの読み込みに失敗した場合
     * @throws ParserConfigurationException XML 設定に異常があった場合
     * @throws SAXException XML 解析中のエラー
     * @throws SAXParseException XML 解析中のエラー
     * @throws SecurityException 制限されたプロパティが設定されている場合
     * @throws TransformerConfigurationException kirium.domain に異常がある場合
     */
    public ListContext (File confDir) throws IOException,
            ParserConfigurationException, SAXException, SAXParseException,
            SecurityException, TransformerConfigurationException {

        // The superclass is built first so that getServerInfo() and the per-domain list maps used
        // by addList() exist before any list is registered.
        super(confDir);
        // The permission check runs before any file is read, so a caller without permission gets a
        // SecurityException and nothing is loaded.
        KiriumConfig.checkPermission();

        serverInfo = super.getServerInfo();

        // These locals collect one list element's values; they are reset again for each list
        // element below.
        String account = null;
        String domain = null;
        String manager = null;
        boolean isReplyToSender = false;
        String listName = null;
        String postRule = null;
        String readRule = null;
        String entryRule = null;
        String fileRule = null;
        String htmlRule = null;
        String reErase = null;
        String numbering = null;
        String beginNumber = null;
        String defaultPost = null;
        String defaultSubscription = null;

        // The list definitions always come from a file named kirium.list directly inside confDir;
        // store() later writes to this same path.
        xmlFile = new File(confDir + File.separator + "kirium.list");

        XMLDocument xml = new XMLDocument();
        Document document = xml.read(xmlFile);
        // If the document cannot be read, or its first child is not the kirium element, the
        // constructor returns with no lists registered instead of throwing.
        if (document == null)
            return;

        Node rootNode = document.getFirstChild();
        String name = rootNode.getNodeName();
        if (!(name.equals(KIRIUM))) {
            System.err.println("#ERROR: kirium.list is invalid");
            return;
        }

        NodeList listNodeList = rootNode.getChildNodes();
        for (int i = 0; i < listNodeList.getLength(); i++) {
            Node listNode = listNodeList.item(i);
            if (listNode.getNodeType() != Node.ELEMENT_NODE)
                continue;
            name = listNode.getNodeName();
            if (name.equals(LIST)) {
                ArrayList<String> denyAddrList = new ArrayList<String>();
                // Resetting every value here keeps a setting from one list element from leaking
                // into the next list that omits that element.
                account = null; domain = null; manager = null;
                isReplyToSender = false; listName = null;
                postRule = null; readRule = null; entryRule = null;
                fileRule = null; htmlRule = null;
                reErase = null; numbering = null; beginNumber = null;
                defaultPost = null; defaultSubscription = null;
                NodeList nodeList = listNode.getChildNodes();
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Node node = nodeList.item(j);
                    if (node.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    name = node.getNodeName();
                    if (name.equals(ACCOUNT)) {
                        account = xml.getValue(node);
                    } else if (name.equals(DOMAIN)) {
                        domain = xml.getValue(node);
                    } else if (name.equals(MANAGER)) {
                        manager = xml.getValue(node);
                    } else if (name.equals(NAME)) {
                        listName = xml.getValue(node);
                    } else if (name.equals(DENYENTERS)) {
                        NodeList subNodeList = node.getChildNodes();
                        for (int k = 0; k < subNodeList.getLength(); k++) {
                            Node subNode = subNodeList.item(k);
                            if (subNode.getNodeType() != Node.ELEMENT_NODE)
                                continue;
                            // Only mail children of denyEnters are collected; text and other
                            // elements inside it are ignored.
                            if (subNode.getNodeName().equals(MAIL))
                                denyAddrList.add(xml.getValue(subNode));
                        }
                    } else if (name.equals(REPLYTO)) {
                        // Only the exact text sender turns reply-to-sender on; any other text,
                        // including ml as written by store(), leaves it false.
                        isReplyToSender =
                                "sender".equals(xml.getValue(node));
                    } else if (name.equals(MEMBER)) {
                        // The member element's defaultPost and defaultSubscription attributes are
                        // stored as raw strings; a missing attribute leaves null for the ListInfo
                        // setters.
                        defaultPost =
                                xml.getAttribute(node, DEFAULTPOST);
                        defaultSubscription =
                                xml.getAttribute(node, DEFAULTSUBSCRIPTION);
                    } else if (name.equals(RULE)) {
                        postRule = xml.getAttribute(node, POST);
                        readRule = xml.getAttribute(node, READ);
                        entryRule = xml.getAttribute(node, ENTRY);
                        fileRule = xml.getAttribute(node, FILE);
                        htmlRule = xml.getAttribute(node, HTML);
                    } else if (name.equals(SUBJECT)) {
                        reErase = xml.getAttribute(node, RE_ERASE);
                        numbering = xml.getAttribute(node, NUMBERING);
                        beginNumber = xml.getAttribute(node, BEGINNUMBER);
                    }
                }
                // A list element lacking any of account, domain or manager is skipped silently. A
                // later element with the same account and domain replaces the earlier one through
                // addList.
                if ((account != null) && (domain != null) &&
                        (manager != null)) {
                    ListInfo listInfo =
                            new ListInfo(account, domain, manager, serverInfo);
                    listInfo.setName(listName);
                    listInfo.setDenyAddrList(denyAddrList);
                    listInfo.setReplyToSender(isReplyToSender);
                    listInfo.setDefaultPost(defaultPost);
                    listInfo.setDefaultRead(defaultSubscription);
                    // Post and read become open only for the value open, and entry becomes
                    // automatic only for auto, compared ignoring case; every other value, or a
                    // missing attribute, keeps the ListInfo default.
                    if ((postRule != null) &&
                            postRule.equalsIgnoreCase("open"))
                        listInfo.setOpenPost(true);
                    if ((readRule != null) &&
                            readRule.equalsIgnoreCase("open"))
                        listInfo.setOpenRead(true);
                    if ((entryRule != null) &&
                            entryRule.equalsIgnoreCase("auto"))
                        listInfo.setAutoEntry(true);
                    // The file, html, subject and beginNumber attributes pass through as strings,
                    // matching the true/false and number text that store() writes.
                    listInfo.setFilePermitted(fileRule);
                    listInfo.setHtmlPermitted(htmlRule);
                    listInfo.setReErase(reErase);
                    listInfo.setNumbering(numbering);
                    listInfo.setBeginNumber(beginNumber);
                    // addList also creates the list's directory; if the domain has no list map the
                    // list is dropped.
                    addList(listInfo);
                }
            }
        }
    }
    /**
     * Wrapper constructor: it shares no maps of its own and routes every public call through the
     * level check to listContext.
     */
    public ListContext (ListContext listContext, int level) {
        super(level);
        this.listContext = listContext;
        this.permLevel = level;
    }
    /**
     * KiriumML のリスト定義を保存します。
     *
     * @throws IOException XML ファイルの読み込みに失敗した場合
     * @throws ParserConfigurationException XML 設定に異常があった場合
     * @throws SAXException XML 解析中のエラー
     * @throws SAXParseException XML 解析中のエラー
     * @throws TransformerException XML の書き出しに失敗した場合
     */
    public final synchronized void store ()
            throws IOException, ParserConfigurationException,
                   SAXException, SAXParseException, TransformerException {

        // A wrapper needs Lstore permission and then saves the wrapped instance's data.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lstore", "do", permLevel);
            this.listContext.store();
            return;
        }
        XMLDocument xml = new XMLDocument();
        Document document = xml.newDocument();
        Element rootNode = document.createElement(KIRIUM);

        // The document is rebuilt from the in-memory maps, covering every domain and every
        // account, so lists added or removed since loading are reflected and nothing from the old
        // file is kept.
        String domainNames[] = super.listDomainNames();
        for (int i = 0; i < domainNames.length; i++) {
            String accounts[] = listAccounts(domainNames[i]);
            for (int j = 0; j < accounts.length; j++) {
                ListInfo listInfo =
                        getListInfo(accounts[j], domainNames[i]);

                Element listNode = document.createElement(LIST);

                Element accountNode = document.createElement(ACCOUNT);
                Text accountText = document.createTextNode(accounts[j]);
                accountNode.appendChild(accountText);
                listNode.appendChild(accountNode);

                Element domainNode = document.createElement(DOMAIN);
                Text domainText =
                        document.createTextNode(domainNames[i]);
                domainNode.appendChild(domainText);
                listNode.appendChild(domainNode);

                String manager = listInfo.getManager();
                Element managerNode = document.createElement(MANAGER);
                Text managerText = document.createTextNode(manager);
                managerNode.appendChild(managerText);
                listNode.appendChild(managerNode);

                String name = listInfo.getName();
                Element nameNode = document.createElement(NAME);
                Text nameText = document.createTextNode(name);
                nameNode.appendChild(nameText);
                listNode.appendChild(nameNode);

                // The denyEnters element is attached only when the deny list has at least one
                // address; with an empty list no denyEnters element is written, which the
                // constructor reads back as an empty list.
                Element denyEntersNode =
                        document.createElement(DENYENTERS);
                ArrayList<String> denyAddrList =
                        listInfo.getDenyAddrList();
                for (int k = 0; k < denyAddrList.size(); k++) {
                    Element mailNode =
                            document.createElement(MAIL);
                    Text mailText = document.createTextNode(
                            denyAddrList.get(k));
                    mailNode.appendChild(mailText);
                    denyEntersNode.appendChild(mailNode);
                    listNode.appendChild(denyEntersNode);
                }

                // Rules are written as open/close and auto/manual so that the constructor's
                // equalsIgnoreCase tests on open and auto read them back.
                Element ruleNode = document.createElement(RULE);
                if (listInfo.isOpenPost())
                    ruleNode.setAttribute(POST, "open");
                else
                    ruleNode.setAttribute(POST, "close");
                if (listInfo.isOpenRead())
                    ruleNode.setAttribute(READ, "open");
                else
                    ruleNode.setAttribute(READ, "close");
                if (listInfo.isAutoEntry())
                    ruleNode.setAttribute(ENTRY, "auto");
                else
                    ruleNode.setAttribute(ENTRY, "manual");
                // file and html are written as the text true or false, the form the constructor
                // hands back to setFilePermitted and setHtmlPermitted.
                ruleNode.setAttribute(FILE, Boolean.toString(
                        listInfo.isFilePermitted()));
                ruleNode.setAttribute(HTML, Boolean.toString(
                        listInfo.isHtmlPermitted()));
                listNode.appendChild(ruleNode);

                Element subjectNode = document.createElement(SUBJECT);
                subjectNode.setAttribute(RE_ERASE, Boolean.toString(
                        listInfo.isReErase()));
                subjectNode.setAttribute(NUMBERING, Boolean.toString(
                        listInfo.isNumbering()));
                subjectNode.setAttribute(BEGINNUMBER, Integer.toString(
                        listInfo.getBeginNumber()));
                listNode.appendChild(subjectNode);

                // Reply-to is written as sender or ml; only sender is treated as true on reload.
                Element replytoNode = document.createElement(REPLYTO);
                Text replytoText = document.createTextNode(
                        listInfo.isReplyToSender() ? "sender" : "ml");
                replytoNode.appendChild(replytoText);
                listNode.appendChild(replytoNode);

                Element memberNode = document.createElement(MEMBER);
                memberNode.setAttribute(DEFAULTPOST, Boolean.toString(
                        listInfo.isDefaultPost()));
                memberNode.setAttribute(DEFAULTSUBSCRIPTION,
                        Boolean.toString(listInfo.isDefaultSubscription()));
                listNode.appendChild(memberNode);

                rootNode.appendChild(listNode);
            }
        }

        document.appendChild(rootNode);

        // The current file is copied to a name ending in ~ before writing. On success the copy is
        // deleted; on an IOException it is copied back over the half-written file, deleted, and
        // the exception rethrown, so a failed write leaves the previous definitions in place.
        File backFile = new File(xmlFile + "~");
        Toolkit.fcopy(xmlFile, backFile);
        try {
            xml.write(xmlFile, document, Kirium.PAGECHARSET);
            backFile.delete();
        } catch (IOException e) {
            Toolkit.fcopy(backFile, xmlFile);
            backFile.delete();
            throw e;
        }
    }
    /**
     * このドメインでリスト定義の数を返します。
     *
     * @param domain ドメイン名
     * @return リスト定義の数
     */
    public final int countList(String domain) {
        // With domain unknown to DomainContext, getListMap yields null and the count is 0.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Llist", "count", permLevel);
            return this.listContext.countList(domain);
        }
        IgnoreCaseMap listMap = getListMap(domain);
        if (listMap == null)
            return 0;
        return listMap.size();
    }
    /**
     * 指定された管理者の管理リストの数を返します。
     *
     * @param manager 管理者
     * @param domain 対象ドメイン
     * @return 指定された管理者の管理リストの数
     */
    public final int countList(String manager, String domain) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Llist", "count", permLevel);
            return this.listContext.countList(manager, domain);
        }
        // Counts lists whose manager matches ignoring case, by looking up the ListInfo for each
        // account name returned by listAccounts.
        int count = 0;
        String[] accounts = listAccounts(domain);
        IgnoreCaseMap listMap = getListMap(domain);
        for (int i = 0; i < accounts.length; i++) {
            ListInfo listInfo = (ListInfo) listMap.get(accounts[i]);
            if (manager.equalsIgnoreCase(listInfo.getManager())) {
                ++count;
            }
        }
        return count;
    }
    /**
     * ListInfo インスタンスを ListContext に登録します。
     *
     * @param listInfo ListInfo インスタンス
     */
    public final void addList(ListInfo listInfo) {
        // A wrapper checks Llist add permission and registers the list in the wrapped instance.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Llist", "add", permLevel);
            this.listContext.addList(listInfo);
        } else {
            String domain = listInfo.getDomain();
            String account = listInfo.getAccount();
            IgnoreCaseMap listMap = getListMap(domain);
            // An unknown domain means no map, so the list is ignored without error.
            if (listMap == null)
                return;
            listMap.put(account, listInfo);
            // The list directory from ServerInfo is created as soon as the list is registered, so
            // archives can be written into it later.
            Toolkit.mkdirs(serverInfo.getListDirectory(domain, account));
        }
    }
    /**
     * ListInfo インスタンスを ListContext から削除します。
     *
     * @param account 削除するリストのアカウント名
     * @param domain リストのドメイン名
     * @throws IOException ファイルまたはディレクトリの削除に失敗した場合
     */
    public final void removeList(String account, String domain)
            throws IOException {
        // Removal drops the map entry first and then deletes the list's directory tree; if rmdirs
        // throws, the list is already gone from memory.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Llist", "remove", permLevel);
            this.listContext.removeList(account, domain);
        } else {
            IgnoreCaseMap listMap = getListMap(domain);
            if (listMap == null)
                return;
            listMap.remove(account);
            Toolkit.rmdirs(serverInfo.getListDirectory(domain, account));
        }
    }
    /**
     * 指定されたアカウント名、ドメイン名の ListInfo を取得します。
     *
     * @param account リストのアカウント名
     * @param domain リストのドメイン名
     * @return ListInfo のインスタンス
     */
    public final ListInfo getListInfo(String account, String domain) {
        // Returns null both for an unknown domain and for an unknown account.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LlistInfo", "get", permLevel);
            return this.listContext.getListInfo(account, domain);
        }

        IgnoreCaseMap listMap = getListMap(domain);
        if (listMap == null)
            return null;
        return (ListInfo) listMap.get(account);
    }
    /**
     * 指定されたドメインのリストアカウント名を配列に格納して返します。
     *
     * @param domain リストのドメイン名
     * @return リストアカウント名の配列
     */
    public final String[] listAccounts(String domain) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Laccounts", "list", permLevel);
            return this.listContext.listAccounts(domain);
        }

        // A null domain yields an empty array, but a domain with no list map yields null, so
        // callers must handle both.
        if (domain == null)
            return new String[0];
        IgnoreCaseMap listMap = getListMap(domain);
        if (listMap == null)
            return null;
        return listMap.keys();
    }
    /**
     * アカウント名、ドメイン名の ListInfo が存在するかどうかを返します。
     *
     * @param account リストのアカウント名
     * @param domain リストのドメイン名
     * @return アカウント名、ドメイン名の ListInfo が存在するなら true
     */
    public final boolean exists(String account, String domain) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lexists", "is", permLevel);
            return this.listContext.exists(account, domain);
        }

        IgnoreCaseMap listMap = getListMap(domain);
        if (listMap == null)
            return false;
        return listMap.containsKey(account);
    }
    /**
     * 指定されたメールアドレスが KiriumList のドメインに存在する  ML
     *（MLアドレスの末尾が -ML）のものであるかどうを返します。
     *
     * @param address メールアドレス
     * @return 指定されたメールアドレスが KiriumList のドメインに存在するML
     *（MLアドレスの末尾が -ML）のものであるならtrue
     */
    public final boolean isMLAddress(String address) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LmlAddress", "is", permLevel);
            return this.listContext.isMLAddress(address);
        }

        if (address == null)
            return false;

        // The address counts as a list address when its account part ends in -ml in any case and
        // its domain is local; for example an account of news-ML qualifies.
        String account = MailAddress.getAccount(address);

        // ML アドレスは語尾が"-ML"という制約
        if (account.toLowerCase().endsWith("-ml") &&
                super.isLocalDomain(address))
            return true;
        else
            return false;
    }
    /**
     * ユーザーコマンドを処理します。
     *
     * @param mail 処理対象のメール
     * @return 処理を実行したなら true
     * @throws NoPermissionException メール内容が禁止された実行条件を満たす場合
     * @throws Exception メール内容が不正な場合
     */
    public boolean command(Mail mail)
            throws NoPermissionException, Exception {
        // A wrapper checks Lcommand permission before forwarding the whole mail.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lcommand", "do", permLevel);
            return this.listContext.command(mail);
        }

        try {
            // ヘッダ部を空行まで読み飛ばす
            String line = null;
            // The header ends at the first empty line; everything up to and including it is
            // skipped.
            while ((line = mail.readLine()) != null)
                if (line.length() == 0)
                    break;

            // 処理対象の行が現れるまで読み進める
            while ((line = mail.readLine()) != null) {
                // Blank and whitespace-only body lines are skipped; only the first non-blank line
                // is treated as the command, and later lines are never read.
                line = line.trim();
                if (line.length() != 0)
                    break;
            }
            if (line == null)
                return false;

            // 行の文字列を配列に格納
            String tokens[] = line.split(" ++");
            if ((tokens == null) || (tokens.length < 1))
                return false;

            // The line is split on runs of spaces; for get 1-3 the command is get and the argument
            // is 1-3. Any tokens after the second are ignored.
            String command = tokens[0];

            String argument = null;
            if ((tokens.length >= 2) && (tokens[1] != null))
                argument = tokens[1];

            // コマンド名を元に処理を振り分ける
            if (command.equalsIgnoreCase(CMD_LIST))
                procList(mail);
            else if (command.equalsIgnoreCase(CMD_GET))
                procGet(mail, argument);
            else if (command.equalsIgnoreCase(CMD_SUBSCRIBE))
                procSubscribe(mail);
            else if (command.equalsIgnoreCase(CMD_UNSUBSCRIBE))
                procUnsubscribe(mail);
            else
                return false;

            // true means a known command was handled; no usable body line or an unknown command
            // returns false.
            return true;

        } catch (NoPermissionException e) {
            throw e;
        } catch (Exception e) {
            Kirium.error("ListContext#command:", e);
            throw e;
        }
    }
    /**
     * リストへの投稿メールをアーカイブし、リストのメンバーに配信します。
     *
     * @param mail リストへの投稿メール
     * @throws NoPermissionException リストに対する操作権限がない場合
     */
    public final void openList(Mail mail) throws NoPermissionException {
        // A wrapper checks Llist open permission before forwarding the post.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Llist", "open", permLevel);
            this.listContext.openList(mail);
            return;
        }

        String mimeTypeList[] = null;

        try {
            // キューの情報を設定する
            MailHeader header = mail.getHeader();
            // X-Sender and X-Receiver give the poster and the list address; the list is looked up
            // from the receiver's account and domain.
            String sender = (String) header.getHeader("X-Sender");
            String receiver = (String) header.getHeader("X-Receiver");

            String account = MailAddress.getAccount(receiver);
            String domain = MailAddress.getDomain(receiver);

            ListInfo listInfo = getListInfo(account, domain);
            // A post to an unknown list, or to a list with no members, is dropped silently without
            // archiving.
            if ((listInfo == null) || (listInfo.getMemberCount() == 0))
                return;

            MemberRecord r = null;
            String addr = null;
            String attr = null;

            // リストの投稿制限
            if (listInfo.isOpenPost() == false) {
                // On a closed list, a poster who is not a member has no record and therefore a
                // null attribute, so the post is refused.
                r = listInfo.getMember(sender);
                if (r != null)
                    attr = r.getAttribute();

                // A w in the attribute always allows posting. Without w, a d allows it only when
                // the list's defaultPost is on, and any other attribute is refused. For example,
                // attribute d with defaultPost off is refused.
                boolean isException = false;
                if (attr == null) {
                    isException = true;
                } else if (attr.indexOf("w") == -1) {
                    if (attr.indexOf("d") != -1) {
                        if (listInfo.isDefaultPost() == false)
                            isException = true; 
                    } else {
                        isException = true;
                    }
                } 

                // Rejections are reported as NoPermissionException carrying both addresses from
                // formatMsg.
                if (isException) {
                    throw new NoPermissionException(formatMsg(
                            "No post permission", receiver, sender));
                }
            }

            // 許可・不許可マイム
            boolean isFilePermitted = listInfo.isFilePermitted();
            boolean isHtmlPermitted = listInfo.isHtmlPermitted();

            // MIME types are read only when HTML or attachments are restricted; a mail whose types
            // cannot be determined is then refused outright.
            if ((isHtmlPermitted == false) || (isFilePermitted == false)) {
                mimeTypeList = mail.getMimeType();
                if (mimeTypeList == null) {
                    throw new NoPermissionException(formatMsg(
                            "Ignored mail without MIME type",
                            receiver, sender));
                }
            }

            // Any text/html part, in any case, rejects the whole post when HTML is not permitted.
            if (isHtmlPermitted == false) {
                for (int i = 0; i < mimeTypeList.length; i++)
                    if (mimeTypeList[i].equalsIgnoreCase("text/html")) {
                        throw new NoPermissionException(formatMsg(
                                "Ignored HTML-type mail",
                                receiver, sender));
                    }
            }

            // Attachments are detected only by multipart/mixed appearing in the top-level
            // Content-Type header.
            if (isFilePermitted == false) {
                String type = (String) header.getHeader("Content-Type");
                if ((type != null) &&
                        (type.indexOf("multipart/mixed") != -1)) {
                    throw new NoPermissionException(formatMsg(
                            "Ignored attached file mail",
                            receiver, sender));
                }
            }

            // Read once here so that every delivery batch below applies the same
            // default-subscription rule.
            boolean isDefaultRead = listInfo.isDefaultSubscription();
            // 必要に応じて以下の処理を行う
            // - 件名行の Re: を削除
            // - 件名行に [リスト名:番号] を付加
            String subject = (String) header.getHeader("Subject");
            String listName = listInfo.getName();

            // Holding the ListInfo lock across subject rewriting, numbering and addMail keeps the
            // number in a subject and the archive order consistent when several posts reach the
            // same list at once.
            synchronized (listInfo) {
                boolean isSubjectUpdated = false;

                // 件名行の Re: を削除
                if (listInfo.isReErase() && (subject != null)) {
                    // The subject may be folded across CRLF lines; only the first line is decoded,
                    // stripped of its Re prefix by eraseRe and encoded again.
                    String temp[] = subject.split("\r\n");
                    try {
                        // If decoding or encoding fails, the error is logged and the first line is
                        // kept unchanged, so the post still goes out.
                        temp[0] = MailHeader.encode(
                                ListContext.eraseRe(MailHeader.decode(temp[0])),
                                Kirium.MAILCHARSET);
                    } catch (Exception e) {
                        Kirium.error("ListContext#eraseRe:", e);
                    }

                    StringBuilder buf = new StringBuilder(128);
                    buf.append(temp[0]);
                    // Each continuation line is kept as a folded header line, with a tab added
                    // when it does not already start with a space or tab.
                    for (int i = 1; i < temp.length; i++) {
                        buf.append("\r\n");
                        if ((temp[i].startsWith(" ") == true) ||
                                (temp[i].startsWith("\t") == true))
                            ;
                        else
                            buf.append("\t");
                        buf.append(temp[i]);
                   }

                    subject = buf.toString();
                    isSubjectUpdated = true;
                }

                // 件名行に [リスト名:番号] を付加
                if (listInfo.isNumbering()) {
                    // The number shown is getIndex() plus beginNumber; for example an index of 4
                    // with beginNumber 1 gives 5 and a tag such as [name:00005].
                    long number = listInfo.getIndex();
                    int beginNumber = listInfo.getBeginNumber();
                    number += beginNumber;
                    subject = attachNamedIndex(listName, subject, number);
                    isSubjectUpdated = true;
                }

                // The header is saved only when it was actually changed.
                if (isSubjectUpdated) {
                    header.setHeader("Subject", subject);
                    mail.saveChanges();
                }

                // The post is archived with its rewritten subject, so archive copies and delivered
                // copies match.
                listInfo.addMail(mail);
            }

            // 投稿メールのコピー配信（ローカルでの配信をすべて行います）
            int index = 1;
            // Members are fetched in batches of 1000, starting at index 1 and advancing by the
            // batch size, until an empty batch ends the loop.
            int count = 0;
            File queueDir = serverInfo.getQueueDirectory();

            // Copies are only queued here; each member receives one queue file built from the
            // archived post.
            while (true) {
                ArrayList memberList =
                        listInfo.getNextMembers(index, 1000);
                count = memberList.size();
                if (count == 0) {
                    break;
                }

                for (int i = 0; i < count; i++) {
                    r = (MemberRecord) memberList.get(i);
                    addr = r.getMailAddress();

                    attr = r.getAttribute();
                    // A member is skipped when it has no attribute, or has no r and is not covered
                    // by d together with default subscription. For example, attribute d gets a
                    // copy only when defaultSubscription is on; attribute rw always gets one.
                    if ((attr == null) || 
                         ((attr.indexOf("r") == -1) && 
                          ((isDefaultRead == false) || 
                           (attr.indexOf("d") == -1)))) {
                        continue;
                    }

                    // Each copy gets its own clone of the header so that setting X-Receiver for
                    // one member does not affect the others.
                    MailHeader h = 
                            (MailHeader) header.clone();

                    // ヘッダを、個別送信用に書き換え
                    h.setHeader("X-Receiver", addr);
                    if (listInfo.isReplyToSender()) {
                        h.setHeader("Reply-To", sender);
                    } else {
                        h.setHeader("Reply-To", receiver);
                    }

                    // The copy is written into the server's queue directory and closed right away.
                    Mail m = mail.copy(h, queueDir);
                    m.close();
                }

                // A half-second pause between batches of 1000 spreads the queue writes of large
                // lists over time.
                Thread.sleep(500);
                index += count;
            }

        } catch (NoPermissionException e) {
            // Permission failures are rethrown to the caller; any other failure, including one
            // midway through delivery, is only logged, so copies already queued stay queued.
            throw e;
        } catch (Exception e) {
            Kirium.error("ListContext#openList:", e);
        }
    }

    // "Re:" を件名行から削除するためのメソッド
    // to Re:,RE:,re: etc.
    private static String eraseRe (String subject) {
        // Removal works only when the trimmed subject starts with re followed by a space, a colon
        // or an open bracket, in any case; other subjects come back trimmed but otherwise
        // unchanged.
        subject = subject.trim();
        String lowerSubject = subject.toLowerCase();
        if ((lowerSubject.startsWith("re ") == true) ||
                (lowerSubject.startsWith("re:") == true) ||
                (lowerSubject.startsWith("re[") == true)) {

            // A bracket tag of the form [name:number] with a non-empty name and a numeric part is
            // removed along with everything before it. For example, Re: [ml:3] hi becomes hi.
            int leftIndex = subject.indexOf("[");
            int rightIndex = subject.indexOf("]");
            if ((leftIndex != -1) && (rightIndex != -1) &&
                    (leftIndex < rightIndex)) {
                String mlTag =
                        lowerSubject.substring(leftIndex + 1, rightIndex);
                int colonIndex = mlTag.indexOf(":");
                if (colonIndex != -1) {
                    String mlName = mlTag.substring(0, colonIndex);
                    int mlNumber =
                            Toolkit.atoi(mlTag.substring(colonIndex + 1), -1);
                    // Toolkit.atoi is given -1 as the fallback value, so a non-numeric part does
                    // not count as a list tag and the word-based removal below is used instead.
                    if ((mlName.length() != 0) && (mlNumber != -1)) {
                        return subject.substring(rightIndex + 1).trim();
                    }
                }
            }

            // Otherwise everything up to the first space is dropped: Re: hello becomes hello, and
            // Re: [x] hi becomes [x] hi because the tag has no colon.
            int spaceIndex = subject.indexOf(" ");
            if (spaceIndex != -1)
                return subject.substring(spaceIndex + 1).trim();

            // With no space, everything up to the first colon is dropped, so re:abc becomes abc.
            int colonIndex = lowerSubject.indexOf(":");
            if (colonIndex != -1)
                return subject.substring(colonIndex + 1).trim();
        }
        return subject;
    }
    // 件名行に[ニックネーム:連番]の形式で数字を挟み込むためのメソッド
    private String attachNamedIndex (String listName, String subject,
            long index)
                    throws Base64Exception, UnsupportedEncodingException {
        // Builds the tag [listName:number] followed by a space, padded to at least five digits: 7
        // gives 00007, 123 gives 00123, and 123456 gets no padding.
        StringBuilder buf = new StringBuilder();
        buf.append("[");
        buf.append(listName);
        buf.append(":");
        if (index < 10)
            buf.append("0000");
        else if (index < 100)
            buf.append("000");
        else if (index < 1000)
            buf.append("00");
        else if (index < 10000)
            buf.append("0");
        buf.append(index);
        buf.append("] ");
        // The tag is MIME-encoded on its own so that a list name outside ASCII survives in the
        // header.
        String namedIndex = MailHeader.encode(
                buf.toString(), Kirium.MAILCHARSET);

        buf.delete(0, buf.length());
        buf.append(namedIndex);

        // The original subject lines follow the tag as folded continuation lines, each after CRLF
        // with a tab added where needed; a null subject leaves only the tag.
        if (subject != null) {
            String temp[] = subject.split("\r\n");
            for (int i = 0; i < temp.length; i++) {
                buf.append("\r\n");
                if ((temp[i].startsWith(" ") == true) ||
                        (temp[i].startsWith("\t") == true))
                    ;
                else
                    buf.append("\t");
                buf.append(temp[i]);
           }
        }

        return buf.toString();
    }
    // アクセス拒否理由のメッセージを作成するメソッド
    private String formatMsg (String message, String listAddress,
            String postAddress) {
        // Produces message (From:poster To:list), for example No post permission (From:poster
        // To:list).
        StringBuilder buf = new StringBuilder(64);
        buf.append(message);
        buf.append(" (From:");
        buf.append(postAddress);
        buf.append(" To:");
        buf.append(listAddress);
        buf.append(")");
        return buf.toString();
    }
    // リストの投稿一覧を送信するメソッド
    private void procList (Mail srcmail)
            throws Base64Exception, IOException, NoPermissionException,
                   ParserConfigurationException, SAXException,
                   SAXParseException, TransformerException {
        // The reply goes from the list address back to the requester, so the sender and receiver
        // of the request swap roles in the header below.
        String sender = srcmail.getSender();
        String receiver = srcmail.getReceiver();

        // A null result means the list is not open for reading and the requester is not a reading
        // member.
        ListInfo listInfo = getAllowedListInfo(srcmail);
        if (listInfo == null) {
            throw new NoPermissionException(formatMsg(
                    "No read permission", receiver, sender));
        }

        // Archive records 1 through 99999 are listed.
        ArrayList allIndexes = listInfo.getIndexes(1, 99999);

        // The header is built by hand: the list as From and X-Sender, the requester as To and
        // X-Receiver, and a plain-text body in iso-2022-jp.
        MailHeader header = new MailHeader();
        header.setHeader("X-Sender", receiver);
        header.setHeader("From", receiver);
        header.setHeader("X-Receiver", sender);
        header.setHeader("To", sender);
        header.setHeader("Subject", MailHeader.encode(
                "[" + listInfo.getName() + "] 投稿リスト",
                Kirium.MAILCHARSET));
        header.setHeader("Date", MailHeader.createTraceDate());
        header.setHeader("MIME-Version", "1.0");
        header.setHeader("Content-Type", "text/plain; charset=iso-2022-jp");
        header.setHeader("X-Status", "B");

        // The listing mail is created against the server's queue directory and filled line by line
        // below.
        Mail mail = new Mail(header, serverInfo.getQueueDirectory());

        StringBuilder buf = new StringBuilder(512);
        for (int i = 0; i < allIndexes.size(); i++) {
            ListArchiveRecord r =
                    (ListArchiveRecord) allIndexes.get(i);

            // Each record becomes a date line, a sender line and a subject line followed by a
            // separator line. CRLF is removed from From and Subject so folded values stay on one
            // line.
            buf.append("日　付:").append(r.getDate());
            buf.append("\r\n");
            buf.append("送信者:").
                    append(r.getFrom().replaceAll("\r\n", ""));
            buf.append("\r\n");
            buf.append("件　名:").
                    append(r.getSubject().replaceAll("\r\n", ""));
            buf.append("\r\n");
            buf.append("--------------------------------------------------");

            // Each entry is encoded as iso-2022-jp to match the Content-Type set above.
            mail.println(buf.toString().getBytes("iso-2022-jp"));
            buf.delete(0, buf.length());
        }

        mail.close();
    }
    // 指定したメールをリストから取得して返送するメソッド
    private void procGet (Mail srcmail, String argument)
            throws Base64Exception, IOException, NoPermissionException,
                   ParserConfigurationException, SAXException,
                   SAXParseException, TransformerException {
        // Read permission is checked before the argument, so a get without an argument still fails
        // for a requester who may not read the list.
        String sender = srcmail.getSender();
        String receiver = srcmail.getReceiver();

        ListInfo listInfo = getAllowedListInfo(srcmail);
        if (listInfo == null) {
            throw new NoPermissionException(formatMsg(
                    "No read permission", receiver, sender));
        }

        // A get with no argument does nothing after the permission check.
        if (argument == null)
            return;

        // コマンドの引数の解析（誤った引数は無視）
        ArrayList indexArray = splitIndex(argument);

        // 引数で指定されたバックナンバーの読み出し
        Mail arcvmail = null;
        Mail destmail = null;

        // At most getMaxFetchCount() archive mails are returned, the same cap splitIndex applies
        // while expanding ranges.
        for (int i = 0; (i < indexArray.size()) &&
                (i < serverInfo.getMaxFetchCount()); i++) {

            destmail = null;
            arcvmail = null;
            try {
                // Entries that do not parse, fall back to 0 or are negative are skipped, as are
                // numbers with no archived mail.
                int index =
                        Toolkit.atoi((String) indexArray.get(i), 0);
                if (index <= 0)
                    continue;

                arcvmail = listInfo.getMail(index);
                if (arcvmail == null)
                    continue;

                // ヘッダを書き換える
                MailHeader header = arcvmail.getHeader();
                header.setHeader("X-Sender", receiver);
                header.setHeader("X-Receiver", sender);
                header.setHeader("Date", MailHeader.createTraceDate());

                // The copy goes into the queue directory; the archived mail itself stays in the
                // list archive.
                destmail = arcvmail.copy(header, 
                        serverInfo.getQueueDirectory());
                destmail.close();

            } catch (IOException e) {
                // A failed copy is logged and its partial queue file deleted, and the loop goes on
                // with the next number.
                Kirium.error("ListContext#procGet:", e);
                if (destmail != null)
                    destmail.delete();
                continue;
            } finally {
                // The archived mail is closed whether the copy succeeded or not.
                if (arcvmail != null)
                    arcvmail.close();
            }
        }
    }
    // このリストの購読を申請するメソッド
    private void procSubscribe (Mail srcmail)
            throws Base64Exception, IOException, NoPermissionException,
                   ParserConfigurationException, SAXException,
                   SAXParseException, TransformerException {
        // The list is found from the address the request was sent to; an unknown list ignores the
        // request.
        String sender = srcmail.getSender();
        String receiver = srcmail.getReceiver();
        String account = MailAddress.getAccount(receiver);
        String domain = MailAddress.getDomain(receiver);

        ListInfo listInfo = getListInfo(account, domain);
        if (listInfo == null)
            return;

        // With automatic entry, a sender matched by MailAddress.implies against any deny-list
        // entry is refused; otherwise it is added with attribute d, so its posting and reading
        // follow defaultPost and defaultSubscription. Without automatic entry the request is
        // handed to the mail utility to send to the list.
        if (listInfo.isAutoEntry()) {
            // 加入制限リストのメールアドレスでないことを確認
            ArrayList denyAddrList = listInfo.getDenyAddrList();
            for (int i = 0; i < denyAddrList.size(); i++) {
                String addr = (String) denyAddrList.get(i);
                if (MailAddress.implies(sender, addr)) {
                    throw new NoPermissionException(formatMsg(
                            "Rejected subscribe", receiver, sender));
                }
            }

            // メンバーを登録する
            listInfo.addMember(sender, "d");
        } else {
            // 管理者にメールする
            Kirium.getMailUtil().sendSubscribe(listInfo, sender);
        }
    }
    // このリストの購読の解除を申請するメソッド
    private void procUnsubscribe (Mail srcmail)
            throws Base64Exception, IOException,
                   ParserConfigurationException, SAXException,
                   SAXParseException, TransformerException {
        String sender = srcmail.getSender();
        String receiver = srcmail.getReceiver();
        String account = MailAddress.getAccount(receiver);
        String domain = MailAddress.getDomain(receiver);

        // An unknown list ignores the request.
        ListInfo listInfo = getListInfo(account, domain);
        if (listInfo == null)
            return;

        // With automatic entry the sender is removed at once; otherwise the request is passed on
        // through sendUnsubscribe and membership is left unchanged.
        if (listInfo.isAutoEntry()) {
            // メンバーを登録から削除する
            listInfo.removeMember(sender);
        } else {
            // 管理者にメールする
            Kirium.getMailUtil().sendUnsubscribe(listInfo, sender);
        }
    }
    // 送信元アドレスがアクセスを許可されている ListInfo を取得するメソッド
    private ListInfo getAllowedListInfo (Mail mail)
            throws IOException, ParserConfigurationException,
                   TransformerConfigurationException,
                   SAXException, SAXParseException {
        // The list comes from the request's receiver and the member record from its sender.
        String sender = mail.getSender();
        String receiver = mail.getReceiver();
        String account = MailAddress.getAccount(receiver);
        String domain = MailAddress.getDomain(receiver);

        ListInfo listInfo = getListInfo(account, domain);
        // The member record is looked up before the open-read test, so an unknown list fails here
        // even for open lists.
        MemberRecord r = listInfo.getMember(sender);

        // メーリングリストの公開制限
        if (listInfo.isOpenRead()) {
            return listInfo;
        }

        // メンバーの受信拒否
        if (r != null) {
            String attr = r.getAttribute();
            // On a closed list, reading is allowed for an r attribute, or for d when
            // defaultSubscription is on; any other member, or a non-member, gets null.
            if (((attr != null) && (attr.indexOf("r") != -1)) ||
                    ((attr != null) && (attr.indexOf("d") != -1) &&
                      listInfo.isDefaultSubscription()))
                return listInfo;
        }

        return null;
    }
    // 引数のインデックス指定式から指定されたインデックスのArrayListを作成するメソッド
    private ArrayList splitIndex (String argument) {
        // The result holds strings, never more than getMaxFetchCount() of them.
        ArrayList indexList = new ArrayList();
        int maxCount = serverInfo.getMaxFetchCount();

        // Comma-separated parts are either single numbers or ranges. For example, 3,5-7 gives 3,
        // 5, 6 and 7.
        String strNumbers[] = argument.split(",");
        for (int i = 0; (i < strNumbers.length) &&
                (indexList.size() < maxCount); i++) {
            // Single entries are added as written, without parsing; procGet later skips any that
            // do not give a positive number.
            if (strNumbers[i].indexOf("-") == -1) {
                indexList.add(strNumbers[i]);
            } else {
                // The first piece is the start and the last piece the end. String.split drops
                // trailing empty pieces, so 5- keeps the end at 99999 and expands from 5 up to the
                // count limit; a leading empty piece in -4 gives a start of 0 through the atoi
                // fallback.
                String strScopes[] = strNumbers[i].split("-");
                int beginIndex = 1;
                int endIndex = 99999;
                for (int j = 0; j < strScopes.length; j++) {
                    if (j == 0) {
                        beginIndex = Toolkit.atoi(strScopes[j], 0);
                    } else if (j == strScopes.length - 1) {
                        endIndex = Toolkit.atoi(strScopes[j], 0);
                    }
                }

                // 0 is never added, because archive numbers start at 1.
                if (beginIndex < endIndex) {
                    for (int j = beginIndex; (j <= endIndex) &&
                            (indexList.size() < maxCount); j++) {
                        if (j != 0) {
                            indexList.add(Integer.toString(j));
                        }
                    }
                } else if (beginIndex == endIndex) {
                    if (beginIndex != 0) {
                        indexList.add(Integer.toString(beginIndex));
                    }
                } else {
                    // A reversed range is expanded in ascending order, so 9-7 gives 7, 8 and 9.
                    for (int j = endIndex; (j <= beginIndex) &&
                            (indexList.size() < maxCount); j++) {
                        if (j != 0) {
                            indexList.add(Integer.toString(j));
                        }
                    }
                }
            }
        }

        return indexList;
    }
}
