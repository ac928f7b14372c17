package com.drabevan.compass.dbcache;

public final class R {
    public static final class layout {
        public static final int main=0x7f030002;
        public static final int lsdbcache=0x7f030001;
    }
    public static final class drawable {
public static final int ic_launcher=0x7f020000;
public static final int icon=0x7f020001;
public static final int splash=0x7f020002;
    }
    public static final class string {
public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int hello_world=0x7f050003;
    }
    public static final class raw {
public static final int simple_1_ogg=0x7f040000;
    }
}
