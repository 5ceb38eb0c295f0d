/*
 * Fixed-length record of 66 bytes: a 64-byte mail address field followed by a 2-byte attribute
 * field, with strings encoded in the platform default charset. The constructor cuts each value to
 * its field size in bytes. newInstance and setData read the fields back by offset, and getData
 * writes them zero-padded. Two records are equal when their mail addresses match under
 * MailAddress.equals; the attribute is ignored.
 */
package jp.co.bravabex.kirium.admin;

import java.io.IOException;

import jp.co.bravabex.io.Record;
import jp.co.bravabex.mail.MailAddress;

public class MemberRecord extends Record
{
    /**
     * Mail address field length in bytes, at offset 0.
     */
    private static final int ADDRESS_SIZE = 64;

    /**
     * Attribute field length in bytes, at offset 64.
     */
    private static final int ATTRIBUTE_SIZE = 1+1;

    /**
     * Total record length, 64 + 2 = 66 bytes, which length() reports.
     */
    private static final int RECORD_SIZE = ADDRESS_SIZE + ATTRIBUTE_SIZE;

    private String mailAddr = "";

    private String attr = "";

    public MemberRecord(final String mailAddr, final String attr)
    {
        // A null value is stored as an empty string.
        String addr = (mailAddr == null) ? "" : mailAddr;
        String attribute = (attr == null) ? "" : attr;
        // cut both values to their fixed field sizes
        byte[] b = addr.getBytes();
        // Values are cut by encoded bytes, not by characters, so a 70-byte address keeps its first
        // 64 bytes.
        if (b.length > ADDRESS_SIZE) {
            addr = new String(b, 0, ADDRESS_SIZE);
        }
        b = attribute.getBytes();
        if (b.length > ATTRIBUTE_SIZE) {
            attribute = new String(b, 0, ATTRIBUTE_SIZE);
        }
        // Trimmed after cutting, so spaces at either end are not stored.
        this.mailAddr = addr.trim();
        this.attr = attribute.trim();
    }

    /**
     * Empty record, used as a template or to be filled by setData.
     */
    public MemberRecord()
    {
    }

    public final Record newInstance(final byte[] b)
    {
        // b must hold at least 66 bytes. String.trim removes the zero padding written by getData,
        // because NUL is below a space.
        final String mailAddr = new String(b, 0, ADDRESS_SIZE).trim();
        final String attr = new String(b, ADDRESS_SIZE, ATTRIBUTE_SIZE).trim();
        return new MemberRecord(mailAddr, attr);
    }

    @Override
    public final int length()
    {
        return RECORD_SIZE;
    }

    @Override
    public boolean equals(final Record r)
    {
        if (r instanceof MemberRecord) {
            return MailAddress.equals(mailAddr, ((MemberRecord)r).getMailAddress());
        } else {
            return false;
        }
    }

    @Override
    protected void setData(final byte[] b) throws IOException
    {
        mailAddr = new String(b, 0, ADDRESS_SIZE).trim();
        attr = new String(b, ADDRESS_SIZE, ATTRIBUTE_SIZE).trim();
    }

    @Override
    protected byte[] getData() throws IOException
    {
        // A new array starts zero-filled, so shorter values are padded with zero bytes. The copies
        // fit only while each value's encoded length stays within its field size, which the
        // constructor enforces.
        final byte[] buf = new byte[RECORD_SIZE];
        byte[] bytes = mailAddr.getBytes();
        System.arraycopy(bytes, 0, buf, 0, bytes.length);
        bytes = attr.getBytes();
        System.arraycopy(bytes, 0, buf, ADDRESS_SIZE, bytes.length);
        return buf;
    }

    public final String getMailAddress()
    {
        return mailAddr;
    }

    public final String getAttribute()
    {
        return attr;
    }
}
