/*
 * Keeps only the letters of a message text, in their order.
 */
package com.galmeto.antispamsms;

/**
 * Reduces a message text to what SpamModel scores in pairs: its letters. Digits, spaces,
 * punctuation and symbols are dropped, since getProb weighs numbers and links by itself.
 */
public class SMSPreprocessor {

	/**
	 * For example "Win $100 now!" gives "Winnow"; a null text throws on length().
	 */
	public static String clean(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetter(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
