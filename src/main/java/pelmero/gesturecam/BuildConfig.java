package pelmero.gesturecam;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
