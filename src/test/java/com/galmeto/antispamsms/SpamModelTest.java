/*
 * Tests the spam classifier built from the app context. isSpam must flag typical Chinese and
 * English promotions and pass everyday messages. getProb must return the fixed scores 0 and -300
 * for null, short and contact texts, must treat dates and times differently from phone numbers,
 * and must give a contact's text 10 less than the same text from a stranger.
 */
package com.galmeto.antispamsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpamModelTest extends AppTestCase {

	/**
	 * Every test scores with a model that has gone through init() after construction.
	 */
	private SpamModel model() {
		SpamModel model = new SpamModel(app);
		model.init();
		return model;
	}

	@Test
	public void typicalSpamScoresAboveTheThresholdAndEverydayTextDoesNot() {
		SpamModel model = model();
		assertTrue(model.isSpam(BlockingTest.SPAM, false, true));
		assertTrue(model.isSpam("恭喜您获得本店大奖，请致电13800138000领取现金红包", false, true));
		assertTrue(model.isSpam("Free entry to win a cash prize, click to claim now", false, true));
		assertFalse(model.isSpam(BlockingTest.EVERYDAY, false, true));
		assertFalse(model.isSpam("妈妈，我今天晚上加班，不回家吃饭了", false, true));
		assertFalse(model.isSpam("See the photos from our trip at www.example.com, they came out great", false, true));
	}

	@Test
	public void shortEmptyAndContactTextsCountAsNormal() {
		SpamModel model = model();
		// A null text scores 0 when the last flag is true and -300 when it is false. The short
		// texts also score -300, but "claim cash prize" with a false second flag is still spam, so
		// the short-text cutoff depends on that flag.
		assertEquals(0, model.getProb(null, false, true), 0);
		assertEquals(-300, model.getProb(null, false, false), 0);
		assertEquals(-300, model.getProb("prize 99", false, true), 0);
		assertEquals(-300, model.getProb("claim cash prize", true, true), 0);
		assertEquals(-300, model.getProb("1234567890 !!!", false, false), 0);
		// a date and a time are no phone number, however many digits they add up to
		assertEquals(model.getProb("see you on 1/2 at 1:3 then", false, true),
				model.getProb("see you on 12/25 at 10:30 then", false, true), 1e-9);
		// the same short text from a stranger is scored, and a contact's pays 10 less
		assertTrue(model.isSpam("claim cash prize", false, true));
		assertEquals(model.getProb("claim your cash prize now at once", false, true) - 10,
				model.getProb("claim your cash prize now at once", true, true), 1e-9);
	}

	@Test
	public void cleanKeepsOnlyLetters() {
		// clean() drops digits, spaces and punctuation and keeps Latin and CJK letters, so "win
		// 1,000 中奖! ok?" becomes "win中奖ok".
		assertEquals("win中奖ok", SMSPreprocessor.clean("win 1,000 中奖! ok?"));
	}
}
