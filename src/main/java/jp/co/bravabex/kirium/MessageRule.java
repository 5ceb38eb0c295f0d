/*
 * Holds one header-filter rule: a header name, a keyword, a condition and an action, plus a
 * priority set after construction. The constructor runs the private setters. They keep the
 * defaults (condition exist, action neutral, empty header and keyword) whenever a value is null or
 * is not one of the known constants. A regex is compiled only for the match condition.
 */
package jp.co.bravabex.kirium;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * MessageRule Class
 */
public final class MessageRule implements Serializable {
  public static final String CONDITION_EXIST = "exist";
  public static final String CONDITION_ABSENT = "absent";
  public static final String CONDITION_INCLUDE = "include";
  public static final String CONDITION_EXCLUDE = "exclude";
  public static final String CONDITION_MATCH = "match";

  public static final String ACTION_ALLOW = "allow";
  public static final String ACTION_DENY = "deny";
  public static final String ACTION_ADMIN = "admin";
  /**
   * setAction never accepts this value, so a rule ends up neutral only by keeping the default.
   */
  public static final String ACTION_NEUTRAL = "neutral";

  private int priority = 0;
  private String header = "";
  private String condition = CONDITION_EXIST;
  private String action = ACTION_NEUTRAL;
  private String keyword = "";
  private Pattern pattern = null;

  public MessageRule(String header, String keyword, String condition, String action) {
    setHeader(header);
    setKeyword(keyword);
    setCondition(condition);
    setAction(action);
    // This tests the raw argument, so the pattern is compiled only when condition was exactly
    // match; an invalid regular expression throws PatternSyntaxException here.
    if (CONDITION_MATCH.equals(condition) && keyword != null) {
      pattern = Pattern.compile(keyword);
    }
  }

  public final void setPriority(int pri) {
    priority = pri;
  }

  public final int getPriority() {
    return priority;
  }

  private final void setHeader(String h) {
    if (h != null) {
      header = h;
    }
  }

  public final String getHeader() {
    return header;
  }

  private final void setCondition(String con) {
    if (con != null && (con.equals(CONDITION_EXIST) || con.equals(CONDITION_ABSENT) || con.equals(CONDITION_INCLUDE) || con.equals(CONDITION_EXCLUDE) || con.equals(CONDITION_MATCH))) {
      condition = con;
    }
  }

  public final String getCondition() {
    return condition;
  }

  private final void setAction(String act) {
    if (act != null && (act.equals(ACTION_ALLOW) || act.equals(ACTION_DENY) || act.equals(ACTION_ADMIN))) {
      action = act;
    }
  }

  public final String getAction() {
    return action;
  }

  private final void setKeyword(String key) {
    if (key != null) {
      keyword = key;
    }
  }

  public final String getKeyword() {
    return keyword;
  }

  public Pattern getPattern() {
    return pattern;
  }

  public final String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append(header);
    buf.append(" ");
    buf.append(keyword);
    buf.append(" ");
    buf.append(condition);
    buf.append(" ");
    buf.append(action);
    return buf.toString();
  }

  /**
   * Overloads rather than overrides equals(Object), and compares the toString forms while ignoring
   * case and priority; for example, Subject spam include deny equals subject SPAM include deny.
   */
  public final boolean equals(MessageRule rule) {
    if (rule == null) {
      return false;
    }
    String ruleString0 = this.toString();
    String ruleString1 = rule.toString();
    return ruleString0.equalsIgnoreCase(ruleString1);
  }
}
