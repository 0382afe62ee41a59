package me.panpf.pagerid;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int pi_allowWidthFull = 2130903754;
        public static final int pi_bottomLineColor = 2130903755;
        public static final int pi_bottomLineHeight = 2130903756;
        public static final int pi_disableTensileSlidingBlock = 2130903757;
        public static final int pi_disableViewPager = 2130903758;
        public static final int pi_slidingBlock = 2130903759;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int PagerIndicator_pi_allowWidthFull = 0;
        public static final int PagerIndicator_pi_bottomLineColor = 1;
        public static final int PagerIndicator_pi_bottomLineHeight = 2;
        public static final int PagerIndicator_pi_disableTensileSlidingBlock = 3;
        public static final int PagerIndicator_pi_disableViewPager = 4;
        public static final int PagerIndicator_pi_slidingBlock = 5;
        public static final int[] PagerIndicator = {
                R.attr.pi_allowWidthFull, R.attr.pi_bottomLineColor,
                R.attr.pi_bottomLineHeight, R.attr.pi_disableTensileSlidingBlock,
                R.attr.pi_disableViewPager, R.attr.pi_slidingBlock
        };

        private styleable() {
        }
    }
}
