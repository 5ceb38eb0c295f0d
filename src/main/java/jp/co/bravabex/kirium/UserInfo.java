package jp.co.bravabex.kirium;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.XMLDocument;
import jp.co.bravabex.util.coder.Base64Exception;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * User information
 */
public final class UserInfo implements Serializable {
    /**
     * Lock guarding the user's mailbox. It is public, so holders outside this class take and
     * release it directly.
     */
    public ReentrantLock mbxLock = new ReentrantLock();
    /**
     * Lock guarding the user's index directory. It is reached only through tryLockIndex and
     * unlockIndex.
     */
    private ReentrantLock idxLock = new ReentrantLock();
    
    private ServerInfo serverInfo;

    private String account = "", domain = "", password = "", name = "";
    private boolean cgiExecutable = false;
    private int mailQuota = 20, fileQuota = 0;
    private int userLevel = 3;
    private boolean isOutbound = true, isForward = false;
    private int maxForwardSize = 1000, forwardCount = 0;
    private boolean isKeepForwardMail = false;
    private int taskCount = 0;
    private boolean isAutoReply = false;
    private long replyMessageSize = 0;
    /**
     * -1 means the mailbox size has not been measured yet. setUsingMailBoxSize never stores a
     * negative value, so -1 can only be the initial state.
     */
    private long usingMailBoxSize = -1;
    private long lastIndexedTimeMillis = 0;
    private String selector = "", privateKey = "";
    
    private final static String KIRIUM     = "kirium";
    private final static String FORWARD    = "forward";
    private final static String MAXSIZE    = "maxSize";
    private final static String MAIL       = "mail";
    private final static String FROM       = "from";
    private final static String MESSAGE    = "message";
    private final static String ACTION     = "action";
    private final static String SUBJECT    = "subject";
    private final static String BODY       = "body";
    private final static String TASK       = "task";
    private final static String ID         = "id";
    private final static String SCHEDULE   = "schedule";
    private final static String TO         = "to";

    /**
     * The target instance when this object is a permission-checked view made by the two-argument
     * constructor. It is null for a direct instance.
     */
    private UserInfo userInfo = null;
    /**
     * -1 marks a direct instance that holds its own data. Any other value marks a view: every
     * guarded accessor checks this level with KiriumConfig and then forwards to userInfo, so the
     * view's own fields keep their defaults and are never read.
     */
    private int permLevel = -1;

    /**
     * Makes a new UserInfo for server sytem administrator
     *
     * @param account   account for administrator
     * @param domain    domain for administrator
     * @param password  password for administrator
     * @param serverInfo ServerInfo
     * @throws IllegalArgumentException the given argument is empty
     */
    public UserInfo (String account, String domain, String password, ServerInfo serverInfo) throws IllegalArgumentException {
        // The permission check runs before argument validation, so a caller without permission
        // gets the check's failure even when the arguments are also invalid.
        KiriumConfig.checkPermission ();
        // Blank strings are rejected as well as null, because trim() reduces whitespace-only input
        // to length 0. serverInfo is stored without a check.
        if (account == null || account.trim().length() == 0) {
           throw new IllegalArgumentException ("Invalid account");
        }
        if (domain == null || domain.trim().length() == 0) {
           throw new IllegalArgumentException ("Invalid domain");
        }
        if (password == null || password.trim().length() == 0) {
           throw new IllegalArgumentException ("Invalid password");
        }
 
        this.account = account;
        this.domain = domain;
        this.password = password;
        this.serverInfo = serverInfo;
    }

    /**
     * Makes a new UserInfo connected to a pre-exist UserInfo 
     *
     * @param userInfo    pre-exist UserInfo
     * @param level       level value according to KiriumConfig class
     */
    public UserInfo (UserInfo userInfo, int level) {
        // The view copies no fields. All state stays in the target, so changes made through the
        // view are visible to everyone holding the target.
        this.userInfo = userInfo;
        permLevel = level;
    }

