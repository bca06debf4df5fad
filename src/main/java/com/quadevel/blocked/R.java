package com.quadevel.blocked;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int clicksnd=0x7f020000;
        public static final int rushhour_jde=0x7f020001;
        public static final int successsnd=0x7f020002;
        public static final int touchsnd=0x7f020003;
    }
    public static final class id {
        public static final int adView=0x7f050002;
        public static final int mainlayout=0x7f050000;
        public static final int unblock=0x7f050001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int advanced_text=0x7f040006;
        public static final int app_name=0x7f040000;
        public static final int beginner_text=0x7f040004;
        public static final int expert_text=0x7f040007;
        public static final int intermediate_text=0x7f040005;
        public static final int master_text=0x7f040008;
        public static final int setAdvanced_text=0x7f040001;
        public static final int setExpert_text=0x7f040002;
        public static final int setMaster_text=0x7f040003;
        public static final int solved_text=0x7f040009;
    }
}
