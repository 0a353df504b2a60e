/*
 * Lets any implementing class that provides findViewById send clicks from several views to its own
 * onClick. It can do this by view id or with view objects. The default onClick does nothing, so
 * implementers override it to act on v's id.
 */
package app.chair.click;

import android.view.View;

/**
 * @Describe view点击绑定
 */
public interface ViewClickBinder extends View.OnClickListener{

    default void bindClickIds(int... viewIds) {
        for (int viewId : viewIds){
            // A null result from findViewById, such as for an id missing from the layout, throws
            // NullPointerException here.
            findViewById(viewId).setOnClickListener(this);
        }
    }

    default void bindClickViews(View... views) {
        for (View view:views){
            view.setOnClickListener(this);
        }
    }

    @Override
    default void onClick(View v) {

    }


    <T extends View> T findViewById(int id);
}
