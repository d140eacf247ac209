package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {

        public static final int fastScrollEnabled = 2130968986;

        public static final int fastScrollHorizontalThumbDrawable = 2130968987;

        public static final int fastScrollHorizontalTrackDrawable = 2130968988;

        public static final int fastScrollVerticalThumbDrawable = 2130968989;

        public static final int fastScrollVerticalTrackDrawable = 2130968990;

        public static final int layoutManager = 2130969132;

        public static final int reverseLayout = 2130969405;

        public static final int spanCount = 2130969463;

        public static final int recyclerViewStyle = 2130969400;

        public static final int stackFromEnd = 2130969474;

        private attr() {
        }
    }


    public static final class dimen {

        public static final int fastscroll_default_thickness = 2131165330;

        public static final int fastscroll_margin = 2131165331;

        public static final int fastscroll_minimum_range = 2131165332;

        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165340;

        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165341;

        public static final int item_touch_helper_swipe_escape_velocity = 2131165342;

        private dimen() {
        }
    }


    public static final class id {

        public static final int item_touch_helper_previous_elevation = 2131296662;

        private id() {
        }
    }


    public static final class styleable {

        /**
         * Attributes that can be used with a RecyclerView.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #RecyclerView_android_clipToPadding androidx.recyclerview:android_clipToPadding}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_android_descendantFocusability androidx.recyclerview:android_descendantFocusability}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_android_orientation androidx.recyclerview:android_orientation}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollEnabled androidx.recyclerview:fastScrollEnabled}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalThumbDrawable androidx.recyclerview:fastScrollHorizontalThumbDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalTrackDrawable androidx.recyclerview:fastScrollHorizontalTrackDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollVerticalThumbDrawable androidx.recyclerview:fastScrollVerticalThumbDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollVerticalTrackDrawable androidx.recyclerview:fastScrollVerticalTrackDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_layoutManager androidx.recyclerview:layoutManager}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_reverseLayout androidx.recyclerview:reverseLayout}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_spanCount androidx.recyclerview:spanCount}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_stackFromEnd androidx.recyclerview:stackFromEnd}</code></td><td></td></tr>
         * </table>
         */
        public static final int[] RecyclerView =
                {android.R.attr.orientation, android.R.attr.clipToPadding,
                        android.R.attr.descendantFocusability, R.attr.fastScrollEnabled,
                        R.attr.fastScrollHorizontalThumbDrawable,
                        R.attr.fastScrollHorizontalTrackDrawable,
                        R.attr.fastScrollVerticalThumbDrawable, R.attr.fastScrollVerticalTrackDrawable,
                        R.attr.layoutManager, R.attr.reverseLayout, R.attr.spanCount,
                        R.attr.stackFromEnd};
        /**
         * <p>This symbol is the offset where the {@code android.R.attr.clipToPadding}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_android_clipToPadding = 1;

        /**
         * <p>This symbol is the offset where the {@code android.R.attr.descendantFocusability}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_android_descendantFocusability = 2;

        /**
         * <p>This symbol is the offset where the {@code android.R.attr.orientation}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_android_orientation = 0;

        /**
         * <p>This symbol is the offset where the {@code androidx.recyclerview:fastScrollEnabled}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_fastScrollEnabled = 3;

        /**
         * <p>This symbol is the offset where the {@code androidx.recyclerview:fastScrollHorizontalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

        /**
         * <p>This symbol is the offset where the {@code androidx.recyclerview:fastScrollHorizontalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

        /**
         * <p>This symbol is the offset where the {@code androidx.recyclerview:fastScrollVerticalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;

        /**
         * <p>This symbol is the offset where the {@code androidx.recyclerview:fastScrollVerticalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;

        /**
         * <p>This symbol is the offset where the {@code androidx.recyclerview:layoutManager}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_layoutManager = 8;

        /**
         * <p>This symbol is the offset where the {@code androidx.recyclerview:reverseLayout}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_reverseLayout = 9;

        /**
         * <p>This symbol is the offset where the {@code androidx.recyclerview:spanCount}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_spanCount = 10;

        /**
         * <p>This symbol is the offset where the {@code androidx.recyclerview:stackFromEnd}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         */
        public static final int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
