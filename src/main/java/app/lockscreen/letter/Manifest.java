/*
 * Exposes one app-scoped permission name as a compile-time string constant.
 */
package app.lockscreen.letter;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "app.lockscreen.letter.permission.C2D_MESSAGE";
    }
}
