package alvatec.blogspot.com;

public final class R {

    public static final class color {
        public static final int empty_grey = 2131165215;
        public static final int empty_white = 2131165216;
    }

    public static final class drawable {
        public static final int close = 2130837524;
        public static final int icon = 2130837615;
        public static final int ios_gradient = 2130837618;
        public static final int iosbutton = 2130837620;
        public static final int twitter_icon = 2130837666;
        public static final int twitter_img_off = 2130837667;
        public static final int twitter_img_on = 2130837668;
    }

    public static final class layout {
        public static final int tweet = 2130903112;
    }

    public static final class style {
        public static final int ButtonText = 2131296262;
        public static final int DialogTheme = 2131296263;
    }

    public static final class string {
        public static final int twitter_hashtag = 2131230786;
    }

    public static final class id {
        public static final int tweet_cancel_button = 2131362043;
        public static final int tweet_submit_button = 2131362044;
        public static final int tweet_chars = 2131362045;
        public static final int tweet_text = 2131362046;
    }
}
