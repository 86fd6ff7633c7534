/*
 * Supplies rows for an app picker list, optionally preceded by a clear row at position 0 that
 * getItem reports as null. Rows are built in code on first use, their child views kept in a Holder
 * tag and rebound when a row is reused. Compact mode uses smaller sizes, different colours and no
 * subtitle. Labels and icons come from the PackageManager, and icons are cached by component name.
 */
package com.minetor.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class AppPickerAdapter extends BaseAdapter {
    /**
     * Stored as the row tag so a reused row is rebound without rebuilding or searching its
     * children.
     */
    private static final class Holder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;

        Holder(ImageView icon, TextView title, TextView subtitle) {
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private final Context context;
    private final PackageManager packages;
    private final List<ResolveInfo> apps;
    /**
     * Affects row height, padding, icon and text sizes, colours, and hides the subtitle.
     */
    private final boolean compact;
    /**
     * When true every app index is shifted by one to make room for the clear row.
     */
    private final boolean canClear;
    private final Drawable clearIcon;
    /**
     * Holds at most 48 icons keyed by flattened component name; evicted icons are loaded again on
     * demand.
     */
    private final LruCache<String, Drawable> icons = new LruCache<>(48);

    AppPickerAdapter(Context context, List<ResolveInfo> apps) {
        this(context, apps, false, true);
    }

    AppPickerAdapter(Context context, List<ResolveInfo> apps, boolean compact, boolean canClear) {
        this.context = context;
        packages = context.getPackageManager();
        // Copied so later changes to the caller's list cannot shift positions under the list view.
        this.apps = new ArrayList<>(apps);
        this.compact = compact;
        this.canClear = canClear;
        clearIcon = context.getResources().getDrawable(
                android.R.drawable.ic_menu_delete, context.getTheme()).mutate();
        clearIcon.setTint(compact ? V2Dialogs.MUTED : 0xff8c9eaf);
    }

    /**
     * For example five apps with canClear give six rows.
     */
    @Override public int getCount() { return apps.size() + (canClear ? 1 : 0); }
    @Override public ResolveInfo getItem(int position) {
        if (!canClear) return apps.get(position);
        // Position 0 is the clear row; position 3 maps to apps.get(2).
        return position == 0 ? null : apps.get(position - 1);
    }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            convertView = row;
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(compact ? 58 : 80));
            row.setPadding(dp(compact ? 4 : 20), dp(compact ? 7 : 12), dp(20), dp(compact ? 7 : 12));
            row.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(dp(compact ? 40 : 48), dp(compact ? 40 : 48));
            iconParams.setMarginEnd(dp(18));
            row.addView(icon, iconParams);

            LinearLayout textColumn = new LinearLayout(context);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setTextAppearance(context, android.R.style.TextAppearance_Material_Body1);
            title.setTextSize(compact ? 20f : 18f);
            title.setTextColor(compact ? V2Dialogs.INK : 0xffeff6fc);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView subtitle = new TextView(context);
            subtitle.setTextAppearance(context, android.R.style.TextAppearance_Material_Caption);
            subtitle.setTextSize(13f);
            subtitle.setTextColor(0xff8c9eaf);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            if (compact) subtitle.setVisibility(View.GONE);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            subtitleParams.topMargin = dp(3);
            textColumn.addView(subtitle, subtitleParams);
            // Width 0 with weight 1 lets the text column take the space left after the icon, so
            // long titles are ellipsized rather than pushing the row wider.
            row.addView(textColumn, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            holder = new Holder(icon, title, subtitle);
            row.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Binding runs for new and reused rows alike, so anything one branch sets, such as icon
        // padding, must be reset by the other.
        ResolveInfo app = getItem(position);
        if (app == null) {
            holder.icon.setImageDrawable(clearIcon);
            holder.icon.setPadding(dp(6), dp(6), dp(6), dp(6));
            holder.title.setText("Очистить ячейку");
            holder.subtitle.setText("Убрать приложение из этой ячейки");
        } else {
            CharSequence label = app.loadLabel(packages);
            // Falls back to the package name when the label is null or empty.
            holder.title.setText(label == null || label.length() == 0
                    ? app.activityInfo.packageName : label);
            holder.subtitle.setText(app.activityInfo.packageName);
            holder.icon.setPadding(0, 0, 0, 0);
            holder.icon.setImageDrawable(icon(app));
        }
        return convertView;
    }

    private Drawable icon(ResolveInfo app) {
        String key = new ComponentName(app.activityInfo.packageName,
                app.activityInfo.name).flattenToString();
        Drawable icon = icons.get(key);
        if (icon == null) {
            try { icon = app.loadIcon(packages); }
            catch (RuntimeException ignored) { icon = packages.getDefaultActivityIcon(); }
            if (icon == null) icon = packages.getDefaultActivityIcon();
            icons.put(key, icon);
        }
        return icon;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 1.5, dp(7) is 10.5 and becomes 11
        // pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
