/*
 * Wraps XPopup's builder in a fluent builder of its own. Each setter forwards its one value to the
 * matching XPopup option and returns this wrapper, so calls chain. asCustom ends the chain by
 * giving a custom popup view to XPopup along with the options gathered so far.
 */
package popup;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.XPopupCallback;

/**
 * The app's way to build an XPopup popup: the options named as the device pages name them, handed
 * to XPopup's builder.
 */
public class PopupConfig {

    public static class PopupBuilder {
        /**
         * The single XPopup builder that every setter writes into; it is made from the context and
         * never replaced.
         */
        private final XPopup.Builder builder;

        public PopupBuilder(Context context) {
            builder = new XPopup.Builder(context);
        }

        public PopupBuilder shadowBackground(boolean hasShadow) {
            builder.hasShadowBg(hasShadow);
            return this;
        }

        public PopupBuilder destroyOnDismiss(boolean destroy) {
            builder.isDestroyOnDismiss(destroy);
            return this;
        }

        public PopupBuilder popupHeight(int height) {
            builder.popupHeight(height);
            return this;
        }

        public PopupBuilder atView(View view) {
            builder.atView(view);
            return this;
        }

        public PopupBuilder popupAnimation(PopupAnimation animation) {
            builder.popupAnimation(animation);
            return this;
        }

        public PopupBuilder viewMode(boolean viewMode) {
            builder.isViewMode(viewMode);
            return this;
        }

        public PopupBuilder maxWidth(int maxWidth) {
            builder.maxWidth(maxWidth);
            return this;
        }

        public PopupBuilder maxHeight(int maxHeight) {
            builder.maxHeight(maxHeight);
            return this;
        }

        public PopupBuilder enableDrag(boolean enableDrag) {
            builder.enableDrag(enableDrag);
            return this;
        }

        public PopupBuilder dismissOnTouchOutside(boolean dismiss) {
            builder.dismissOnTouchOutside(dismiss);
            return this;
        }

        public PopupBuilder dismissOnBackPressed(boolean dismiss) {
            builder.dismissOnBackPressed(dismiss);
            return this;
        }

        public PopupBuilder setPopupCallback(XPopupCallback callback) {
            builder.setPopupCallback(callback);
            return this;
        }

        /**
         * Ends the chain: it passes the custom view to XPopup's own asCustom and returns what that
         * gives back, and this call is the only way the setters' options reach a popup.
         */
        public BasePopupView asCustom(BasePopupView popupView) {
            return builder.asCustom(popupView);
        }
    }
}
