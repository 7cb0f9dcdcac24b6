package jp.drareria;

public final class R {
    private R() {
    }

    public static final class string {
        //region app_name アプリ名
        public static final int app_name = 0x7f0b0027;
        //endregion

        private string(){}
    }
}
