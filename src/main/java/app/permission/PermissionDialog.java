/*
 * Rationale dialog handed to the PermissionX request scope: it shows an icon, title and
 * explanation and exposes its two buttons and the permission list to the scope. The setters only
 * store values, which onCreate reads once when it inflates the layout, so they must be called
 * before the dialog is shown.
 */
package app.permission;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import com.permissionx.guolindev.dialog.RationaleDialog;

/**
 * 权限申请提示Dialog
 */
public class PermissionDialog extends RationaleDialog {

    /**
     * Final list that setPermissions refills; the scope receives it from getPermissionsToRequest.
     */
    public final List<String> permissions = new ArrayList<>();
    public Drawable icon;
    public String title;
    public String content;

    /**
     * Both buttons stay null until onCreate has run and found them, so the positive and negative
     * getters return null before that.
     */
    public TextView confirmButton;
    public TextView cancelButton;

    public final Context context;

    public PermissionDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    public View getNegativeButton() {
        return cancelButton;
    }

    @Override
    public List<String> getPermissionsToRequest() {
        return permissions;
    }

    @Override
    public View getPositiveButton() {
        return confirmButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(context);
    }

    public final void initView(@NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_permission, null);
        setContentView(view);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        // Without a window the method returns before the views are bound, leaving the text unset
        // and both buttons null.
        if (null == window) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The dialog takes 85% of the screen width, e.g. 918 px on a 1080 px wide screen.
        params.width = (int) (ScreenUtils.getScreenWidth(context) * 0.85);
        window.setAttributes(params);

        AppCompatImageView iconView = (AppCompatImageView) view.findViewById(R.id.permissionIcon);
        TextView titleTv = (TextView) view.findViewById(R.id.permissionTitleTv);
        TextView contentTv = (TextView) view.findViewById(R.id.permissionContentTv);
        iconView.setBackground(icon);
        titleTv.setText(title);
        contentTv.setText(content);

        cancelButton = (TextView) view.findViewById(R.id.permissionCancelTv);
        confirmButton = (TextView) view.findViewById(R.id.permissionSureTv);
    }

    public PermissionDialog setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public PermissionDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public PermissionDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public PermissionDialog setPermissions(List<String> permissions) {
        // Clears first, so repeated calls replace the list instead of appending to it.
        this.permissions.clear();
        this.permissions.addAll(permissions);
        return this;
    }
}
