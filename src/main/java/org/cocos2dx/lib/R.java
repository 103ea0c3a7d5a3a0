package org.cocos2dx.lib;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int done = 2131689547;
        public static final int go = 2131689554;
        public static final int next = 2131689583;
        public static final int search = 2131689611;
        public static final int send = 2131689613;
    }
}
