package pl.renvitor.postalcode;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
