/*
 * Holds the app's resource ids as int fields, grouped into nested classes by resource type, so
 * code uses names like ResourceIds.drawable.splash_brand_bg. The fields are not final, so they are
 * not compile-time constants and their values are read when used.
 */
package cn.altafen.youra;

/**
 * Resource ids of the app's drawables, mipmaps, layouts, colors, strings, styles
 * and xml resources.
 */
public final class ResourceIds {
    /**
     * Private constructors here and in each nested class keep these holders from being
     * instantiated.
     */
    private ResourceIds() {}

    /**
     * Drawable ids; attachBrandSplash loads splash_brand_bg as the overlay image.
     */
    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int splash = 0x7f070085;
        public static int splash_brand_bg = 0x7f070086;
        public static int splash_icon = 0x7f070087;
        public static int splash_icon_empty = 0x7f070088;
        public static int splash_logo = 0x7f070089;
        private drawable() {}
    }

    /**
     * Launcher icon ids, including the round variant.
     */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    /**
     * Color ids, including the ones named for the status and navigation bars and the splash
     * background.
     */
    public static final class color {
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
        public static int colorAccent = 0x7f05002f;
        public static int ic_launcher_background = 0x7f050047;
        public static int nav_bar_color = 0x7f050054;
        public static int splash_background = 0x7f050065;
        public static int status_bar_color = 0x7f050066;
        private color() {}
    }

    /**
     * String ids, covering the app name, URL scheme, package name and activity title.
     */
    public static final class string {
        public static int app_name = 0x7f0e001f;
        public static int custom_url_scheme = 0x7f0e003a;
        public static int package_name = 0x7f0e003f;
        public static int title_activity_main = 0x7f0e0042;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }

    /**
     * Ids of the XML resources, such as the network security config and the file paths.
     */
    public static final class xml {
        public static int config = 0x7f110001;
        public static int file_paths = 0x7f110002;
        public static int network_security_config = 0x7f110004;
        private xml() {}
    }
}
