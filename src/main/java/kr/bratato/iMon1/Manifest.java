package kr.bratato.iMon1;

/** Permissions associated with the <code>&lt;permission&gt;</code> tags
    in the manifest. */
public final class Manifest {
    /**
     * Permission name, prefixed with the app package.
     */
    public static final class permission {
            
        public static final String C2D_MESSAGE="kr.bratato.iMon1.permission.C2D_MESSAGE";

    }
}
