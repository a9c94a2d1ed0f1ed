package nils.slideshow.photoflightslideshow_free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
