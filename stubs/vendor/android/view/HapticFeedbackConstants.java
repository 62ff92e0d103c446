/*
 * Compile-time stand-in for the watch platform's own HapticFeedbackConstants member, which no
 * served package has. It is read from javac's source path only and never compiled into the app.
 */
package android.view;

public class HapticFeedbackConstants {
    public static int semGetVibrationIndex(int type) {
        throw new UnsupportedOperationException("only on the watch");
    }
}
