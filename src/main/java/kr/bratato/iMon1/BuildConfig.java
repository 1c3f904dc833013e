package kr.bratato.iMon1;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
