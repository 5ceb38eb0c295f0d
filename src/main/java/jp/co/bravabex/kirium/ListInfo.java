/*
 * Holds one mailing list's settings and gives access to its member file and mail archive, all kept
 * under the list directory that ServerInfo gives for the domain and account. An instance is either
 * direct, with permLevel -1, and holds the data itself, or it is a wrapper built with a permission
 * level. A wrapper checks each property and operation through KiriumConfig.checkLevelPermission
 * and then forwards the call to the wrapped instance. Members are stored in a RecordFile of
 * MemberRecord entries. Archived mails are numbered files in subdirectories of SCOPE_SIZE numbers
 * each, with one ListArchiveRecord per mail in the archive index file, whose record count gives
 * the last number used. Each member or index access opens its RecordFile and closes it in a
 * finally block, so no handle is kept between calls.
 */
package jp.co.bravabex.kirium;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.bravabex.io.RecordFile;
import jp.co.bravabex.kirium.admin.ListArchiveRecord;
import jp.co.bravabex.kirium.admin.MemberRecord;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.util.Toolkit;

public final class ListInfo implements Serializable
{
    /**
     * Name of the member record file, which sits directly inside the list directory.
     */
    private static final String MEMBER = "member";
    /**
     * Count of archived mails per archive subdirectory; getScopeDir uses it to name ranges such as
     * 1-1000.
     */
    private static final int SCOPE_SIZE = 1000;
    private ServerInfo serverInfo;
    private String account;
    private String domain;
    private String manager;   
    private String name = "";
    /**
     * Stored by reference: setDenyAddrList keeps the caller's list object and getDenyAddrList
     * hands back that same object. It is null until set.
     */
    private ArrayList denyAddrList = null;
    private boolean isReplyToSender = false;
    /**
     * Defaults for a direct instance: isDefaultPost, isDefaultSubscription and isNumbering start
     * true, the other flags false, and beginNumber 1.
     */
    private boolean isDefaultPost = true;
    private boolean isDefaultSubscription = true;
    private boolean isOpenPost = false;
    private boolean isOpenRead = false;
    private boolean isAutoEntry = false;
    private boolean isFilePermitted = false;
    private boolean isHtmlPermitted = false;
    private boolean isReErase = false;
    private boolean isNumbering = true;
    private int beginNumber = 1;
    /**
     * Wrapped instance that a permission-level wrapper forwards every call to; it is null in a
     * direct instance.
     */
    private ListInfo listInfo  = null;
    /**
     * -1 marks a direct instance; any other value makes each accessor check this level for its
     * property before forwarding to listInfo.
     */
    private int permLevel = -1;

    public ListInfo(String account, String domain, String manager, 
                    ServerInfo serverInfo)
        throws IllegalArgumentException
    {
        // Permission is checked first, before any argument is validated or any directory is
        // touched.
        KiriumConfig.checkPermission();
        // Null or blank values are rejected, but accepted values are stored as given, without
        // trimming.
        if ((account == null) || (account.trim().length() == 0)) {
            throw new IllegalArgumentException("Invalid account");
        }
        if ((domain == null) || (domain.trim().length() == 0)) {
            throw new IllegalArgumentException("Invalid domain"); 
        }
        if ((manager == null) || (manager.trim().length() == 0)) {
            throw new IllegalArgumentException("Invalid manager");
        }
        this.account = account;
        this.domain  = domain;
        this.manager = manager;
        this.serverInfo = serverInfo;
        // serverInfo is used here outside the try block, so a null serverInfo raises
        // NullPointerException instead of being logged.
        File listDir = serverInfo.getListDirectory(domain, account);
        File archiveDir = new File(listDir + File.separator + KiriumConst.ARCHIVE_DIRNAME);
        File indexFile = new File(archiveDir + File.separator + KiriumConst.INDEX_DIRNAME);
        File memberFile = new File(listDir + File.separator + MEMBER);
        // createNewFile leaves an existing file untouched, so building an instance for an existing
        // list keeps its members and archive index. Any failure here is only logged through
        // Kirium.error, and the constructor still completes.
        try {
            Toolkit.mkdirs(listDir);
            Toolkit.mkdirs(archiveDir);
            indexFile.createNewFile();
            memberFile.createNewFile();
        }
        catch (Exception e) {
            Kirium.error("ListInfo#ListInfo:", e);
        }
    }

