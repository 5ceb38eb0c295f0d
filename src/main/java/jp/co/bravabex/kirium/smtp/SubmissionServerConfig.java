/*
 * Submission-specific SMTP server settings: the ServerInfo taken from the superclass is kept in a
 * field, and port reads and writes go to its submissions or submission port according to its
 * submission-over-SSL flag, which also answers isOverSSL.
 */
package jp.co.bravabex.kirium.smtp;

import jp.co.bravabex.kirium.ServerInfo;

/**
 * Submissionサーバの設定クラス。
 * 
 */
public final class SubmissionServerConfig extends SmtpServerConfig
{
    private ServerInfo serverInfo = null;

    {
        this.serverInfo = super.getServerInfo();
    }

    @Override
    public String getServerName()
    {
        return "SUBMISSION";
    }

    /*
     * SSLの有無によりSubmissionsポートまたはSubmissionポートを設定
     */
    @Override
    public final void setPort(int port)
    {
        // The flag is read at call time, so set it before the port, or the value is stored in the
        // other port field.
        if ( isOverSSL() )
        {
            serverInfo.setSubmissionsPort(port);
        }
        else
        {
            serverInfo.setSubmissionPort(port);
        }
    }

    /*
     * SSLの有無によりSubmissionsポートまたはSubmissionポートを返す
     */
    @Override
    public final int getPort()
    {
        if ( isOverSSL() )
        {
            return serverInfo.getSubmissionsPort();
        }
        else
        {
            return serverInfo.getSubmissionPort();
        }
    }

    @Override
    public boolean isOverSSL()
    {
        return serverInfo.isSubmissionOverSSL();
    }
}
