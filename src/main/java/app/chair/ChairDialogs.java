/*
 * Builds two bottom-anchored dialogs for the chair screens, an audience list and a share picker,
 * each sized to 90 percent of screen width and closed by a touch outside. Both are returned
 * unshown, and the share picker reports the chosen title through ShareListener before closing.
 */
package app.chair;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChiarUserInfo;

import java.util.List;

import app.adapter3.ShareAdapter;
import app.chair.adapter.ChairAudienceAdapter;
import listener.ShareListener;

/**
 * 摇椅音乐区弹窗。
 */
public class ChairDialogs {

    public static ChairDialogs instance;

    /**
     * Created on the first call and reused by every later caller.
     */
    public static ChairDialogs getInstance() {
        if (instance == null) {
            instance = new ChairDialogs();
        }
        return instance;
    }


    /**
     * users must be non-null, since the adapter gets the list and the title reads its size.
     */
    public Dialog createAudienceDialog(Context ctx, List<ChiarUserInfo.List_UserInfo> users) {
        Dialog dialog = new Dialog(ctx, R.style.BaseDialogFullStyle);
        View view = LayoutInflater.from(ctx).inflate(R.layout.chair_dialog_audience, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        // The attributes are edited and written back with setAttributes so the new width takes
        // effect.
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // On a 1080-pixel-wide screen this gives 972 pixels; the cast truncates any fraction.
        params.width = (int) (ScreenUtils.getScreenWidth(ctx) * 0.9);
        window.setAttributes(params);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        TextView title = view.findViewById(R.id.audienceTitle);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        ChairAudienceAdapter adapter = new ChairAudienceAdapter(users);
        recyclerView.setAdapter(adapter);
        // The title shows a fixed label followed by the number of entries in users.
        title.setText("正在观看 · " + users.size());
        return dialog;
    }

    public Dialog createShareDialog(Context ctx, List<String> titles, ShareListener listener) {
        Dialog dialog = new Dialog(ctx, R.style.BaseDialogFullStyle);


        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_choice_share, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.width = (int) (ScreenUtils.getScreenWidth(ctx) * 0.9);
        window.setAttributes(params);
        RecyclerView rv_choice = view.findViewById(R.id.recyclerView);
        TextView cancel = view.findViewById(R.id.cancel);
        if (null != titles) {
            // Column count equals the number of titles for one to three, and four otherwise,
            // including an empty list; null titles leave the RecyclerView without a layout
            // manager.
            if (titles.size() == 1) {
                rv_choice.setLayoutManager(new GridLayoutManager(ctx, 1));
            } else if (titles.size() == 2) {
                rv_choice.setLayoutManager(new GridLayoutManager(ctx, 2));
            } else if (titles.size() == 3) {
                rv_choice.setLayoutManager(new GridLayoutManager(ctx, 3));

            } else {
                rv_choice.setLayoutManager(new GridLayoutManager(ctx, 4));
            }

        }

        ShareAdapter modeAdapter = new ShareAdapter(ctx, titles);
        rv_choice.setAdapter(modeAdapter);
        // Passes the title at the clicked position and closes the dialog; with a null listener a
        // click does nothing and the dialog stays open.
        modeAdapter.setCommonOnItemClickListener((itemView, position, item) -> {
            if (null != listener) {
                listener.onShareSelected(titles.get(position));
                dialog.dismiss();
            }
        });

        // Cancel closes the dialog only when a listener was given; otherwise only an outside touch
        // closes it.
        cancel.setOnClickListener(v -> {
            if (null != listener) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
