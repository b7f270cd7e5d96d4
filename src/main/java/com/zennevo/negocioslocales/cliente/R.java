package com.zennevo.negocioslocales.cliente;

public final class R {
    private R() {
    }

    public static final class color {
        public static int nl_green = 2131034861;
        public static int nl_green_dark = 2131034862;
        public static int nl_muted = 2131034863;
        public static int nl_navy = 2131034864;
        public static int nl_surface = 2131034865;
        public static int nl_text = 2131034866;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner_buy_nearby = 2131165305;
        public static int company_logo = 2131165314;
        public static int ic_arrow = 2131165320;
        public static int ic_bag = 2131165322;
        public static int ic_brand = 2131165323;
        public static int ic_camera = 2131165330;
        public static int ic_cart = 2131165331;
        public static int ic_category_beauty = 2131165332;
        public static int ic_category_flower = 2131165333;
        public static int ic_category_food = 2131165334;
        public static int ic_category_health = 2131165335;
        public static int ic_category_market = 2131165336;
        public static int ic_category_produce = 2131165337;
        public static int ic_category_sweets = 2131165338;
        public static int ic_delete = 2131165341;
        public static int ic_delivery = 2131165342;
        public static int ic_download = 2131165343;
        public static int ic_eye = 2131165344;
        public static int ic_favorite = 2131165345;
        public static int ic_favorite_filled = 2131165346;
        public static int ic_gallery = 2131165347;
        public static int ic_home = 2131165348;
        public static int ic_location = 2131165350;
        public static int ic_lock = 2131165351;
        public static int ic_logout = 2131165352;
        public static int ic_notifications = 2131165360;
        public static int ic_package = 2131165361;
        public static int ic_person = 2131165362;
        public static int ic_phone = 2131165363;
        public static int ic_phone_auth = 2131165364;
        public static int ic_receipt = 2131165365;
        public static int ic_refresh = 2131165366;
        public static int ic_search = 2131165367;
        public static int ic_store = 2131165369;
        public static int ic_user_add = 2131165370;
        public static int ic_warning = 2131165371;
        public static int icon_marketplace = 2131165372;
        public static int illustration_marketplace = 2131165373;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_NegociosLocales = 2131690100;

        private style() {
        }
    }
}
