package app.permission;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.permissionx.guolindev.dialog.RationaleDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The explanation PermissionX shows before asking for permissions: an icon, a title, why the app
 * needs them, and buttons to go on or cancel.
 */
public class PermissionDialog extends RationaleDialog {

    public String title;
    public String content;
    public Drawable icon;
    public List<String> permissions = new ArrayList<>();
    public TextView positiveButton;
    public TextView negativeButton;

    public PermissionDialog(Context context, int themeResId) {
        super(context, themeResId);
        positiveButton = new TextView(context);
        negativeButton = new TextView(context);
    }

    public PermissionDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public PermissionDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public PermissionDialog setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public PermissionDialog setPermissions(List<String> permissions) {
        this.permissions = permissions;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        layout.addView(iconView);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        layout.addView(titleView);
        TextView contentView = new TextView(context);
        contentView.setText(content);
        layout.addView(contentView);
        LinearLayout buttons = new LinearLayout(context);
        negativeButton.setText(android.R.string.cancel);
        negativeButton.setPadding(padding, padding, padding, 0);
        positiveButton.setText(android.R.string.ok);
        positiveButton.setPadding(padding, padding, padding, 0);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    public View getPositiveButton() {
        return positiveButton;
    }

    @Override
    public View getNegativeButton() {
        return negativeButton;
    }

    @Override
    public List<String> getPermissionsToRequest() {
        return permissions;
    }
}
