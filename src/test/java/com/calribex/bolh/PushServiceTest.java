package com.calribex.bolh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Task lines take the form email|title|big_title|text|link|id.
	 */
	@ClassRule
	public static final StandIn STAND_IN = new StandIn(
			"push@example.com|Задание 1|Заголовок 1|Текст 1|/board/1|1",
			"push@example.com|Задание 2|Заголовок 2|Текст 2|/board/2|2",
			"push@example.com|Неполное|задание|без|ссылки",
			"other@example.com|Чужое|Чужое|Чужое|/board/3|3");

	/**
	 * Stores the key and password, then creates the service and delivers one start command with
	 * flags 0 and start id 1.
	 */
	private ServiceController<pushService> startWithKey(String key) {
		app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("key", key).putString("password", "secret1").commit();
		return Robolectric.buildService(pushService.class).create().startCommand(0, 1);
	}

	@Test
	public void pollingPostsOneNotificationPerTaskThatOpensItsPage() throws Exception {
		String key = StandIn.addUser("push@example.com", "secret1");
		// The key gets a trailing newline, yet the URL checked below has none.
		ServiceController<pushService> service = startWithKey(key + "\n");
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Waits for at least two notifications, then asserts exactly two, so a third, the
		// incomplete task, would fail the test.
		StandIn.waitFor(() -> shadowOf(nm).size() >= 2);
		assertEquals(2, shadowOf(nm).size());
		Notification first = null;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			assertFalse(shadowOf(n.contentIntent).isCanceled());
			if ("Заголовок 1".equals(n.extras.getString(Notification.EXTRA_TITLE))) first = n;
		}
		assertEquals("Текст 1", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Задание 1", first.tickerText);
		assertEquals(R.drawable.logo, first.getSmallIcon().getResId());
		assertNotNull(first.getLargeIcon());
		Intent page = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(site.class.getName(), page.getComponent().getClassName());
		// The page URL uses the task host, the key, the password, and the task's link as back_url.
		assertEquals("http://app.pushtasks.example/auth/authuserforkey/" + key + "/secret1?back_url=/board/1", page.getStringExtra("key"));
		service.destroy();
	}

	@Test
	public void noSavedKeyAsksNothing() {
		// An empty key leaves timer null, so no polling is scheduled.
		assertNull(startWithKey("").get().timer);
	}

	@Test
	public void destroyStopsTimerAndReceiverStartsServiceAgain() {
		ServiceController<pushService> service = startWithKey("0123456789abcdef");
		service.destroy();
		assertNull(service.get().timer);
		// Running the queued main-looper work is what lets the service start again after destroy.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
