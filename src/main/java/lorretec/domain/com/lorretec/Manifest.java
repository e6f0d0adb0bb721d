/*
 * Declares the app-scoped C2D_MESSAGE permission name as a string constant.
 */
package lorretec.domain.com.lorretec;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="lorretec.domain.com.lorretec.permission.C2D_MESSAGE";
    }
}
