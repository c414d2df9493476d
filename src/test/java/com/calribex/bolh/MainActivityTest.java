/*
 * Robolectric tests of MainActivity's login screen and of the site page it opens. Each test builds
 * the activity, fills the email, password and remember fields, clicks a button, then checks
 * toasts, the "MainActivity" preferences and the activities and services that were started.
 * Network calls reach a local HTTP server through the proxy that the StandIn class rule sets.
 * StandIn.waitFor idles the main looper until the background answer arrives. The server lives for
 * the whole class, so registered users carry over between tests, and each test registers its own
 * email.
 */
package com.calribex.bolh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Prefix of the board URL the app is expected to open: BOARD + key + "/" + password, as the
	 * assertions below build it.
	 */
	private static final String BOARD = "http://app.board-service.example/auth/authuserforkey/";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * One server for all tests of this class, started before the first test and stopped after the
	 * last.
	 */
	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	/**
	 * Same file that MainActivity is expected to read and write for the saved email, password and
	 * key.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * setup() runs create, start and resume, so the views exist before they are filled; clicking
	 * send starts the login, and the activity is returned for later checks.
	 */
	private MainActivity login(String email, String password, boolean remember) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		((CheckBox) activity.findViewById(R.id.remember)).setChecked(remember);
		activity.findViewById(R.id.send).performClick();
		return activity;
	}

	@Test
	public void startShowsSavedEmailAndPassword() {
		// commit() writes synchronously, so the values are already stored when onCreate reads
		// them.
		prefs().edit().putString("email", "user@example.com").putString("password", "secret1").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("user@example.com", text(activity, R.id.email));
		assertEquals("secret1", text(activity, R.id.password));
		// Without a saved key, start only fills the fields and opens nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Reports pushService as running, so destroying the activity is expected to stop it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, pushService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertEquals(pushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void registerOpensRegistrationWithCaptchaAndTowns() {
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.register).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Register.class.getName(), next.getComponent().getClassName());
		Register register = Robolectric.buildActivity(Register.class, next).setup().get();
		Spinner spinner = register.findViewById(R.id.spinner);
		assertEquals(40, spinner.getCount());
		assertEquals("Малгобек", spinner.getSelectedItem());
		assertNotNull(((ImageView) register.findViewById(R.id.ivTextCaptcha)).getDrawable());
	}

	@Test
	public void offlineSendAndRegisterOpenNothing() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The network is removed after setup, so the check fails on each click: two clicks give
		// two toasts and start nothing.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.send).performClick();
		activity.findViewById(R.id.register).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void siteLoadsTheKeyUrl() {
		Intent intent = new Intent(app, site.class).putExtra("key", BOARD + "abcdef/secret1");
		site page = Robolectric.buildActivity(site.class, intent).setup().get();
		// site gives its WebView no id, so the test reaches it as the first child of the content
		// frame that setContentView filled.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(BOARD + "abcdef/secret1", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void rememberedLoginSavesKeyStartsServiceAndOpensBoard() throws Exception {
		String key = StandIn.addUser("remember@example.com", "secret1");
		login("remember@example.com", "secret1", true);
		// The login answer arrives on a background thread; waitFor polls for up to 10 s until the
		// success toast appears.
		StandIn.waitFor(() -> "Вы авторизовались".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(key, prefs().getString("key", ""));
		assertEquals("remember@example.com", prefs().getString("email", null));
		assertEquals("secret1", prefs().getString("password", null));
		assertEquals(pushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// With key k, the extra is BOARD + k + "/secret1", so the password is appended after the
		// key the server returned.
		assertEquals(BOARD + key + "/secret1", shadowOf(app).getNextStartedActivity().getStringExtra("key"));
	}

	@Test
	public void loginWithoutRememberSavesNothing() throws Exception {
		String key = StandIn.addUser("once@example.com", "secret1");
		login("once@example.com", "secret1", false);
		StandIn.waitFor(() -> "Вы авторизовались".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(BOARD + key + "/secret1", shadowOf(app).getNextStartedActivity().getStringExtra("key"));
		// With remember unchecked, nothing at all is written to the preferences, so neither the
		// key nor the service is started.
		assertTrue(prefs().getAll().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void wrongOrMissingDataOpensNothing() throws Exception {
		StandIn.addUser("wrong@example.com", "secret1");
		MainActivity activity = login("wrong@example.com", "secret2", false);
		StandIn.waitFor(() -> "Неверные данные".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.send).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.register).getVisibility());

		// "ab" is too short for an email and the second pair has an empty password; both fail the
		// local check, which shows the message and sends no request.
		for (String[] data : new String[][] {{"ab", "secret1"}, {"wrong@example.com", ""}}) {
			activity = login(data[0], data[1], false);
			assertEquals("Не все поля заполненны", text(activity, R.id.errors));
			assertEquals("", text(activity, R.id.content));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.send).getVisibility());
		}

		// Port 1 has no listener, so the connection fails. setProperty returns the previous port,
		// and the finally block restores it for the tests that follow.
		String port = System.setProperty("http.proxyPort", "1");
		try {
			login("wrong@example.com", "secret1", true);
			StandIn.waitFor(() -> "Нет связи с сервером".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		// A failed login stores no key, even with remember checked.
		assertNull(prefs().getString("key", null));
	}

	@Test
	public void savedKeyLogsInAtStart() {
		// The saved key ends in a newline, but the expected URL below has none, so the app is
		// expected to strip it before use.
		prefs().edit().putString("email", "user@example.com").putString("password", "secret1").putString("key", "0123456789abcdef\n").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(pushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(BOARD + "0123456789abcdef/secret1", shadowOf(app).getNextStartedActivity().getStringExtra("key"));
		assertEquals("user@example.com", text(activity, R.id.email));
		assertEquals("secret1", text(activity, R.id.password));
	}
}
