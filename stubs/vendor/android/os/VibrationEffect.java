/*
 * Compile-time stand-in for the watch platform's own VibrationEffect members, which no served
 * package has. It is read from javac's source path only and never compiled into the app: at run
 * time the platform's class is used, so these members exist on the device alone.
 */
package android.os;

public abstract class VibrationEffect {
    public enum SemMagnitudeType {
        TYPE_MAX
    }

    public static VibrationEffect semCreateWaveform(int index, int repeat, SemMagnitudeType type) {
        throw new UnsupportedOperationException("only on the watch");
    }
}
