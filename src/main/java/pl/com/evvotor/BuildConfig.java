package pl.com.evvotor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
