/*
 * Turns plain text into HTML in which URLs, mail addresses and phone numbers are wrapped in blue
 * underlined markup whose onClick calls clickOnUrl, clickOnMail or clickOnPhone on window.dxbb.
 * Process walks the text from left to right and takes the earliest match of the three patterns
 * from the current position. It escapes the text before that match with escapeHtml and hands the
 * match to the matching replace method. Anything after the last match is escaped and appended.
 */
package com.galmeto.antispamsms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PlainTextConverter {
	public enum FragType {
		Unkown, Url, Mail, Phone,
	}

	private String m_plainText;

	public PlainTextConverter(String PlainText) {
		m_plainText = PlainText;
	}

	/**
	 * Replaces &, <, >, double quote and single quote with entities and copies every other char,
	 * so a<b becomes a&lt;b. The 16 extra chars of capacity leave room for a few entities.
	 */
	static String escapeHtml(CharSequence text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String replaceUrl(String url) {
		String href = url;

		// If lack of protocol, add http as default
		if (!(href.toLowerCase().startsWith("http://") || href.toLowerCase().startsWith("https://"))) {
			href = "http://" + href;
		}
		
		String ret = "<font color=\"#0000FF\"><u onClick=\"window.dxbb.clickOnUrl('" + href + "')\">"
				+ escapeHtml(url) + "</u></font>";
		return ret;
	}

	private String replaceMail(String mail) {
		String ret = "<font color=\"#0000FF\"><u onClick=\"window.dxbb.clickOnMail('" + mail + "')\">"
				+ escapeHtml(mail) + "</u></font>";
		return ret;
	}

	private String replacePhone(String phone) {
		// Keeps only ASCII digits, so (010)123-4567 is passed on as 0101234567.
		StringBuilder trimmedPhone = new StringBuilder(32);
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if ('0' <= c && c <= '9') {
				trimmedPhone.append(c);
			}
		}
		String trimmed = trimmedPhone.toString();

		// Exclude numbers with fewer than 5 digits
		String ret;
		// A match such as 1234 fits the pattern but has only 4 digits, so it stays plain escaped
		// text.
		if (trimmed.length() >= 5) {
			ret = "<font color=\"#0000FF\"><u onClick=\"window.dxbb.clickOnPhone('" + trimmed + "')\">"
					+ escapeHtml(phone) + "</u></font>";
		} else {
			ret = escapeHtml(phone);
		}
		return ret;
	}

	/**
	 * Empty text returns an empty string. Each find(pos) resets its matcher and searches from pos.
	 * A later type replaces the current pick only with a strictly smaller start, so on a tie URL
	 * beats mail and mail beats phone.
	 */
	public String Process() {
		StringBuilder ret = new StringBuilder(256);
		int pos = 0;

		Pattern pattern_url = Pattern.compile(
				// http/www/wap prefix
				"(http|www|wap)"
				// host
						+ "[0-9a-zA-Z\\.\\-/:]+"
						// a '.'
						+ "\\."
						// domain
						+ "[0-9a-zA-Z\\.\\-/:\\#\\?\\=]+",
				Pattern.CASE_INSENSITIVE);
		Matcher urlMatcher = pattern_url.matcher(m_plainText);

		Pattern pattern_mail = Pattern
				.compile(
				// user
						"[0-9a-zA-Z\\.\\-]+"
								// a '@'
								+ "@"
								// host
								+ "([0-9a-zA-Z\\-]+\\.)+"
								// domain
								+ "[0-9a-zA-Z\\-]+", Pattern.CASE_INSENSITIVE);
		Matcher mailMatcher = pattern_mail.matcher(m_plainText);

		// Accepts an optional ASCII or full-width opening parenthesis and plus sign, then digits
		// and an optional closing parenthesis, then a digit and 2 to 13 digits or dashes. The
		// shortest match is therefore four digits, such as 1234.
		Pattern pattern_phone = Pattern.compile(
				// country code
				"\\(?（?\\+?"
						// area code
						+ "\\d+\\)?）?"
						// local phone number
						+ "\\d+[\\d-]{2,13}");
		Matcher phoneMatcher = pattern_phone.matcher(m_plainText);

		int start = -1;
		int end = -1;
		while (pos < m_plainText.length()) {
			FragType fragType = FragType.Unkown;
			if (urlMatcher.find(pos)) {
				start = urlMatcher.start();
				end = urlMatcher.end();
				fragType = FragType.Url;
			}
			if (mailMatcher.find(pos)) {
				int mailStart = mailMatcher.start();
				if (fragType == FragType.Unkown || mailStart < start) {
					start = mailStart;
					end = mailMatcher.end();
					fragType = FragType.Mail;
				}
			}
			if (phoneMatcher.find(pos)) {
				int phoneStart = phoneMatcher.start();
				if (fragType == FragType.Unkown || phoneStart < start) {
					start = phoneStart;
					end = phoneMatcher.end();
					fragType = FragType.Phone;
				}
			}

			if (fragType != FragType.Unkown) {
				// The text between the previous fragment and this one is only escaped, never
				// linked.
				ret.append(escapeHtml(m_plainText.subSequence(pos, start)));
				String frag = m_plainText.substring(start, end);

				switch (fragType) {
				case Url:
					frag = replaceUrl(frag);
					break;
				case Mail:
					frag = replaceMail(frag);
					break;
				case Phone:
					frag = replacePhone(frag);
					break;
				}

				ret.append(frag);
				// Going on from the end of the match keeps fragments from overlapping; every
				// pattern needs at least one character, so pos always moves forward.
				pos = end;
			} else {
				break;
			}
		}
		if (pos < m_plainText.length()) {
			ret.append(escapeHtml(m_plainText.subSequence(pos, m_plainText.length())));
		}

		return ret.toString();
	}
}
