/*
 * Pairs a sender pattern with a forwarding target; the pattern defaults to "*" and is matched
 * against an address through MailAddress.implies.
 */
package jp.co.bravabex.kirium;

import jp.co.bravabex.mail.MailAddress;

public final class ForwardRule {

	private String from = "*";
	private String forward = "";

	public ForwardRule() {

	}

	public ForwardRule(String from, String forward) {
		setFrom(from);
		setForward(forward);
	}

	/**
	 * Null leaves the pattern unchanged, and blank text resets it to "*".
	 */
	public final void setFrom(String from) {
		if (from != null) {
			if (from.trim().length() == 0) {
				this.from = "*";
			} else {
				this.from = from;
			}
		}
	}

	public final String getFrom() {
		return from;
	}

	public final void setForward(String forward) {
		if (forward != null) {
			this.forward = forward;
		}
	}

	public final String getForward() {
		return forward;
	}

	public final boolean impliesFrom(String address) {
		return MailAddress.implies(address, from);
	}

	/**
	 * Compares pattern and target ignoring case; a null rule is never equal.
	 */
	public final boolean equals(ForwardRule rule) {
		if (rule == null) {
			return false;
		}
		if (!from.equalsIgnoreCase(rule.getFrom())) {
			return false;
		}
		if (!forward.equalsIgnoreCase(rule.getForward())) {
			return false;
		}
		return true;
	}
}
