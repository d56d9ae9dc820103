/*
 * Groups constant integer identifiers into two nested holder classes. Each is a compile-time
 * constant, so code that uses one copies the value in when compiled rather than reading it at run
 * time.
 */
package app.ids;

/**
 * Generated resource identifiers.
 */
public final class Resources {

    public static final class ItemIds {
        public static final int itemId = 2131362014;
    }

    public static final class ViewIds {
        public static final int buttonId = 2131558449;
        public static final int iconId = 2131558539;
        public static final int labelId = 2131558540;
        public static final int titleId = 2131558448;
        public static final int rootId = 2131558402;
        public static final int panelId = 2131558538;
    }
}
