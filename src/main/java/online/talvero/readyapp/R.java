package online.talvero.readyapp;

public final class R {

    private R() {}

    public static final class style {
        private style() {}

        public static int MobileNodeReadyAppTheme = 0x7f040001;
    }
}
