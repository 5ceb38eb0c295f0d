/*
 * Represents one user's mail directory, located through ServerInfo from the user's domain and
 * account, as a File that also serves as the filter and comparator for the .mail files inside it.
 * The user's byte total is cached in UserInfo, where -1 means not yet known: size() fills it in,
 * and addSize and subSize adjust it. lock and unlock use the UserInfo's mbxLock, so every MailBox
 * built for the same UserInfo shares one lock. list sets direction before sorting, and compare
 * reads it.
 */
package jp.co.bravabex.kirium;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import jp.co.bravabex.util.Order;
import jp.co.bravabex.util.Toolkit;

public final class MailBox extends File implements FileFilter, Comparator<File>
{
    private UserInfo userInfo;
    private int direction = 1;

    public MailBox(ServerInfo serverInfo, UserInfo userInfo)
        throws IOException
    {
        // makePath is static because the path must exist before the File superclass is built. A
        // false result from Toolkit.mkdirs ends construction with IOException.
        super(makePath(serverInfo, userInfo));
        this.userInfo = userInfo;
        if (!Toolkit.mkdirs(this)) {
            throw new IOException("Invalid directory (" + super.getAbsolutePath() + ")");
        }
    }

    private static String makePath(ServerInfo serverInfo, UserInfo userInfo) 
    {
        return serverInfo.getMailDirectory(userInfo.getDomain(), userInfo.getAccount()).toString();
    }

    public String getOwner()
    {
        return userInfo.getUser();
    }

    public void lock()
    {
        userInfo.mbxLock.lock();
    }

    public void unlock()
    {
        userInfo.mbxLock.unlock();
    }

    /**
     * Recomputes only when the cached value is -1 and the directory exists, counting only files
     * that accept passes. A missing directory leaves -1 as the result.
     */
    public long size()
    {
        long size = userInfo.getUsingMailBoxSize();
        if ((size == -1) && super.exists()) {
            size = 0;
            File[] files = super.listFiles(this);
            if (files != null) {
                for(int i = 0, len = files.length; i < len; ++i) {
                    size += files[i].length();
                }
            }
            userInfo.setUsingMailBoxSize(size);
        }
        return size;
    }

    public void addSize(long s)
    {
        long size = userInfo.getUsingMailBoxSize();
        if (size == -1) {
            size = size();
        }
        userInfo.setUsingMailBoxSize(size + s);
    }

    public void subSize(long s)
    {
        long size = userInfo.getUsingMailBoxSize();
        if (size == -1) {
            size = size();
        }
        userInfo.setUsingMailBoxSize(size - s);
    }

    public File[] list(Order order)
    {
        File[] files = super.listFiles(this);
        if ((files != null) && (files.length != 0)) {
            if (order.equals(Order.DESC)) {
                direction = -1; // Set to the descent order.
            }
            else {
                direction = 1;
            }
            Arrays.sort(files, this);
        }
        return files;
    }

    @Override
    public final boolean accept(File tmp)
    {
        if (tmp.isDirectory()) {
            return false;
        }
        return tmp.getName().endsWith(".mail");
    }

    /**
     * Orders by the number before the dot instead of by text, so ascending order puts 3.mail
     * before 12.mail; direction -1 flips the sign for descending order.
     */
    @Override
    public int compare(File file1, File file2)
    {
        long filenum1 = Toolkit.atol(Toolkit.frontstring(file1.getName(), "."), 0);
        long filenum2 = Toolkit.atol(Toolkit.frontstring(file2.getName(), "."), 0);
        if (filenum1 < filenum2) {
            return (-1 * direction);
        }
        else if (filenum1 == filenum2) {
            return 0;
        }
        else {
            return (1 * direction);
        }
    }
}
