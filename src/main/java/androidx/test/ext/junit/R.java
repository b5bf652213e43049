package androidx.test.ext.junit;

public final class R {

    public static final class style {
        public static final int WhiteBackgroundDialogTheme = 2132017939;
        public static final int WhiteBackgroundTheme = 2132017940;

        private style() {
        }
    }

    private R() {
    }
}
