package anim;

import android.view.View;

import com.bridarex.baselib.util.ViewAnimUtils;

/**
 * Slides a view out over, or back in from, the edge it sits at: 1 top, 2 bottom, 3 left, 4 right
 * (the codes the live tab passes), through baselib's ViewAnimUtils in 300 ms.
 */
public final class SlideAnimUtils {

    private SlideAnimUtils() {
    }

    private static ViewAnimUtils.Anim toAnim(int edge) {
        switch (edge) {
            case 1:
                return ViewAnimUtils.Anim.BOTTOM_TO_TOP;
            case 3:
                return ViewAnimUtils.Anim.RIGHT_TO_LEFT;
            case 4:
                return ViewAnimUtils.Anim.LEFT_TO_RIGHT;
            default:
                return ViewAnimUtils.Anim.TOP_TO_BOTTOM;
        }
    }

    public static void hide(View view, int edge) {
        ViewAnimUtils.hideWithAnim(view, toAnim(edge), 300L);
    }

    public static void show(View view, int edge) {
        ViewAnimUtils.showWithAnim(view, toAnim(edge), 300L);
    }
}