    /**
     * Gets the account of the user
     *
     * @return  the account
     */
    public final String getAccount () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uaccount", "get", permLevel);
            return userInfo.getAccount ();
        }

        return account; 
    }

    /**
     * Gets the email domain of the user
     *
     * @return  the email domain
     */
    public final String getDomain () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Udomain", "get", permLevel);
            return userInfo.getDomain ();
        }

        return domain;
    }

    /**
     * Gets the user identifier (comprehensive identifier)
     *
     * @return  the user identifier
     */
    public final String getUser () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uuser", "get", permLevel);
            return userInfo.getUser ();
        }

        return account + "@" + domain;
    }

    /**
     * Sets the user password
     * A null parameter is invalid
     *
     * @param  password the user password
     */
    public void setPassword (String password) {
        // In a view, the password setter uses the general KiriumConfig.checkPermission rather than
        // the per-level check the other accessors use.
        if (permLevel != -1) {
            KiriumConfig.checkPermission();
            userInfo.setPassword (password);
        }
        else if (password != null) {
            this.password = password;
        }
    }

    /**
     * Gets the user password
     *
     * @return  the user password
     */
    public final String getPassword () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Upassword", "get", permLevel);
            return userInfo.getPassword ();
        }

        return this.password;
    }

    /**
     * Returns this user level of whether administrator or not
     *
     * @return  true if the user level is administrator level
     */
    public final boolean isAdmin () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uadmin", "is", permLevel);
            return userInfo.isAdmin ();
        }

        // Only an account whose name and domain are both "administrator", compared without case,
        // counts as admin. No other field affects the result, and userLevel is not consulted.
        if (account.equalsIgnoreCase("administrator") && domain.equalsIgnoreCase("administrator")) {
            return true;
        }

        return false;
    }

    /**
     * Sets the user name
     *
     * @param name the name of the user
     */
    public final void setName (String name) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uname", "set", permLevel);
            userInfo.setName (name);
        }
        else if (name != null) {
            this.name = name;
        }
    }

    /**
     * Gets the user name
     *
     * @return  the user name
     */
    public final String getName () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uname", "get", permLevel);
            return userInfo.getName ();
        }

        return this.name;
    }

    /**
     * Sets whether this user can execute Kirium CGI or not
     *
     * @param b true if this user can execute Kirium CGI
     * @see setCGIExecutable(String)
     */
    public final void setCGIExecutable (boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UcgiExecutable", "set", permLevel);
            userInfo.setCGIExecutable (b);
        }
        else {
            this.cgiExecutable = b;
        }
    }

    /**
     * Sets whether this user can execute Kirium CGI or not
     *
     * @param str "true" if this user can execute Kirium CGI
     * @see setCGIExecutable(boolean)
     */
    public final void setCGIExecutable (String str) {
        // Boolean.valueOf is true only for "true" in any letter case. Null or any other text gives
        // false.
        setCGIExecutable (Boolean.valueOf (str).booleanValue ());
    }

    /**
     * Checks whether this user can execute Kirium CGI or not
     *
     * @return true if this user can execute Kirium CGI
     */
    public final boolean isCGIExecutable () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UcgiExecutable", "is", permLevel);
            return userInfo.isCGIExecutable ();
        }

        return this.cgiExecutable;
    }

    /**
     * Sets the user mail quota on Mbyte
     *
     * @param size the user mail quota on Mbyte
     * @see setMailQuota(String)
     */
    public final void setMailQuota (int size) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UmailQuota", "set", permLevel);
            userInfo.setMailQuota (size);
        }
        else {
            this.mailQuota = size;
        }
    }

    /**
     * Sets the user mail quota on Mbyte
     *
     * @param str the user mail quota on Mbyte
     * @see setMailQuota(int)
     */
    public final void setMailQuota (String str) {
        // If the text does not parse, Toolkit.atoi falls back to the current quota, so bad input
        // leaves the value unchanged. The other String setters follow the same pattern.
        setMailQuota (Toolkit.atoi (str, permLevel != -1 ? userInfo.mailQuota : this.mailQuota));
    }

    /**
     * Gets the user mail quota on Mbyte
     *
     * @return  the user mail quota on Mbyte
     */
    public final int getMailQuota () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UmailQuota", "get", permLevel);
            return userInfo.getMailQuota ();
        }

        return this.mailQuota;
    }

    /**
     * Returns whether a send-only account or not
     *
     * @return  true if a send-only account, otherwise receive+send account
     */
    public boolean isSendOnly () {
        // A mail quota of exactly 0 marks a send-only account. Negative quotas are not treated as
        // send-only.
        return (getMailQuota () == 0 ? true : false);
    }

    /**
     * Sets the user file quota on Mbyte
     *
     * @param size the user file quota on Mbyte
     * @see setFileQuota(String)
     */
    public final void setFileQuota (int size) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UfileQuota", "set", permLevel);
            userInfo.setFileQuota (size);
        }
        else {
            this.fileQuota = size;
        }
    }

    /**
     * Sets the user file quota on Mbyte
     *
     * @param str the user file quota on Mbyte
     * @see setFileQuota(int)
     */
    public final void setFileQuota (String str) {
        setFileQuota (Toolkit.atoi (str, permLevel != -1 ? userInfo.fileQuota : this.fileQuota));
    }

    /**
     * Gets the user file quota on Mbyte
     *
     * @return  the user file quota on Mbyte
     */
    public final int getFileQuota () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UfileQuota", "get", permLevel);
            return userInfo.getFileQuota ();
        }

        return this.fileQuota;
    }

    /**
     * Sets the user level
     * 1 : allowed to configure system configuration
     * 2 : allowed to add, remove and modify a user account, and to configure the user level
     * others : general user
     *
     * @param lv the user level
     * @see setLevel(String)
     */
    public void setLevel (int lv) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Ulevel", "set", permLevel);
            userInfo.setLevel (lv);
        }
        else {
            // Only levels 1 and 2 are kept. Every other value, including 0 and negatives, becomes
            // 3, the general-user level, so userLevel is always 1, 2 or 3.
            switch (lv) {
                case 1:
                case 2:
                    this.userLevel = lv;
                    break;
                default:
                    this.userLevel = 3;
            }
        }
    }

    /**
     * Sets the user level
     *
     * @param lv the user level
     * @see setLevel(int)
     */
    public final void setLevel (String lv) {
        // Falls back to the current level when the text does not parse, and the int setter then
        // applies the same 1/2/3 clamp.
        setLevel (Toolkit.atoi (lv, this.userLevel));
    }

    /**
     * Gets the user level
     *
     * @return  the user level
     */
    public final int getLevel () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Ulevel", "get", permLevel);
            return userInfo.getLevel ();
        }

        return this.userLevel;
    }

    /**
     * Accepts outbound mail from the user or not
     *
     * @param b true to accept outbound mail, otherwise not
     * @see setOutbound(String)
     */
    public final void setOutbound (boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uoutbound", "set", permLevel);
            userInfo.setOutbound (b);
        }
        else {
            this.isOutbound = b;
        }
    }

    /**
     * Accepts outbound mail from the user or not
     *
     * @param str true to accept outbound mail, otherwise false
     * @see setOutbound(boolean)
     */
    public final void setOutbound (String str) {
        setOutbound (Boolean.valueOf (str).booleanValue ());
    }

    /**
     * Checks whether outbound mail from the user is accepted or not
     *
     * @return  true mean outbound mail from the user is accepted
     */
    public final boolean isOutbound () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uoutbound", "is", permLevel);
            return userInfo.isOutbound ();
        }

        return this.isOutbound;
    }

    /**
     * Activates forwarding or not
     *
     * @param b true to activate forwarding
     * @see setForward(String)
     */
    public final void setForward (boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uforward", "set", permLevel);
            userInfo.setForward (b);
        }
        else {
            this.isForward = b;
        }
    }

    /**
     * Activates forwarding or not
     *
     * @param str true to activate forwarding
     * @see setForward(boolean)
     */
    public final void setForward (String str) {
        setForward (Boolean.valueOf (str).booleanValue ());
    }

    /**
     * Checks whether forwarding is active or not
     *
     * @return  true mean forwarding is active
     */
    public final boolean isForward () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uforward", "is", permLevel);
            return userInfo.isForward ();
        }

        return this.isForward;
    }

    /**
     * Sets max forward size
     *
     * @param size max forward size on Kbyte
     * @see setMaxForwardSize(String)
     */
    public final void setMaxForwardSize (int size) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UmaxForwardSize", "set", permLevel);
            userInfo.setMaxForwardSize (size);
        }
        else {
            this.maxForwardSize = size;
        }
    }

    /**
     * Sets max forward size
     *
     * @param str max forward size on Kbyte
     * @see setMaxForwardSize(int)
     */
    public final void setMaxForwardSize (String str) {
        setMaxForwardSize (Toolkit.atoi (str, this.maxForwardSize));
    }

    /**
     * Gets max forward size
     *
     * @return  the max forward size on Kbyte
     */
    public final int getMaxForwardSize () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UmaxForwardSize", "get", permLevel);
            return userInfo.getMaxForwardSize ();
        }

        return this.maxForwardSize;
    }

    /**
     * Sets forward count
     *
     * @param count forward count
     * @see setForwardCount(String)
     */
    public final void setForwardCount (int count) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UforwardCount", "set", permLevel);
            userInfo.setForwardCount (count);
        }
        else {
            this.forwardCount = count;
        }
    }

    /**
     * Sets forward count
     *
     * @param str forward count
     * @see setForwardCount(int)
     */
    public final void setForwardCount (String str) {
        setForwardCount (Toolkit.atoi (str, this.forwardCount));
    }

    /**
     * Gets forward count
     *
     * @return  the forward count
     */
    public final int getForwardCount () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UforwardCount", "get", permLevel);
            return userInfo.getForwardCount ();
        }

        return this.forwardCount;
    }

    /**
     * Keeps forward mail or not
     *
     * @param b true to keep forward mail
     * @see setKeepForwardMail(String)
     */
    public final void setKeepForwardMail (boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UkeepForwardMail", "set", permLevel);
            userInfo.setKeepForwardMail (b);
        }
        else {
            this.isKeepForwardMail = b;
        }
    }

    /**
     * Keeps forward mail or not
     *
     * @param str true to keep forward mail
     * @see setKeepForwardMail(boolean)
     */
    public final void setKeepForwardMail (String str) {
        setKeepForwardMail (Boolean.valueOf (str).booleanValue ());
    }

    /**
     * Checks whether forward mail is kept or not
     *
     * @return  true mean forward mail is kept
     */
    public final boolean isKeepForwardMail () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UkeepForwardMail", "is", permLevel);
            return userInfo.isKeepForwardMail ();
        }

        return this.isKeepForwardMail;
    }

    /**
     * Sets a list of forwarding rules for the user
     *
     * @param forwardRuleList a list of forwarding rules
     * @throws IOException IO error occurred
     * @throws ParserConfigurationException XML error occurred
     * @throws TransformerConfigurationException XML error occurred
     */
    public final synchronized void setForwardRuleList (ArrayList<ForwardRule> forwardRuleList) throws IOException, ParserConfigurationException, TransformerConfigurationException {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UforwardRuleList", "set", permLevel);
            userInfo.setForwardRuleList (forwardRuleList);
            return;
        }

        // For the admin account, forwarding rules are never written to disk, and the call returns
        // with no error.
        if (!isAdmin ()) {
            XMLDocument xml = new XMLDocument ();
            Document document = xml.newDocument ();
            Element rootNode = document.createElement (KIRIUM),
                    forwardNode = document.createElement (FORWARD);

            // Each rule becomes <mail from="...">target</mail> under <kirium><forward>. This is
            // the same layout that getForwardRuleList reads back.
            for (int i=0; i<forwardRuleList.size (); i++) {
                ForwardRule rule = forwardRuleList.get (i);
                Element mailNode = document.createElement (MAIL);
                mailNode.setAttribute (FROM, rule.getFrom ());
                Text mailText = document.createTextNode (rule.getForward ());
                mailNode.appendChild (mailText);
                forwardNode.appendChild (mailNode);
            }

            rootNode.appendChild (forwardNode);
            document.appendChild (rootNode);
            File userDir = serverInfo.getMailDirectory (domain, account);
            // The mail directory may not exist yet for a new user, and it has to exist before the
            // backup copy and the write.
            if (!userDir.exists()) {
                Toolkit.mkdirs (userDir);
            }

            File forwardFile = new File (userDir + File.separator + "kirium.forward");
            File backFile = new File (forwardFile + "~");
            // The current file is copied to a "~" backup before it is overwritten. If the write
            // fails with an IOException, the backup is copied back so the previous rules survive,
            // and the exception is rethrown. On success the backup is deleted.
            Toolkit.fcopy (forwardFile, backFile);
            try {
                xml.write (forwardFile, document, Kirium.PAGECHARSET);
                backFile.delete ();
            }
            catch (IOException e) {
                Toolkit.fcopy (backFile, forwardFile);
                backFile.delete ();
                throw e;
            }
        }
    }

    /**
     * Gets a list of forwarding rules for the user
     *
     * @return  a list of forwarding rules
     */
    public final ArrayList<ForwardRule> getForwardRuleList () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UforwardRuleList", "get", permLevel);
            return userInfo.getForwardRuleList ();
        }

        ArrayList<ForwardRule> forwardList = new ArrayList<ForwardRule> ();

        try {
            // Any failure here, whether I/O, parsing or a null node, is logged and not thrown, so
            // callers receive an empty or partial list.
            File userDir = serverInfo.getMailDirectory (domain, account);
            File forwardFile = new File (userDir + File.separator + "kirium.forward");
            XMLDocument xml = new XMLDocument ();

            Document document = xml.read (forwardFile);
            if (document == null) {
                // forwardFile does not exist or nothing entries
                return forwardList;
            }

            // Only the first child of the document is examined as the root. A file whose first
            // child is not <kirium> yields an empty list.
            Node rootNode = document.getFirstChild ();
            String name = rootNode.getNodeName ();
            if (!name.equals (KIRIUM)) {
                // forwardFile corrupted
                return forwardList;
            }

            NodeList forwardNodeList = rootNode.getChildNodes ();
            for (int i=0; i<forwardNodeList.getLength (); ++i) {
                Node forwardNode = forwardNodeList.item (i);
                // Text and whitespace nodes between elements are skipped. Only <mail> elements
                // nested inside <forward> elements produce rules, and rules from several <forward>
                // blocks are all collected.
                if (forwardNode.getNodeType() == Node.ELEMENT_NODE && forwardNode.getNodeName ().equals (FORWARD)) {
                    NodeList nodeList = forwardNode.getChildNodes ();
                    for (int j=0; j<nodeList.getLength (); ++j) {
                        Node node = nodeList.item (j);
                        name = node.getNodeName ();
                        if (node.getNodeType() == Node.ELEMENT_NODE && name.equals (MAIL)) {
                            String from = xml.getAttribute (node, FROM);
                            String forward = xml.getValue (node);
                            forwardList.add (new ForwardRule (from, forward));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Kirium.error ("UserInfo#getForwardRuleList:", e);
        }
 
        return forwardList;
    }

    /**
     * Gets a list of forwarding rules for the user
     *
     * @return  a list of forwarding rules
     */
    public final ForwardRule[] listForwardRules () {
        // The array has the same contents and order as getForwardRuleList. Read errors therefore
        // give an empty array, never null.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UforwardRules", "list", permLevel);
            return userInfo.listForwardRules ();
        }

        ArrayList<ForwardRule> ruleList = getForwardRuleList ();
        ForwardRule[] rules = new ForwardRule[ruleList.size ()];
        rules = (ForwardRule[])ruleList.toArray (rules);
        return rules;
    }

    /**
     * Sets task count
     *
     * @param count task count
     * @see setTaskCount(String)
     */
    public final void setTaskCount (int count) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UtaskCount", "set", permLevel);
            userInfo.setTaskCount (count);
        }
        else {
            this.taskCount = count;
        }
    }

    /**
     * Sets task count
     *
     * @param str task count
     * @see setTaskCount(int)
     */
    public final void setTaskCount (String str) {
        setTaskCount (Toolkit.atoi (str, this.taskCount));
    }

    /**
     * Gets task count
     *
     * @return  the task count
     */
    public final int getTaskCount () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UtaskCount", "get", permLevel);
            return userInfo.getTaskCount ();
        }

        return this.taskCount;
    }

    /**
     * Sets a list of tasks for the user
     *
     * @param taskList a list of tasks
     * @throws IOException IO error occurred
     * @throws ParserConfigurationException XML error occurred
     * @throws TransformerConfigurationException XML error occurred
     */
    public final synchronized void setTaskList (ArrayList<SendmailTask> taskList) throws IOException, ParserConfigurationException, TransformerConfigurationException {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UtaskList", "set", permLevel);
            userInfo.setTaskList (taskList);
            return;
        }

        // As with forwarding rules, the admin account never gets a task file, and no scheduled
        // mail is created or deleted for it.
        if (!isAdmin ()) {
            XMLDocument xml = new XMLDocument ();
            Document document = xml.newDocument ();
            Element rootNode = document.createElement (KIRIUM);
            File scheduleDir = serverInfo.getScheduleDirectory ();

            // Each task is handled one of two ways. Enabled, unfinished tasks are kept, and any
            // whose id starts with "NEWTASK" first gets a mail file created. All other tasks have
            // their scheduled mail file removed.
            for (int i=0; i<taskList.size (); i++) {
                SendmailTask task = taskList.get (i);
                String id = task.getId ();
                if (task.isEnabled () && !task.isFinished ()) {
                    // Ids starting with "NEWTASK" mark tasks with no scheduled mail yet. A mail
                    // file is written to the schedule directory, and its id replaces the
                    // placeholder on the task itself, so the caller's list object is updated in
                    // place.
                    if (id.startsWith ("NEWTASK")) {
                        String from = task.getFrom (),
                                to = task.getTo ();
                        MailHeader header = new MailHeader ();
                        header.setHeader ("X-Sender", from);
                        header.setHeader ("From", from);
                        header.setHeader ("X-Receiver", to);
                        header.setHeader ("To", to);
                        header.setHeader ("Subject", task.getSubject (true));
                        // X-Schedule and X-Status travel in the header of the scheduled mail
                        // itself, alongside the normal message headers. X-Status starts at "0".
                        header.setHeader ("Date", MailHeader.createTraceDate ());
                        header.setHeader ("MIME-Version", "1.0");
                        header.setHeader ("Content-Type", "text/plain; charset=" + Kirium.MAILCHARSET);
                        header.setHeader ("X-Schedule", task.getSchedule ());
                        header.setHeader ("X-Status", "0");
                        Mail mail = new Mail (header, scheduleDir);
                        // The body is encoded in the mail charset to match the charset declared in
                        // Content-Type.
                        mail.println (task.getBody ().getBytes (Kirium.MAILCHARSET));
                        mail.close ();
                        id = mail.getId ();
                        task.setId (id);
                    }

                    File file = new File (scheduleDir + File.separator + id + ".mail");
                    // A task is recorded only while its .mail file exists. A task whose mail has
                    // already been sent or removed drops out of kirium.task on the next save.
                    if (file.exists ()) {
                        Element taskNode = document.createElement (TASK);
                        taskNode.setAttribute (ID, id);
                        taskNode.setAttribute (SUBJECT, task.getSubject (false));
                        taskNode.setAttribute (SCHEDULE, task.getSchedule ());
                        taskNode.setAttribute (TO, task.getTo ());
                        rootNode.appendChild (taskNode);
                    }
                }
                else {
                    File file = new File (scheduleDir + File.separator + id + ".mail");
                    // Deletion is attempted up to 5 times, with a 1-second pause after each failed
                    // attempt, so one stubborn file can delay the save by about 5 seconds. If the
                    // file still exists after that, it is left in place and no error is raised.
                    for (int retry = 0; retry < 5 && file.exists (); ++retry) {
                        if (file.delete ()) {
                            break;
                        }
                        try {
                            Thread.sleep (1000);
                        }
                        catch (Exception e) {}
                    }
                }
            }

            // The task file is rewritten from scratch. Tasks missing from taskList are not carried
            // over, but their .mail files are not deleted here either.
            document.appendChild (rootNode);
            File userDir = serverInfo.getMailDirectory (domain, account);
            if (!userDir.exists()) {
                Toolkit.mkdirs (userDir);
            }

            File taskFile = new File (userDir + File.separator + "kirium.task");
            File backFile = new File (taskFile + "~");
            // Same backup-and-restore sequence as the forward file: a failed write restores the
            // previous task list before the IOException is rethrown.
            Toolkit.fcopy (taskFile, backFile);
            try {
                xml.write (taskFile, document, Kirium.PAGECHARSET);
                backFile.delete ();
            }
            catch (IOException e) {
                Toolkit.fcopy (backFile, taskFile);
                backFile.delete ();
                throw e;
            }
        }
    }

    /**
     * Gets a list of tasks for the user
     *
     * @return  a list of tasks
     */
    public final ArrayList<SendmailTask> getTaskList () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UtaskList", "get", permLevel);
            return userInfo.getTaskList ();
        }

        ArrayList<SendmailTask> taskList = new ArrayList<SendmailTask> ();

        // Any exception is logged and the tasks read so far are returned, so callers never see an
        // exception from this method.
        try {
            File userDir = serverInfo.getMailDirectory (domain, account);
            File taskFile = new File (userDir + File.separator + "kirium.task");
            XMLDocument xml = new XMLDocument ();

            Document document = xml.read (taskFile);
            if (document == null) {
                // taskFile does not exist or nothing entries
                return taskList;
            }

            Node rootNode = document.getFirstChild ();
            String name = rootNode.getNodeName ();
            if (!name.equals (KIRIUM)) {
                // taskFile corrupted
                return taskList;
            }

            File scheduleDir = serverInfo.getScheduleDirectory ();
            NodeList nodeList = rootNode.getChildNodes ();
            for (int i=0; i<nodeList.getLength (); i++) {
                Node node = nodeList.item (i);
                name = node.getNodeName ();
                if (node.getNodeType() == Node.ELEMENT_NODE && name.equals (TASK)) {
                    String id = xml.getAttribute (node, ID);
                    // The schedule directory is not stored in kirium.task. The mail file path is
                    // rebuilt from the id as <scheduleDir>/<id>.mail.
                    File file = new File (scheduleDir + File.separator + id + ".mail");
                    String subject = xml.getAttribute (node, SUBJECT);
                    String schedule = xml.getAttribute (node, SCHEDULE);
                    String to = xml.getAttribute (node, TO);
                    SendmailTask task = new SendmailTask (id);
                    task.setSubject (subject);
                    task.setSchedule (schedule);
                    task.setTo (to);
                    task.setFile (file);
                    // A task whose mail file no longer exists is reported as finished rather than
                    // dropped, so the caller still sees it.
                    if (!file.exists ()) {
                        task.setFinished (true);
                    }
                    taskList.add (task);
                }
            }
        }
        catch (Exception e) {
            Kirium.error ("UserInfo#getTaskList:", e);
        }

        return taskList;
    }

    /**
     * Activates auto reply or not
     *
     * @param b true to activate auto reply
     * @see setAutoReply(String)
     */
    public final void setAutoReply (boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UautoReply", "set", permLevel);
            userInfo.setAutoReply (b);
        }
        else {
            this.isAutoReply = b;
        }
    }

    /**
     * Activates auto reply or not
     *
     * @param str true to activate auto reply
     * @see setAutoReply(boolean)
     */
    public final void setAutoReply (String str) {
        setAutoReply (Boolean.valueOf (str).booleanValue ());
    }

    /**
     * Checks whether auto reply is active or not
     *
     * @return  true mean auto reply is active
     */
    public final boolean isAutoReply () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UautoReply", "is", permLevel);
            return userInfo.isAutoReply ();
        }

        return this.isAutoReply;
    }

    /**
     * Sets reply message size
     *
     * @param size reply message size
     * @see setReplyMessageSize(String)
     */
    public final void setReplyMessageSize (long size) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UreplyMessageSize", "set", permLevel);
            userInfo.setReplyMessageSize (size);
        }
        else {
            this.replyMessageSize = size;
        }
    }

    /**
     * Sets reply message size
     *
     * @param str reply message size
     * @see setReplyMessageSize(long)
     */
    public final void setReplyMessageSize (String str) {
        setReplyMessageSize (Toolkit.atol (str, this.replyMessageSize));
    }

    /**
     * Gets reply message size
     *
     * @return  the reply message size
     */
    public final long getReplyMessageSize () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UreplyMessageSize", "get", permLevel);
            return userInfo.getReplyMessageSize ();
        }

        return this.replyMessageSize;
    }

    /**
     * Sets reply message for the user
     *
     * @param subject subject of reply message
     * @param body    body of reply message
     * @throws IOException IO error occurred
     * @throws ParserConfigurationException XML error occurred
     * @throws TransformerConfigurationException XML error occurred
     * @throws Base64Exception Base64 exception occurred
     */
    public final synchronized void setReplyMessage (String subject, String body) throws Base64Exception, IOException, ParserConfigurationException, TransformerConfigurationException {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UreplyMessage", "set", permLevel);
            userInfo.setReplyMessage (subject, body);
            return;
        }

        if (!isAdmin ()) {
            // Null subject and body are stored as empty strings, so the reply file always contains
            // both elements.
            if (subject == null) subject = "";
            if (body == null) body = "";
            // The size is measured before the subject is encoded and counts 2 bytes per char. For
            // example, a 10-char subject with a 40-char body gives (10 + 40) * 2 = 100. It is
            // updated even if the file write below later fails.
            setReplyMessageSize ((subject.length () + body.length ()) * 2);
            // The pattern needs at least one character, so an empty subject also fails the match
            // and is passed to MailHeader.encode. Only a non-empty, all-ASCII subject is stored as
            // is.
            if (!subject.matches ("\\p{ASCII}+")) {
                subject = MailHeader.encode (subject, Kirium.MAILCHARSET);
            }
            XMLDocument xml = new XMLDocument ();
            Document document = xml.newDocument ();
            Element rootNode = document.createElement (KIRIUM),
                    msgNode = document.createElement (MESSAGE);

            Element subjectNode = document.createElement (SUBJECT);
            Text subjectText = document.createTextNode (subject);
            subjectNode.appendChild (subjectText);
            msgNode.appendChild (subjectNode);   
            Element bodyNode = document.createElement (BODY);
            Text bodyText = document.createTextNode (body);
            bodyNode.appendChild (bodyText);
            msgNode.appendChild (bodyNode);   

            rootNode.appendChild (msgNode);
            document.appendChild (rootNode);
            File userDir = serverInfo.getMailDirectory (domain, account);
            if (!userDir.exists()) {
                Toolkit.mkdirs (userDir);
            }

            File replyFile = new File (userDir + File.separator + "kirium.reply");
            File backFile = new File (replyFile + "~");
            // Same backup-and-restore sequence as the forward and task files.
            Toolkit.fcopy (replyFile, backFile);
            try {
                xml.write (replyFile, document, Kirium.PAGECHARSET);
                backFile.delete ();
            }
            catch (IOException e) {
                Toolkit.fcopy (backFile, replyFile);
                backFile.delete ();
                throw e;
            }
        }
    }

    /**
     * Gets reply message for the user
     *
     * @param decode true to decode the subject
     * @return   reply message as an array of subject and body
     */
    public final synchronized String[] getReplyMessage (boolean decode) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UreplyMessage", "get", permLevel);
            return userInfo.getReplyMessage (decode);
        }

        // If anything goes wrong, both entries stay "" and the error is only logged.
        String[] replyMessage = {"", ""};
        String subject = null, body = null;

        try {
            File userDir = serverInfo.getMailDirectory (domain, account);
            File replyFile = new File (userDir + File.separator + "kirium.reply");
            XMLDocument xml = new XMLDocument ();
            Document document = xml.read (replyFile);
            if (document == null) {
                // replyFile does not exist or nothing entries
                return replyMessage;
            }

            Node rootNode = document.getFirstChild ();
            String name = rootNode.getNodeName ();
            if (!name.equals (KIRIUM)) {
                // replyFile corrupted
                return replyMessage;
            }

            NodeList msgNodeList = rootNode.getChildNodes ();
            for (int i=0; i<msgNodeList.getLength (); ++i) {
                Node msgNode = msgNodeList.item (i);
                if (msgNode.getNodeType() == Node.ELEMENT_NODE && msgNode.getNodeName ().equals (MESSAGE)) {
                    NodeList nodeList = msgNode.getChildNodes ();
                    for (int j=0; j<nodeList.getLength (); ++j) {
                        Node node = nodeList.item (j);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            name = node.getNodeName ();
                            // If several <subject> or <body> elements are present, the last one
                            // read wins.
                            if (name.equals (SUBJECT)) {
                                subject = xml.getValue (node);
                                if (subject == null) subject = "";
                            }
                            else if (name.equals (BODY)) {
                                body = xml.getValue (node);
                                if (body == null) body = "";
                            }
                        }
                    }
                }
            }
            // Decoding turns the header-encoded form written by setReplyMessage back into text.
            // Without decode the stored encoded form is returned.
            if (decode) {
                subject = MailHeader.decode (subject);
            }
            replyMessage[0] = subject;
            replyMessage[1] = body;
        }
        catch (Exception e) {
            Kirium.error ("UserInfo#getReplyMessage:", e);
        }
 
        return replyMessage;
    }

    /**
     * Sets selector for DKIM
     *
     * @param selector selector for DKIM
     */
    public final void setSelector (String selector) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uselector", "set", permLevel);
            userInfo.setSelector (selector);
        }
        else if (selector != null) {
            // The selector is trimmed on store. Null is ignored and keeps the current value.
            this.selector = selector.trim ();
        }
    }

    /**
     * Gets selector for DKIM
     *
     * @return   selector for DKIM
     */
    public final String getSelector () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("Uselector", "get", permLevel);
            return userInfo.getSelector ();
        }

        return this.selector;
    }

    /**
     * Sets private key for DKIM
     *
     * @param privateKey private key for DKIM
     */
    public final void setPrivateKey (String privateKey) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UprivateKey", "set", permLevel);
            userInfo.setPrivateKey (privateKey);
        }
        else if (privateKey != null) {
            // The key text is trimmed on store, so leading and trailing whitespace or newlines are
            // dropped. Null is ignored.
            this.privateKey = privateKey.trim ();
        }
    }

    /**
     * Gets private key for DKIM
     *
     * @return  private key for DKIM
     */
    public final String getPrivateKey () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UprivateKey", "get", permLevel);
            return userInfo.getPrivateKey ();
        }

        return this.privateKey;
    }

    /**
     * Gets the index directory of the user
     *
     * @return  the index directory
     */
    public final File getIndexDirectory () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UindexDirectory", "get", permLevel);
            return userInfo.getIndexDirectory ();
        }

        // The path is always <mail directory>/archive/index. It is only computed here, and nothing
        // creates the directory.
        File indexDir = new File (serverInfo.getMailDirectory (domain, account) + File.separator + "archive" + File.separator + "index");
        return indexDir;
    }

    /**
     * Try to lock the index, waiting at most the specified time
     * 
     * @param    millisec   maximum time to wait in milliseconds
     * @return   true if acquired the lock within the specified time
     */
    public boolean tryLockIndex (int millisec) {
        try {
            // Waits up to millisec for the lock. ReentrantLock lets the holding thread take it
            // again, and each successful call needs its own unlockIndex.
            return idxLock.tryLock (millisec, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            // An interrupted wait is logged and reported as "not acquired".
            Kirium.error ("UserInfo#tryLockIndex:", e);
        }

        return false;
    }

    /**
     * Unlock the index
     */
    public void unlockIndex () {
        try {
            // Only the owning thread can release the lock. A call from any other thread is logged
            // instead of throwing.
            idxLock.unlock ();
        }
        catch (IllegalMonitorStateException e) {
            Kirium.error ("UserInfo#unlockIndex:", e);
        }
    }

    /**
     * Get the size of using MailBox
     * 
     * @return   the size of using MailBox at last check
     */
    public long getUsingMailBoxSize () {
        return usingMailBoxSize;
    }

    /**
     * Set the size of using MailBox
     * 
     * @param   size  the size of using MailBox
     */
    public void setUsingMailBoxSize (long size) {
        // Negative sizes are stored as 0, so -1 stays reserved for "never measured".
        if (size < 0) {
            size = 0;
        }
        this.usingMailBoxSize = size;
    }

    /**
     * Set last indexed time millis
     * 
     * @param millis  the last indexed time millis
     */
    public final void setLastIndexedTimeMillis (long millis) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UlastIndexedTimeMillis", "set", permLevel);
            userInfo.setLastIndexedTimeMillis (millis);
        }
        else {
            this.lastIndexedTimeMillis = millis;
        }
    }

    /**
     * Set last indexed time millis
     * 
     * @param str  the last indexed time millis
     * @see setLastIndexedTimeMillis(long)
     */
    public final void setLastIndexedTimeMillis (String str) {
        // Falls back to the current timestamp when the text does not parse.
        setLastIndexedTimeMillis (Toolkit.atol (str, this.lastIndexedTimeMillis));
    }


    /**
     * Get last indexed time millis
     * 
     * @return   the last indexed time millis
     */
    public final long lastIndexedTimeMillis () {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission ("UlastIndexedTimeMillis", "get", permLevel);
            return userInfo.lastIndexedTimeMillis ();
        }

        return this.lastIndexedTimeMillis;
    }
}

// End of UserInfo.java
