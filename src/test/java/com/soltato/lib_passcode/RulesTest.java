/*
 * Checks the rules a new passcode must pass on both screen kinds. The passcode must match the
 * single regular expression, or pc_m_expression is shown. It must match each listed expression, or
 * that entry's own message is shown. It must not appear in the ignore list as a literal or match a
 * KEY_ pattern there, or the listed message is shown. Each refused entry stores nothing, and a
 * passcode that passes every rule still registers.
 */
package com.soltato.lib_passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;

import java.util.Hashtable;

public class RulesTest extends PasscodeTestBase {

	private Activity register(int uiType, String regex, String listRegex, String listMessage, String ignored) throws Exception {
		Passcode_Auth auth = auth(uiType, 5, 30, 4, 8);
		auth.setPasscodeRegularExpression(regex);
		Hashtable<String, String> regexList = new Hashtable<String, String>();
		regexList.put(listRegex, listMessage);
		auth.setPasscodeRegularExpressionList(regexList);
		Hashtable<String, String> ignoreList = new Hashtable<String, String>();
		// Every test also refuses passcodes made of one repeated character through
		// KEY_EQUAL_CHARACTER.
		ignoreList.put(ignored, "금지된 비밀번호");
		ignoreList.put("KEY_EQUAL_CHARACTER", "같은 문자 반복");
		auth.setPasscodeIgnoreList(ignoreList);
		auth.registerPassCode();
		return start();
	}

	private static void twiceOnNormal(Activity screen, String passcode) {
		type(screen, passcode);
		click(screen, "edit_pw_second");
		type(screen, passcode);
		click(screen, "btn_confirm");
	}

	@Test
	public void normalScreenRefusesPasscodesAgainstTheRules() throws Exception {
		Activity screen = register(Passcode_Auth.FIDO_PASSCODE_NORMAL, "^[a-z].*$", "^.{4}$", "네 자리로 입력해 주세요", "a111");

		// "12ab" fails the first-letter rule, and "abcde" passes it but not the four-character
		// list expression. "a111" passes both but is in the ignore list, and "kkkk" repeats one
		// character.
		twiceOnNormal(screen, "12ab");
		assertEquals(string(screen, "pc_m_expression"), text(screen, "tv_explain"));
		settle();
		twiceOnNormal(screen, "abcde");
		assertEquals("네 자리로 입력해 주세요", text(screen, "tv_explain"));
		settle();
		twiceOnNormal(screen, "a111");
		assertEquals("금지된 비밀번호", text(screen, "tv_explain"));
		settle();
		twiceOnNormal(screen, "kkkk");
		assertEquals("같은 문자 반복", text(screen, "tv_explain"));
		settle();
		assertFalse(prefs().contains("PASSKEY"));

		twiceOnNormal(screen, "a7k2");
		assertEquals("[register true null]", results.toString());
		assertEquals(hash("a7k2"), prefs().getString("PASSKEY", null));
	}

	@Test
	public void squareScreenRefusesPasscodesAgainstTheRules() throws Exception {
		Activity screen = register(Passcode_Auth.FIDO_PASSCODE_PIN4, "^[1-9]+$", "^[^5]*$", "5는 쓸 수 없습니다", "9713");

		// The square screen checks the rules on the first entry, before asking for a repeat.
		// "0123" fails "^[1-9]+$" on its 0, and "9513" fails "^[^5]*$" on its 5.
		type(screen, "0123");
		assertEquals(string(screen, "pc_m_expression"), text(screen, "tv_explain"));
		settle();
		type(screen, "9513");
		assertEquals("5는 쓸 수 없습니다", text(screen, "tv_explain"));
		settle();
		type(screen, "9713");
		assertEquals("금지된 비밀번호", text(screen, "tv_explain"));
		settle();
		type(screen, "8888");
		assertEquals("같은 문자 반복", text(screen, "tv_explain"));
		settle();
		assertFalse(prefs().contains("PASSKEY"));

		// "9182" passes every rule, so the second entry is the repeat that completes registration.
		type(screen, "9182");
		type(screen, "9182");
		assertEquals("[register true null]", results.toString());
		assertEquals(hash("9182"), prefs().getString("PASSKEY", null));
	}
}
