/*
 * Holds the shared names of the configuration and data files, the configuration class name, and
 * the archive directory and index names. ListInfo joins ARCHIVE_DIRNAME and INDEX_DIRNAME under
 * each list directory to locate a list's archive index file.
 */
package jp.co.bravabex.kirium;

public final class KiriumConst
{
    public static final String CONFIG_FILENAME = "kirium.conf";
    public static final String USER_FILENAME   = "kirium.user";
    public static final String KEY_FILENAME    = "kirium.key";
    public static final String LIST_FILENAME   = "kirium.list";
    public static final String DDNS_FILENAME   = "kirium.ddns";
    public static final String MIME_FILENAME   = "kirium.mime";
    public static final String FORWARD_FILENAME = "kirium.forward";
    public static final String REPLY_FILENAME   = "kirium.reply";
    public static final String TASK_FILENAME    = "kirium.task";
    public static final String VSCANNER_FILENAME = "kirium.vscanner";

    public static final String KIRIUM_CONFIG  = "jp.co.bravabex.kirium.KiriumConfig";

    public static final String ARCHIVE_DIRNAME = "archive";
    public static final String INDEX_DIRNAME   = "index";
    public static final String INDEX_FILENAME  = "index";
}
