/*
 * Manual run that prints what the app shows rather than asserting anything. It opens the settings
 * screen, runs the service that screen requested, moves the fake device totals from zero to the
 * -Drx and -Dtx values, lets the polls run, and prints every posted notification with its lines
 * and actions.
 */
package com.rennotix.bytesinsight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

/**
 * The app's start with Robolectric as its host: the launcher opens the settings screen, the
 * service it asks for runs, the device's counters move on by -Drx and -Dtx bytes, and what the
 * app shows is printed. Not part of the test run: `mvn -q test -Dtest=Start -Drx=2000000 -Dtx=300000`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test public void start() {
		// Zero bases make the -Drx and -Dtx values equal the growth the service sees.
		ShadowTrafficStats.setTotalRxBytes(0);
		ShadowTrafficStats.setTotalTxBytes(0);
		final BytesInsightSettings settings = Robolectric.buildActivity(BytesInsightSettings.class).setup().get();
		final PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			System.out.println("Entry: " + screen.getPreference(i).getTitle());

		// The screen queued a service start when it opened; that same intent is used to create the
		// service.
		Robolectric.buildService(BytesInsightService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// Integer.getInteger gives 0 when the property is absent or not an integer, so nothing
		// moves in that case.
		ShadowTrafficStats.setTotalRxBytes(Integer.getInteger("rx", 0));
		ShadowTrafficStats.setTotalTxBytes(Integer.getInteger("tx", 0));
		// Four seconds is a second longer than the three the tests wait for a poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		final NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		// Growth below the service's threshold posts nothing, and the loop then prints no
		// notifications.
		for (final Notification notification : shadowOf(manager).getAllNotifications()) {
			System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
			final CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
			// The expanded-lines extra is null when no per-app lines were added.
			if (lines != null) for (final CharSequence line : lines) System.out.println("  " + line);
			if (notification.actions != null) for (final Notification.Action action : notification.actions)
				System.out.println("  Action: " + action.title);
		}
	}
}
