/*
 * Scores a message body with a table of per-bigram values loaded from a raw resource, and calls
 * the message spam when the score exceeds THRESHOLD. init must run first: it fills m_keys with
 * bigram hash codes, which must be in ascending order for the binary search, fills m_values with
 * the matching byte values, and sets m_maxIndex. getProb returns early for trivial input, averages
 * the looked-up values of every two-character window of the cleaned text, then adds fixed bonuses
 * for links or phone numbers, long messages, unknown senders and MMS. Until init succeeds,
 * m_maxIndex is -1 and every lookup returns m_smoothFactor.
 */
package com.galmeto.antispamsms;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class SpamModel {

	private final double HighestProb = 0;
	/**
	 * Returned for unknown bigrams and as the score of messages treated as normal; at -300 it sits
	 * below THRESHOLD, so those messages are not spam.
	 */
	private final double m_smoothFactor = -300.0;
	private final int m_Order = 2;

	public Context m_context;

	private final double THRESHOLD = -230;

	private IntBuffer m_keys;

	private byte[] m_values;

	private int m_maxIndex;

	public SpamModel(Context context)

	{
		m_context = context;
		m_maxIndex = -1;

	}

	public void init() {

		InputStream is = null;
		DataInputStream dis = null;

		try {
			is = m_context.getResources().openRawResource(R.raw.spam);

			dis = new DataInputStream(is);

			// each entry is a 4-byte key followed later by a 1-byte value
			int arraySize = (dis.available() * 8) / 40;

			// available() divided by 5 gives the entry count. A 500-byte resource gives 100
			// entries: 400 key bytes read here and 100 value bytes read after them.
			byte[] bArray = new byte[arraySize * 4];

			dis.readFully(bArray, 0, bArray.length);

			ByteBuffer bb = ByteBuffer.wrap(bArray);

			// ByteBuffer is big-endian by default, so each group of four bytes is read as a
			// big-endian int key.
			m_keys = bb.asIntBuffer();

			m_values = new byte[arraySize];

			dis.readFully(m_values);

			// Set only after both reads succeed, so after an I/O failure it stays -1 and getValue
			// finds nothing.
			m_maxIndex = arraySize - 1;

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * A plain substring test on the already lowercased body, which returns true at the first
	 * marker found.
	 */
	private boolean containDomainName(String s) {
		final String[] searchStrs = { "http://", "www.", "wap.", ".com",
				".net", ".org",

				".cn", ".asia", ".gov", ".org", ".tv", ".cc", ".info",
				".biz", ".mobi", ".name", ".idv", ".cd", ".hk", ".us", ".cm",
				".tel", ".me",

		};

		boolean bFind = false;
		for (String sstr : searchStrs) {
			if (s.indexOf(sstr) != -1) {
				bFind = true;
				break;
			}
		}
		return bFind;
	}

	public double getProb(String MsgBody, boolean IsFromContact,
			boolean isSMS) {
		double prob;

		if (MsgBody == null) {
			// For a null or blank body, an SMS scores 0, which is above THRESHOLD and so counts as
			// spam, while an MMS scores m_smoothFactor and does not.
			prob = isSMS ? 0 : m_smoothFactor;

		} else {
			String s = MsgBody.trim().toLowerCase();
			if (s.length() == 0) {
				prob = isSMS ? 0 : m_smoothFactor;
			} else {

				if (isSMS && s.length() < 10) {
					// 短信字数少于10个, 我们直接认为是正常短信
					prob = m_smoothFactor;
				} else {
					boolean containWebLink = containDomainName(s);

					// NumberSize counts the digits of the current run. The flag is set when a run
					// of 5 to 13 digits ends at a non-digit or at the end.
					int NumberSize = 0;
					boolean hasPossibleTelenumber = false;
					for (int i = 0; i < s.length(); ++i) {
						char c = s.charAt(i);
						if ('0' <= c && c <= '9') {
							++NumberSize;
						} else {
							if (5 <= NumberSize && NumberSize <= 13) {
								hasPossibleTelenumber = true;
								break;
							}
							NumberSize = 0;
						}
					}
					if (5 <= NumberSize && NumberSize <= 13) {
						hasPossibleTelenumber = true;
					}

					boolean hasPhoneNumberOrWebSite = hasPossibleTelenumber
							|| containWebLink;
					boolean isLongSMS = s.length() >= 40;
					// A message of 26 to 39 characters is neither short nor long.
					boolean isShortSMS = s.length() <= 25;

					if (isShortSMS && IsFromContact
							&& hasPhoneNumberOrWebSite == false) {
						// 是短SMS, 不含电话或网址, 又是通讯录中的人发的,
						// 这种情况直接认定为正常短信
						return m_smoothFactor;
					}

					// 预处理
					final String s1 = SMSPreprocessor.clean(s);

					// 如果短信长度不足2个字, 先认为是正常SMS
					if (s1.length() < 2) {
						return m_smoothFactor;
					}

					// 进行分析

					prob = 0;
					// Slides a two-character window across the text. A cleaned text of 5
					// characters gives 4 windows, each looked up by its String hashCode, and the
					// sum is then divided by 4.
					for (int j = 0; j < s1.length() + 1 - m_Order; ++j) {
						String sub = s1.substring(j, j + m_Order);

						double partialProb = getValue(sub.hashCode());

						prob += partialProb;
					}

					prob /= (s1.length() + 1 - m_Order);

					if (hasPhoneNumberOrWebSite) {
						// Adds 2 * 300 / 25 = 24 to the score; the long-message bonus below adds
						// the same amount.
						prob += ((m_Order) * ((m_smoothFactor) * -1.0)) / 25.0;
					}

					if (isLongSMS) {
						prob += ((m_Order) * ((m_smoothFactor) * -1.0)) / 25.0;
					}

					// 如果是陌生人
					if (IsFromContact == false) {
						prob += 10.0;
					}

					// 如果是彩信
					if (isSMS == false) {
						prob += 10.0;
					}

				}
			}
		}

		return prob;
	}

	public boolean isSpam(String msg, boolean isFromContact,
			boolean isSMS) {

		final double prob = getProb(msg, isFromContact, isSMS);
		// The comparison is strictly greater, so a score of exactly -230 is not spam.
		return prob > THRESHOLD;
	}

	/**
	 * Binary search over m_keys from index 0 to m_maxIndex. On a hit it returns the byte at that
	 * index widened to double, and otherwise it returns m_smoothFactor.
	 */
	private double getValue(int key) {

		boolean find=false;
		int low = 0;
		int high = m_maxIndex;
		int mid=0;
		
		while (low <= high && find == false) {

			mid = (low + high) / 2;

			int mval = m_keys.get(mid);

			if (key > mval) {
				low = mid + 1;
			} else if (key == mval) {
				find = true;
			} else {
				high = mid - 1;
			}
		}

		return find ? m_values[mid] : m_smoothFactor;

	}

}
