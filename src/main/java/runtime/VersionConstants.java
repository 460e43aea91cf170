package runtime;

/**
 * The app's version name, as the manifest gives it.
 */
public final class VersionConstants {
    public static final CharSequence versionName = "1.0.0";
}
