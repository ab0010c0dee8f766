package ir.beldezo.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099716;
        public static int widget_bg_top = 2131099754;
        public static int widget_bg_bottom = 2131099753;
        public static int widget_border = 2131099755;
        public static int widget_chip = 2131099758;
        public static int widget_text = 2131099766;
        public static int widget_muted = 2131099764;
        public static int widget_brand = 2131099756;
        public static int widget_brand_dark = 2131099757;
        public static int widget_on_brand = 2131099765;
        public static int widget_coral = 2131099759;
        public static int widget_coral_dark = 2131099760;
        public static int widget_up = 2131099768;
        public static int widget_down = 2131099762;
        public static int widget_divider = 2131099761;
        public static int widget_track = 2131099767;
        public static int widget_gold = 2131099763;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230839;
        public static int ic_launcher_foreground = 2131230840;
        public static int widget_bg = 2131230864;
        public static int widget_bg_dark = 2131230865;
        public static int widget_bg_light = 2131230866;
        public static int widget_button = 2131230867;
        public static int widget_chip = 2131230868;
        public static int widget_chip_dark = 2131230869;
        public static int widget_chip_light = 2131230870;
        public static int widget_circle_coral = 2131230871;
        public static int widget_circle_soft = 2131230872;
        public static int widget_pill_soft = 2131230874;
        public static int widget_logo = 2131230873;
        public static int widget_progress = 2131230875;
        public static int ic_widget_chart = 2131230841;
        public static int ic_widget_plus = 2131230844;
        public static int ic_widget_refresh = 2131230845;
        public static int ic_widget_mic = 2131230843;
        public static int ic_widget_income = 2131230842;
        public static int splash = 2131230860;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int title_activity_main = 2131689543;
        public static int package_name = 2131689540;
        public static int custom_url_scheme = 2131689527;
        public static int widget_today_title = 2131689565;
        public static int widget_today_description = 2131689564;
        public static int widget_quick_add = 2131689556;
        public static int widget_quick_add_description = 2131689557;
        public static int widget_reports = 2131689559;
        public static int widget_open_app = 2131689554;
        public static int widget_balance_label = 2131689547;
        public static int widget_income_label = 2131689550;
        public static int widget_add_short = 2131689546;
        public static int widget_add_expense = 2131689544;
        public static int widget_add_income = 2131689545;
        public static int widget_logo = 2131689551;
        public static int widget_summary_description = 2131689561;
        public static int widget_summary_label = 2131689562;
        public static int widget_summary_title = 2131689563;
        public static int widget_prices_title = 2131689555;
        public static int widget_crypto_description = 2131689548;
        public static int widget_currency_description = 2131689549;
        public static int widget_mini_title = 2131689553;
        public static int widget_mini_description = 2131689552;
        public static int widget_refresh = 2131689558;
        public static int widget_settings_title = 2131689560;
        public static int widget_voice = 2131689566;
        public static int widget_voice_description = 2131689567;
        public static int widget_voice_label = 2131689568;
        private string() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        /** Summary widget descriptor. */
        public static int widget_summary = 2131886087;
        /** Today widget descriptor. */
        public static int widget_today = 2131886088;
        /** Quick-add expense widget descriptor. */
        public static int widget_quick_add = 2131886086;
        /** Prices widget descriptors. */
        public static int widget_prices_crypto = 2131886083;
        public static int widget_prices_currency = 2131886084;
        public static int widget_prices_mini = 2131886085;
        /** Voice widget descriptor. */
        public static int widget_voice = 2131886089;
        private xml() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        /** Summary widget layout. */
        public static int widget_summary = 2131558449;
        /** Today widget layout. */
        public static int widget_today = 2131558450;
        /** Quick-add expense widget layout. */
        public static int widget_quick_add = 2131558448;
        /** Prices widget layouts. */
        public static int widget_prices = 2131558446;
        public static int widget_prices_mini = 2131558447;
        /** Voice widget layout. */
        public static int widget_voice = 2131558451;
        private layout() {}
    }

    public static final class font {
        public static int shabnam = 2131296256;
        public static int shabnam_bold = 2131296257;
        private font() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
        private mipmap() {}
    }

    public static final class id {
        // Today widget
        public static int widget_today = 2131362093;
        public static int widget_today_img = 2131362096;
        public static int widget_today_amount = 2131362094;
        public static int widget_today_amount_img = 2131362095;
        public static int widget_today_sub = 2131362097;
        public static int widget_today_sub_img = 2131362098;
        // Quick-add widget
        public static int widget_add = 2131361999;
        public static int widget_add_label = 2131362000;
        public static int widget_add_label_img = 2131362001;
        // Voice widget
        public static int widget_voice = 2131362099;
        public static int widget_voice_label = 2131362100;
        public static int widget_voice_label_img = 2131362101;
        public static int widget_reports = 2131362022;
        // Shared glance hooks
        public static int widget_root = 2131362023;
        public static int widget_title = 2131362091;
        public static int widget_title_img = 2131362092;
        // Prices widget
        public static int widget_refresh = 2131362021;
        public static int widget_time = 2131362089;
        public static int widget_time_img = 2131362090;
        public static int widget_row1 = 2131362024;
        public static int widget_row1_icon = 2131362027;
        public static int widget_row1_name = 2131362028;
        public static int widget_row1_name_img = 2131362029;
        public static int widget_row1_price = 2131362030;
        public static int widget_row1_price_img = 2131362031;
        public static int widget_row1_change = 2131362025;
        public static int widget_row1_change_img = 2131362026;
        public static int widget_row2 = 2131362032;
        public static int widget_row2_icon = 2131362035;
        public static int widget_row2_name = 2131362036;
        public static int widget_row2_name_img = 2131362037;
        public static int widget_row2_price = 2131362038;
        public static int widget_row2_price_img = 2131362039;
        public static int widget_row2_change = 2131362033;
        public static int widget_row2_change_img = 2131362034;
        public static int widget_row3 = 2131362040;
        public static int widget_row3_icon = 2131362043;
        public static int widget_row3_name = 2131362044;
        public static int widget_row3_name_img = 2131362045;
        public static int widget_row3_price = 2131362046;
        public static int widget_row3_price_img = 2131362047;
        public static int widget_row3_change = 2131362041;
        public static int widget_row3_change_img = 2131362042;
        public static int widget_row4 = 2131362048;
        public static int widget_row4_icon = 2131362051;
        public static int widget_row4_name = 2131362052;
        public static int widget_row4_name_img = 2131362053;
        public static int widget_row4_price = 2131362054;
        public static int widget_row4_price_img = 2131362055;
        public static int widget_row4_change = 2131362049;
        public static int widget_row4_change_img = 2131362050;
        public static int widget_row5 = 2131362056;
        public static int widget_row5_icon = 2131362059;
        public static int widget_row5_name = 2131362060;
        public static int widget_row5_name_img = 2131362061;
        public static int widget_row5_price = 2131362062;
        public static int widget_row5_price_img = 2131362063;
        public static int widget_row5_change = 2131362057;
        public static int widget_row5_change_img = 2131362058;
        public static int widget_row6 = 2131362064;
        public static int widget_row6_icon = 2131362067;
        public static int widget_row6_name = 2131362068;
        public static int widget_row6_name_img = 2131362069;
        public static int widget_row6_price = 2131362070;
        public static int widget_row6_price_img = 2131362071;
        public static int widget_row6_change = 2131362065;
        public static int widget_row6_change_img = 2131362066;
        public static int widget_row7 = 2131362072;
        public static int widget_row7_icon = 2131362075;
        public static int widget_row7_name = 2131362076;
        public static int widget_row7_name_img = 2131362077;
        public static int widget_row7_price = 2131362078;
        public static int widget_row7_price_img = 2131362079;
        public static int widget_row7_change = 2131362073;
        public static int widget_row7_change_img = 2131362074;
        public static int widget_row8 = 2131362080;
        public static int widget_row8_icon = 2131362083;
        public static int widget_row8_name = 2131362084;
        public static int widget_row8_name_img = 2131362085;
        public static int widget_row8_price = 2131362086;
        public static int widget_row8_price_img = 2131362087;
        public static int widget_row8_change = 2131362081;
        public static int widget_row8_change_img = 2131362082;
        // Summary widget
        public static int widget_bg = 2131362006;
        public static int widget_month = 2131362017;
        public static int widget_month_img = 2131362018;
        public static int widget_month_label = 2131362019;
        public static int widget_month_label_img = 2131362020;
        public static int widget_streak = 2131362088;
        public static int widget_balance = 2131362002;
        public static int widget_balance_label = 2131362004;
        public static int widget_balance_label_img = 2131362005;
        public static int widget_balance_img = 2131362003;
        public static int widget_income = 2131362010;
        public static int widget_income_label = 2131362015;
        public static int widget_income_label_img = 2131362016;
        public static int widget_income_img = 2131362014;
        public static int widget_budget_text = 2131362008;
        public static int widget_budget_text_img = 2131362009;
        public static int widget_budget_bar = 2131362007;
        public static int widget_income_add = 2131362011;
        public static int widget_income_add_label = 2131362012;
        public static int widget_income_add_label_img = 2131362013;
        private id() {}
    }
}
