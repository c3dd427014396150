/*
 * Stand-in for the old support library's NotificationCompat, which no registry here serves: only
 * the two types that the JVM's verifier loads for ParsePushBroadcastReceiver. Nothing calls them.
 */
package android.support.v4.app;

public class NotificationCompat {

    public abstract static class Style {
    }

    /**
     * Empty, unlike the support library's BigTextStyle.
     */
    public static class BigTextStyle extends Style {
    }
}
