package com.quatelin.vrfishing;

public final class R {

    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int unity_static_splash=0x7f020001;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
    }
    public static final class style {
        /** Unity Theme
         *
         */
        public static final int BaseUnityTheme=0x7f040001;
        /** Unity Theme Selector
         *
         */
        public static final int UnityThemeSelector=0x7f040000;
        public static final int UnityThemeSelector_Translucent=0x7f040002;
    }
}