    /**
     * Creates a wrapper with no validation and no checkPermission call. The wrapper's own fields
     * keep their defaults because every accessor forwards to listInfo instead of reading them.
     */
    public ListInfo(ListInfo listInfo, int permLevel)
    {
        this.listInfo = listInfo;
        this.permLevel = permLevel;
    }

    public final String getAccount()
    {
        // This pattern is shared by every accessor below. A wrapper calls checkLevelPermission
        // with the property name, the operation (get, set, is, add or remove) and its level, then
        // returns the wrapped instance's result; the wrapped instance may itself be another
        // wrapper.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Laccount", "get", permLevel);
            return listInfo.getAccount();
        }
        return account;
    }

    public final void setDomain(String domain)
        throws IllegalArgumentException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Ldomain", "set", permLevel);
            listInfo.setDomain(domain);
            return;
        }
        if ((domain == null) || (domain.trim().length() == 0)) {
            throw new IllegalArgumentException("Invalid domain");
        }
        this.domain = domain;
    }

    public final String getDomain()
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Ldomain", "get", permLevel);
            return listInfo.getDomain();
        }
        return domain;
    }

    public final void setManager(String manager)
        throws IllegalArgumentException
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmanager", "set", permLevel);
            listInfo.setManager(manager);
            return;
        }
        if ((manager == null) || (manager.trim().length() == 0)) {
            throw new IllegalArgumentException("Invalid manager");
        }
        this.manager = manager;
    }

    public final String getManager()
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmanager", "get", permLevel);
            return listInfo.getManager();
        }
        return manager;
    }

    public final void setName(String name)
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lname", "set", permLevel);
            listInfo.setName(name);
            return;
        }
        this.name = name;
    }

    public final String getName()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lname", "get", permLevel);
            return listInfo.getName();
        }
        return name;
    }

    public final void setDenyAddrList(ArrayList denyAddrList)
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LdenyAddrList", "set", permLevel);
            listInfo.setDenyAddrList(denyAddrList);
            return;
        }
        this.denyAddrList = denyAddrList;
    }

    public final ArrayList getDenyAddrList()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LdenyAddrList", "get", permLevel);
            return listInfo.getDenyAddrList();
        }
        return denyAddrList;
    }

    /**
     * Returns the number of records in the archive index file. This is also the last mail number
     * used, because addMail gives each new mail the number one past this count. An empty index
     * gives 0.
     */
    public final long getIndex()
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lindex", "get", permLevel);
            return listInfo.getIndex();
        }
        long index = 0;
        // Same path as the index file created in the constructor: the archive directory, then
        // INDEX_DIRNAME inside it.
        File indexFile = new File(serverInfo.getListDirectory(domain, account) + File.separator +
                                  KiriumConst.ARCHIVE_DIRNAME + File.separator +
                                  KiriumConst.INDEX_DIRNAME);
        ListArchiveRecord record = new ListArchiveRecord();
        RecordFile recordFile = new RecordFile(indexFile, record);
        try {
            index = recordFile.getCount();
        }
        finally {
            recordFile.close();
        }
        return index;
    }

    public final long getMemberCount()
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LmemberCount", "get", permLevel);
            return listInfo.getMemberCount();
        }
        File listDir = serverInfo.getListDirectory(domain, account);
        File memberFile = new File(listDir + File.separator + MEMBER);
        MemberRecord record = new MemberRecord();
        RecordFile recordFile = new RecordFile(memberFile, record);
        try {
            return recordFile.getCount();
        }
        finally {
            recordFile.close();
        }
    }

    /**
     * Each call opens and closes the member file anew, so adding many members costs one open and
     * one close per address.
     */
    public void addMember(String address, String attribute)
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmember", "add", permLevel);
            listInfo.addMember(address, attribute);
            return;
        }
        File listDir = serverInfo.getListDirectory(domain, account);
        File memberFile = new File(listDir + File.separator + MEMBER);
        MemberRecord record = new MemberRecord(address, attribute);
        RecordFile recordFile = new RecordFile(memberFile, record);
        try {
            recordFile.addRecord(record, true);
        }
        finally {
            recordFile.close();
        }
    }

    /**
     * The record built from the address and an empty attribute serves only as the key passed to
     * removeRecord; the boolean result is removeRecord's own.
     */
    public boolean removeMember(String address)
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmember", "remove", permLevel);
            return listInfo.removeMember(address);
        }
        File listDir = serverInfo.getListDirectory(domain, account);
        File memberFile = new File(listDir + File.separator + MEMBER);
        MemberRecord record = new MemberRecord(address, "");
        RecordFile recordFile = new RecordFile(memberFile, record);
        try {
            return recordFile.removeRecord(record);
        }
        finally {
            recordFile.close();
        }
    }

    /**
     * Removes by position in the member file instead of by address. The empty MemberRecord is
     * given to RecordFile as the record type, as in the other position-based reads.
     */
    public boolean removeMember(long index)
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmember", "remove", permLevel);
            return listInfo.removeMember(index);
        }
        File listDir = serverInfo.getListDirectory(domain, account);
        File memberFile = new File(listDir + File.separator + MEMBER);
        MemberRecord record = new MemberRecord();
        RecordFile recordFile = new RecordFile(memberFile, record);
        try {
            return recordFile.removeRecord(index);
        }
        finally {
            recordFile.close();
        }
    }

    /**
     * Looks the address up with findRecord, where -1 means not found and yields null. Otherwise
     * the stored record at that position is read back, so the returned attribute is the stored
     * one, not the empty one in the key.
     */
    public MemberRecord getMember(String address)
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmember", "get", permLevel);
            return listInfo.getMember(address);
        }
        File listDir = serverInfo.getListDirectory(domain, account);
        File memberFile = new File(listDir + File.separator + MEMBER);
        MemberRecord record = new MemberRecord(address, "");
        RecordFile recordFile = new RecordFile(memberFile, record);
        try {
            long index = recordFile.findRecord(record);
            if (index == -1) {
                return null;
            }
            else {
                return (MemberRecord)recordFile.getRecord(index);
            }
        }
        finally {
            recordFile.close();
        }
    }

    /**
     * Paging helpers over the member file: index is a position and count the page size, both
     * passed unchanged to RecordFile's listPrevRecords or listNextRecords.
     */
    public ArrayList getPrevMembers(long index, int count)
        throws IOException 
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmember", "get", permLevel);
            return listInfo.getPrevMembers(index, count);
        }
        File listDir = serverInfo.getListDirectory(domain, account);
        File memberFile = new File(listDir + File.separator + MEMBER);
        MemberRecord record = new MemberRecord();
        RecordFile recordFile = new RecordFile(memberFile, record);
        try {
            return recordFile.listPrevRecords(index, count);
        }
        finally {
            recordFile.close();
        }
    }

    public ArrayList getNextMembers(long index, int count)
        throws IOException 
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmember", "get", permLevel);
            return listInfo.getNextMembers(index, count);
        }
        File listDir = serverInfo.getListDirectory(domain, account);
        File memberFile = new File(listDir + File.separator + MEMBER);
        MemberRecord record = new MemberRecord();
        RecordFile recordFile = new RecordFile(memberFile, record);
        try {
            return recordFile.listNextRecords(index, count);
        }
        finally {
            recordFile.close();
        }
    }
    
    /**
     * Same lookup as getMember, but it only reports whether findRecord returned a position other
     * than -1.
     */
    public final boolean isMember(String address)
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmember", "is", permLevel);
            return listInfo.isMember(address);
        }
        File listDir = serverInfo.getListDirectory(domain, account);
        File memberFile = new File(listDir + File.separator + MEMBER);
        MemberRecord record = new MemberRecord(address, "");
        RecordFile recordFile = new RecordFile(memberFile, record);
        try {
            return (recordFile.findRecord(record) != -1);
        }
        finally {
            recordFile.close();
        }
    }

    public final void setReplyToSender(boolean isReplyToSender)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LreplyToSender", "set", permLevel);
            listInfo.setReplyToSender(isReplyToSender);
            return;
        }
        this.isReplyToSender = isReplyToSender;
    }

    public boolean isReplyToSender()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LreplyToSender", "is", permLevel);
            return listInfo.isReplyToSender();
        }
        return isReplyToSender;
    }

    public final void setDefaultPost(boolean isDefaultPost)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LdefaultPost", "set", permLevel);
            listInfo.setDefaultPost(isDefaultPost);
            return;
        }
        this.isDefaultPost = isDefaultPost;
    }

    /**
     * String setters go through Boolean.valueOf, which yields true only for "true" in any letter
     * case; null, "yes" or "1" all set the flag to false. They call the boolean setter, so a
     * wrapper's permission check still runs there.
     */
    public final void setDefaultPost(String isDefaultPost)
    { 
        setDefaultPost(Boolean.valueOf(isDefaultPost).booleanValue());
    }

    public final boolean isDefaultPost()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LdefaultPost", "is", permLevel);
            return listInfo.isDefaultPost();
        }
        return isDefaultPost;
    }

    /**
     * The subscription default is guarded by the permission name LdefaultRead, which
     * isDefaultSubscription also checks.
     */
    public final void setDefaultRead(boolean isDefaultSubscription)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LdefaultRead", "set", permLevel);
            listInfo.setDefaultRead(isDefaultSubscription);
            return;
        }
        this.isDefaultSubscription = isDefaultSubscription;
    }

    public final void setDefaultRead(String isDefaultSubscription)
    { 
        setDefaultRead(Boolean.valueOf(isDefaultSubscription).booleanValue());
    }

    public final boolean isDefaultSubscription()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LdefaultRead", "is", permLevel);
            return listInfo.isDefaultSubscription();
        }
        return isDefaultSubscription;
    }

    public final void setAutoEntry(boolean isAutoEntry)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LautoEntry", "set", permLevel);
            listInfo.setAutoEntry(isAutoEntry);
            return;
        }
        this.isAutoEntry = isAutoEntry;
    }

    public final void setAutoEntry(String isAutoEntry)
    { 
        setAutoEntry(Boolean.valueOf(isAutoEntry).booleanValue());
    }

    public final boolean isAutoEntry()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LautoEntry", "is", permLevel);
            return listInfo.isAutoEntry();
        }
        return isAutoEntry;
    }

    public final void setFilePermitted(boolean isFilePermitted)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LfilePermitted", "set", permLevel);
            listInfo.setFilePermitted(isFilePermitted);
            return;
        }
        this.isFilePermitted = isFilePermitted;
    }

    public final void setFilePermitted(String isFilePermitted)
    { 
        setFilePermitted(Boolean.valueOf(isFilePermitted).booleanValue());
    }

    public final boolean isFilePermitted()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LfilePermitted", "is", permLevel);
            return listInfo.isFilePermitted();
        }
        return isFilePermitted;
    }

    public final void setHtmlPermitted(boolean isHtmlPermitted)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LhtmlPermitted", "set", permLevel);
            listInfo.setHtmlPermitted(isHtmlPermitted);
            return;
        }
        this.isHtmlPermitted = isHtmlPermitted;
    }

    public final void setHtmlPermitted(String isHtmlPermitted)
    { 
        setHtmlPermitted(Boolean.valueOf(isHtmlPermitted).booleanValue());
    }

    public final boolean isHtmlPermitted()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LhtmlPermitted", "is", permLevel);
            return listInfo.isHtmlPermitted();
        }
        return isHtmlPermitted;
    }

    public final void setReErase(boolean isReErase)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LreErase", "set", permLevel);
            listInfo.setReErase(isReErase);
            return;
        }
        this.isReErase = isReErase;
    }

    public final void setReErase(String isReErase)
    { 
        setReErase(Boolean.valueOf(isReErase).booleanValue());
    }

    public final boolean isReErase()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LreErase", "is", permLevel);
            return listInfo.isReErase();
        }
        return isReErase;
    }

    public final void setNumbering(boolean isNumbering)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lnumbering", "set", permLevel);
            listInfo.setNumbering(isNumbering);
            return;
        }
        this.isNumbering = isNumbering;
    }

    public final void setNumbering(String isNumbering)
    { 
        setNumbering(Boolean.valueOf(isNumbering).booleanValue());
    }

    public final boolean isNumbering()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lnumbering", "is", permLevel);
            return listInfo.isNumbering();
        }
        return isNumbering;
    }

    /**
     * Parses through Toolkit.atoi, with the current beginNumber as its second argument. Only a
     * result above zero replaces beginNumber; a result of zero or below leaves it unchanged.
     */
    public void setBeginNumber(String number)
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LbeginNumber", "set", permLevel);
            listInfo.setBeginNumber(number);
            return;
        }
        int num = Toolkit.atoi(number, beginNumber);
        if (num > 0) {
            beginNumber = num;
        }
    }

    public int getBeginNumber()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LbeginNumber", "get", permLevel);
            return listInfo.getBeginNumber();
        }
        return beginNumber;
    }

    public final void setOpenPost(boolean isOpenPost)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LopenPost", "set", permLevel);
            listInfo.setOpenPost(isOpenPost);
            return;
        }
        this.isOpenPost = isOpenPost;
    }

    public final void setOpenPost(String isOpenPost)
    { 
        setOpenPost(Boolean.valueOf(isOpenPost).booleanValue());
    }

    public final boolean isOpenPost()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LopenPost", "is", permLevel);
            return listInfo.isOpenPost();
        }
        return isOpenPost;
    }

    public final void setOpenRead(boolean isOpenRead)
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LopenRead", "set", permLevel);
            listInfo.setOpenRead(isOpenRead);
            return;
        }
        this.isOpenRead = isOpenRead;
    }

    public final void setOpenRead(String isOpenRead)
    { 
        setOpenRead(Boolean.valueOf(isOpenRead).booleanValue());
    }

    public final boolean isOpenRead()
    { 
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("LopenRead", "is", permLevel);
            return listInfo.isOpenRead();
        }
        return isOpenRead;
    }

    /**
     * Synchronized, so reading the count and appending the index record happen under one lock on
     * this instance. A wrapper locks itself and then the wrapped instance, so additions through
     * different wrappers of the same direct instance still serialize there.
     */
    public final synchronized void addMail(Mail mail)
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmail", "add", permLevel);
            listInfo.addMail(mail);
            return;
        }
        // The new mail takes number count + 1. For example, with 1000 index records it is written
        // as 1001.mail in the 1001-2000 directory.
        long index = getIndex();
        File archiveFile = new File(this.getScopeDir(index + 1) +
                                    File.separator + (index + 1) + ".mail");
        byte[] buf = new byte[2048];
        int len;
        // FileOutputStream creates or truncates the file, so an existing file with the same number
        // is overwritten.
        BufferedOutputStream out = 
            new BufferedOutputStream(new FileOutputStream(archiveFile), 8192);
        try {
            // Copies the mail in 2048-byte chunks until read returns 0 or less.
            while((len = mail.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, len);
            }
            // Closing the stream here and setting it to null leaves the finally block to close it
            // only when a failure happened before this point.
            out.flush();
            out.close();
            out = null;
            // Header values are read only after the body has been copied; Subject and From are
            // taken as getHeader returns them.
            MailHeader mh = mail.getHeader();
            String subject = (String)mh.getHeader("Subject", true);
            String from = (String)mh.getHeader("From", true);

            File indexFile = new File(serverInfo.getListDirectory(domain, account) +
                                      File.separator + KiriumConst.ARCHIVE_DIRNAME +
                                      File.separator + KiriumConst.INDEX_DIRNAME);
            // The archive date is the current date in the default time zone, formatted as a
            // four-digit year, two-digit month and two-digit day separated by slashes.
            ListArchiveRecord record = new ListArchiveRecord
                (subject, from, new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
            RecordFile recordFile = new RecordFile(indexFile, record);
            try {
                // Appending the index record is the last step, so the count that numbers the next
                // mail grows only once the mail file has been written. If copying throws, no
                // record is added.
                recordFile.addRecord(record);
            }
            finally {
                recordFile.close();
            }
        }
        finally {
            if (out != null) {
                out.close();
                out = null;
            }
        }
    }

    /**
     * Returns null when the numbered file is absent or when removeMail has disabled its index
     * record; otherwise it returns a Mail over the archive file. getScopeDir runs first and
     * creates the range directory even when the file turns out to be missing.
     */
    public final Mail getMail(long index)
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmail", "get", permLevel);
            return listInfo.getMail(index);
        }
        File archiveFile = new File(this.getScopeDir(index) +
                                    File.separator + index + ".mail");
        if (!archiveFile.exists()) {
            return null;
        }
        File indexFile = new File(serverInfo.getListDirectory(domain, account) +
                                  File.separator + 
                                  KiriumConst.ARCHIVE_DIRNAME + File.separator + 
                                  KiriumConst.INDEX_DIRNAME);
        ListArchiveRecord record = new ListArchiveRecord();
        RecordFile recordFile = new RecordFile(indexFile, record);
        try {
            // The mail number is used directly as the record position in the index file.
            record = (ListArchiveRecord)recordFile.getRecord(index);
            if(!record.isEnabled()) {
                return null;
            }
        }
        finally {
            recordFile.close();
        }
        return new Mail(archiveFile);
    }

    /**
     * Deletion is logical: the index record is read, marked disabled and written back at the same
     * position. The .mail file stays on disk, and the record count, and with it future numbering,
     * is unchanged.
     */
    public final void removeMail(long index)
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lmail", "remove", permLevel);
            listInfo.removeMail(index);
            return;
        }
        File indexFile = new File(serverInfo.getListDirectory(domain, account) +
                                  File.separator + 
                                  KiriumConst.ARCHIVE_DIRNAME + File.separator + 
                                  KiriumConst.INDEX_DIRNAME);
        ListArchiveRecord record = new ListArchiveRecord();
        RecordFile recordFile = new RecordFile(indexFile, record);
        try {
            record = (ListArchiveRecord)recordFile.getRecord(index);
            record.setEnabled(false);
            recordFile.setRecord(index, record);
        }
        finally {
            recordFile.close();
        }
    }

    /**
     * Reads archive index records forward from position index through listNextRecords, with n as
     * the count; this is the archive counterpart of getNextMembers.
     */
    public final ArrayList getIndexes(long index, int n)
        throws IOException
    {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission("Lindexes", "get", permLevel);
            return listInfo.getIndexes(index, n);
        }
        File indexFile = new File(serverInfo.getListDirectory(domain, account) +
                                  File.separator + 
                                  KiriumConst.ARCHIVE_DIRNAME + File.separator + 
                                  KiriumConst.INDEX_DIRNAME);
        ListArchiveRecord record = new ListArchiveRecord();
        RecordFile recordFile = new RecordFile(indexFile, record);
        try {
            return recordFile.listNextRecords(index, n);
        }
        finally {
            recordFile.close();
        }
    }

    /**
     * Maps a mail number to its directory of SCOPE_SIZE numbers and creates the directory when it
     * is absent. Multiples of SCOPE_SIZE belong to the range they close, hence the decrement. 1000
     * gives dv 1 and mod 0, so dv becomes 0, begin 1 and end 1000, giving the name 1-1000. 1001
     * gives dv 1 and mod 1, so begin 1001 and end 2000. 0 gives dv -1 and the name -999-0.
     */
    private final File getScopeDir(long index)
    {
        long dv = index / SCOPE_SIZE;
        long mod = index % SCOPE_SIZE;
        if (mod == 0) {
            dv -= 1;
        }
        long begin = dv * SCOPE_SIZE + 1;
        long end = begin + SCOPE_SIZE - 1;
        File listDir = serverInfo.getListDirectory(domain, account);
        File archiveDir = new File(listDir + File.separator +
                                   KiriumConst.ARCHIVE_DIRNAME);
        File dir = new File(archiveDir + File.separator +
                            begin + "-" + end);
        if (!dir.exists()) {
            Toolkit.mkdirs(dir);
        }
        return dir;
    }
}
