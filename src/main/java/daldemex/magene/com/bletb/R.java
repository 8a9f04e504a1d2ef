package daldemex.magene.com.bletb;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f050005;
        private string() {}
    }

    public static final class xml {
        public static final int file_paths = 0x7f070000;
        private xml() {}
    }
}
