/*
 * Holds parallel resource-id arrays that each onboarding page reads by its page index; the pager
 * is created with four pages, so only indices 0 to 3 of each array are ever read.
 */
package com.drarobex.notes.ui.splashscreen;

import com.drarobex.dave.baba.vidyalaya.R;

public class Constants {

    public static final int[] imageIds = new int[]{
            R.drawable.onboard_1,
            R.drawable.onboard_2,
            R.drawable.onboard_3,
            R.drawable.onboard_4
    };

    public static final int[] subtitleIds = new int[] {
            R.string.intro_2,
            R.string.intro_1,
            R.string.intro_4,
            R.string.intro_6,
            R.string.intro_5,
            R.string.intro_3,
            R.string.intro_7
    };

    public static final int[] bottomTextIds = new int[] {
            R.string.scroll,
            R.string.screen_2,
            R.string.screen_3,
            R.string.screen_4,
    };

}
