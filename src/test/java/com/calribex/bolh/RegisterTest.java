/*
 * Robolectric tests of Register, which is opened through MainActivity's register button.
 * openAndFill fills the form with valid values and the captcha code, read by reflection from the
 * Captcha object stored as the tag of ivTextCaptcha. Each test then changes one field and clicks
 * send. Local checks, such as a field that is too short or a wrong code, answer at once and keep
 * the form. Requests to the server go through StandIn's proxy and are awaited with waitFor. A
 * success hides the form fields, and server errors are shown in the errors view.
 */
package com.calribex.bolh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rogerlemmonapps.captcha.Captcha;

import java.lang.reflect.Field;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Set by openAndFill; every helper below reads it, so each test must call openAndFill first.
	 */
	private Register register;

	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	/** Opens Register from MainActivity and fills the form with valid values and the captcha's code. */
	private void openAndFill(String email, String password, String repassword) throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.register).performClick();
		register = Robolectric.buildActivity(Register.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		// answer is protected in Captcha, so the test reads the expected code through reflection.
		Field answer = Captcha.class.getDeclaredField("answer");
		answer.setAccessible(true);
		type(R.id.captcha, (String) answer.get(register.findViewById(R.id.ivTextCaptcha).getTag()));
		type(R.id.email, email);
		type(R.id.nickname, "tester");
		type(R.id.password, password);
		type(R.id.repassword, repassword);
	}

	private void type(int id, String text) {
		((EditText) register.findViewById(id)).setText(text);
	}

	private String errors() {
		return ((TextView) register.findViewById(R.id.errors)).getText().toString();
	}

	private int visibility(int id) {
		return register.findViewById(id).getVisibility();
	}

	@Test
	public void newUserRegistersWithChosenTownAndCanLogIn() throws Exception {
		openAndFill("new@example.com", "secret1", "secret1");
		((Spinner) register.findViewById(R.id.spinner)).setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		register.findViewById(R.id.send).performClick();
		// The waiting text is shown right after the click, before the background request returns.
		assertEquals("Подождите, идет процесс регистрации", errors());
		StandIn.waitFor(() -> errors().startsWith("Вы зарегистрированы"));
		assertTrue(errors().contains("(город 5)"));
		for (int id : new int[] {R.id.email, R.id.nickname, R.id.password, R.id.repassword, R.id.spinner, R.id.captcha, R.id.ivTextCaptcha}) {
			assertEquals(View.INVISIBLE, visibility(id));
		}
		// Logging in directly at the server returns a non-empty key, proving the user was stored.
		assertFalse(StandIn.login("new@example.com", "secret1").isEmpty());
	}

	@Test
	public void shortFieldsOrWrongCodeSendNothing() throws Exception {
		openAndFill("short@example.com", "secret1", "secret1");
		int[] fields = {R.id.email, R.id.nickname, R.id.password, R.id.repassword};
		String[] names = {"email", "никнейм", "пароль", "для повтора пароля"};
		for (int i = 0; i < fields.length; i++) {
			// Each field in turn gets a 4-character value and is then restored, so every message
			// names only that field.
			String kept = ((EditText) register.findViewById(fields[i])).getText().toString();
			type(fields[i], "abcd");
			register.findViewById(R.id.send).performClick();
			assertEquals("Слишком короткое значение в поле " + names[i], errors());
			assertEquals(View.VISIBLE, visibility(R.id.send));
			type(fields[i], kept);
		}
		// With all fields valid, only the captcha code differs, so the code check alone rejects
		// the form.
		type(R.id.captcha, "wrong");
		register.findViewById(R.id.send).performClick();
		assertEquals("Неверный код с картинки", errors());
		assertEquals(View.VISIBLE, visibility(R.id.send));
	}

	@Test
	public void serverErrorsKeepTheForm() throws Exception {
		StandIn.addUser("taken@example.com", "secret1");
		openAndFill("taken@example.com", "secret1", "secret1");
		register.findViewById(R.id.send).performClick();
		StandIn.waitFor(() -> errors().startsWith("ошибка: пользователь с таким email"));
		type(R.id.email, "other@example.com");
		// secret2 passes the local length check, so the mismatch is reported by the server, not by
		// Register.
		type(R.id.repassword, "secret2");
		register.findViewById(R.id.send).performClick();
		StandIn.waitFor(() -> errors().startsWith("ошибка: пароли не совпадают"));
		// Port 1 has no listener, so the request fails and Register shows its no-connection error.
		String port = System.setProperty("http.proxyPort", "1");
		try {
			register.findViewById(R.id.send).performClick();
			StandIn.waitFor(() -> errors().equals("ошибка: нет связи с сервером"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// After every error the form stays visible, so the user can correct it and send again.
		assertEquals(View.VISIBLE, visibility(R.id.send));
		assertEquals(View.VISIBLE, visibility(R.id.email));
		assertEquals(View.VISIBLE, visibility(R.id.ivTextCaptcha));
	}
}
