package com.caltara.superjackpot.resources;

public final class R {

    private R() {}

    public static final class xml {
        private xml() {}

        public static final int my_backup_rules = 0x7f0f0000;
    }
}
