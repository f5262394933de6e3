package com.cyrinix.magazine.main;


public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int back_disable=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int next=0x7f020003;
        public static final int next_disable=0x7f020004;
        public static final int toolbar_bg=0x7f020005;
    }
    public static final class id {
        public static final int btn_back=0x7f050001;
        public static final int btn_next=0x7f050002;
        public static final int image_progress=0x7f050003;
        public static final int main_view=0x7f050005;
        public static final int text_index=0x7f050004;
        public static final int toolbar=0x7f050000;
        public static final int zoomCtrl=0x7f050006;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int bitmap_outoutmemory=0x7f040009;
        public static final int button_cancel=0x7f040005;
        public static final int button_ok=0x7f040004;
        public static final int button_return=0x7f040006;
        public static final int demo_message=0x7f040003;
        public static final int demo_title=0x7f040002;
        public static final int first_page=0x7f040007;
        public static final int hello=0x7f040000;
        public static final int last_page=0x7f040008;
    }
}
