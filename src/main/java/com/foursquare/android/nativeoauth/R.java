package com.foursquare.android.nativeoauth;

public final class R {
    public static final class string {
        public static final int loading = 2131099721;
    }
    public static final class layout {
        public static final int loading = 2130903096;
    }
    public static final class id {
        public static final int frame = 2131493029;
    }
}
