/*
 * Static helpers that normalize, split, check, compare and wildcard-match mail address strings.
 * purify is the common first step: it keeps the text inside the first <...>, drops the first (...)
 * comment and removes double quotes. getAccount, getDomain, isValid and equals work on its result.
 * The account and domain are split at the first "@", or at the first ":" when there is no "@", and
 * validity is checked character by character against fixed character classes.
 */
package jp.co.bravabex.mail;

public final class MailAddress {

    /**
     * No instances; all members are static.
     */
    private MailAddress() {
    }

    /**
     * メールアドレスの不純物を取り除く。
     * <ul>
     * <li>ダブルクォーテーション（"）。
     * <li>括弧（＜＞、（））
     * </ul>
     * 汚染されていない場合は、元のアドレス自体を返す。
     * @param address 不純なメールアドレス
     * @return 純粋なメールアドレス
     */
    public static final String purify(String address) {
        // Null passes through; otherwise at most one <...> pair and one (...) pair are handled,
        // and only when the opening mark comes first.
        if (address == null) {
            return null;
        }

        int leftIndex = address.indexOf("<");
        int rightIndex = address.indexOf(">");
        if (leftIndex != -1 && rightIndex != -1 && leftIndex < rightIndex) {
            // The text inside the angle brackets replaces the whole string, so a display name such
            // as Name <acct@host> gives acct@host.
            address = address.substring(leftIndex + 1, rightIndex).trim();
        }

        leftIndex = address.indexOf("(");
        rightIndex = address.indexOf(")");
        if (leftIndex != -1 && rightIndex != -1 && leftIndex < rightIndex) {
            // The comment is cut out and the two sides are joined with no space, so acct@host
            // (Name) gives acct@host.
            String strLeft = address.substring(0, leftIndex).trim();
            String strRight = address.substring(rightIndex + 1).trim();
            address = strLeft + strRight;
        }

        return address.replaceAll("\"", "");
    }

    /**
     * アドレスからアカウントを抽出する。
     * @param address メールアドレス
     * @return アカウント　アドレスから抽出できない場合は、null
     */
    public static final String getAccount(String address) {
        address = purify(address);
        if (address == null) {
            return null;
        }

        // Everything before the first "@" is the account, e.g. acct@host gives acct; ":" is tried
        // only when there is no "@", and null means neither was found.
        int index = address.indexOf("@");
        if (index == -1) {
            index = address.indexOf(":");
            if (index == -1) {
                return null;
            }
        }

        return address.substring(0, index);
    }

    /**
     * アドレスからドメインを抽出する。
     * @param address メールアドレス
     * @return ドメイン名　アドレスから抽出できない場合は、null
     */
    public static final String getDomain(String address) {
        address = purify(address);
        if (address == null) {
            return null;
        }

        // Everything after the first separator is the domain, so a second "@" ends up inside it.
        int index = address.indexOf("@");
        if (index == -1) {
            index = address.indexOf(":");
            if (index == -1) {
                return null;
            }
        }

        return address.substring(index + 1);
    }

    /**
     * メールアドレス正規表現チェック。
     * @param address メールアドレス
     * @return true:正規
     */
    public static final boolean isValid(String address) {
        if (address == null) {
            return false;
        }

        // Rough pre-check on the raw text: it needs an "@" or ":" and at least one ".", anywhere.
        if ((address.indexOf("@") == -1) && (address.indexOf(":") == -1)) {
            return false;
        } else if (address.indexOf(".") == -1) {
            return false;
        }

        address = purify(address);
        String account = getAccount(address);
        if (isValidAccount(account) == false) {
            return false;
        }
        String domain = getDomain(address);
        if (isValidDomain(domain) == false) {
            return false;
        }

        return true;
    }

    public static final boolean isValidAccount(String account) {
        if ((account == null) || (account.trim().length() == 0)) {
            return false;
        }

        final int max = account.length();
        for (int i = 0; i < max; i++) {
            // Each character is tested alone against the allowed account set; spaces and "@" fail.
            if (String.valueOf(account.charAt(i)).matches("[a-zA-Z0-9!#\\$%'\\+\\-=\\^_`{}~.]") == false) {
                return false;
            }
        }

        return true;
    }

    public static final boolean isValidDomain(String domain) {
        if ((domain == null) || (domain.trim().length() == 0)) {
            return false;
        }

        // One leading "@" or ":" is dropped before the character check.
        if (domain.startsWith("@") || domain.startsWith(":")) {
            domain = domain.substring(1);
        }
        final int max = domain.length();
        for (int i = 0; i < max; i++) {
            // Only letters, digits, "-" and "." pass; the order of labels and dots is not checked.
            if (String.valueOf(domain.charAt(i)).matches("[a-zA-Z0-9\\-.]") == false) {
                return false;
            }
        }

        return true;
    }

    public static final boolean equals(String address1, String address2) {
        // False when either side is null, even when both are.
        if (address1 == null || address2 == null) {
            return false;
        }

        address1 = purify(address1);
        address2 = purify(address2);

        // Compares the purified forms ignoring case, so "Acct@Host" and <acct@host> are equal.
        return address1.equalsIgnoreCase(address2);
    }

    public static final String join(String account, String domain) {
        StringBuilder buf = new StringBuilder(32);
        // Parts are joined as given, without purify or any check.
        buf.append(account);
        buf.append("@");
        buf.append(domain);
        return buf.toString();
    }

    /**
     * 与えたアドレス内にワイルドカード表記がある場合、
     * そのワイルドカード内に範囲がアドレスが含まれているか否かを調べる。
     * @param address1 アドレス
     * @param address2 範囲
     * @return true:含まれている
     */
    public static final boolean implies(String address1, String address2) {
        if (address1 == null || address2 == null) {
            return false;
        }

        String regexFrom = address2.replaceAll("([\\p{Punct}&&[^*]])", "\\\\$1");
        regexFrom = regexFrom.replaceAll("\\*", ".+");

        address1 = address1.toLowerCase();
        regexFrom = regexFrom.toLowerCase();
        return address1.matches(regexFrom);
    }

}
