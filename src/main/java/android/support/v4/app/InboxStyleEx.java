/*
 * Lets an inbox-style notification insert a line at a chosen position.
 */
package android.support.v4.app;

public class InboxStyleEx extends NotificationCompat.InboxStyle {

	public NotificationCompat.InboxStyle addLine(final int index, final CharSequence cs) {
		mTexts.add(index, cs);
		return this;
	}
}
