/*
 * Keeps a small PNG snapshot and a label for each of a fixed number of shortcut slots in
 * SharedPreferences, tied to the component string saved with them. Readers pass the component they
 * expect, and label and icon come back only when it equals the stored one, so a slot reassigned to
 * another app never shows the previous app's artwork. save renders the visible drawable,
 * Base64-encodes it and writes only when something changed. clear and the static removePackage
 * delete a slot's three keys; removePackage also drops the slot's "app_" entry and needs no
 * instance.
 */
package com.minetor.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

final class ShortcutArtworkCache {
    /**
     * Side length in pixels of the snapshot bitmap; icon rejects any stored PNG whose decoded size
     * differs, so changing this makes existing entries read as null until they are saved again.
     */
    private static final int ICON_SIZE = 72;

    /**
     * Limit on the Base64 text length, checked both when saving and before decoding on read.
     */
    private static final int MAX_ENCODED_LENGTH = 40_000;

    private static final int SLOT_COUNT = 6;

    private final Resources resources;
    private final SharedPreferences prefs;

    ShortcutArtworkCache(Context context, SharedPreferences prefs) {
        this.resources = context.getResources();
        this.prefs = prefs;
    }

    /**
     * The base key stores the component string, with the "_label" and "_png" suffixes holding the
     * label and encoded icon; slots outside 0..5 throw, so every public method fails fast on a bad
     * slot.
     */
    private static String key(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            throw new IllegalArgumentException("Unknown shortcut slot");
        }
        return "shortcut_art_" + slot;
    }

    /**
     * A null or empty expected component never matches, even when nothing is stored.
     */
    private boolean matches(String key, String expectedComponent) {
        return expectedComponent != null && !expectedComponent.isEmpty()
                && expectedComponent.equals(prefs.getString(key, null));
    }

    String label(int slot, String expectedComponent) {
        String key = key(slot);
        return matches(key, expectedComponent) ? prefs.getString(key + "_label", null) : null;
    }

    Drawable icon(int slot, String expectedComponent) {
        String key = key(slot);
        if (!matches(key, expectedComponent)) return null;
        String encoded = prefs.getString(key + "_png", null);
        // The length check runs first so oversized stored text is never decoded.
        if (encoded == null || encoded.isEmpty() || encoded.length() > MAX_ENCODED_LENGTH) return null;
        try {
            byte[] png = Base64.decode(encoded, Base64.NO_WRAP);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions without allocating pixels, so the full
            // decode happens only for images of exactly ICON_SIZE square; malformed Base64 throws
            // and ends in the catch as null.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
            if (bounds.outWidth != ICON_SIZE || bounds.outHeight != ICON_SIZE) return null;
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    void save(int slot, String component, Drawable visibleIcon, String label) {
        String key = key(slot);
        if (component == null || component.isEmpty()) return;
        // Old values are reused only when the stored component equals this one; for a different
        // component, a failed snapshot or an empty label stores null instead of the previous app's
        // data.
        boolean sameComponent = matches(key, component);
        String oldIcon = sameComponent ? prefs.getString(key + "_png", null) : null;
        String oldLabel = sameComponent ? prefs.getString(key + "_label", null) : null;
        String icon = snapshot(visibleIcon);
        if (icon == null) icon = oldIcon;
        String name = (label == null || label.isEmpty()) ? oldLabel : label;
        // Nothing is written when component, label and icon would all stay the same.
        if (sameComponent && Objects.equals(name, oldLabel)
                && Objects.equals(icon, oldIcon)) return;
        prefs.edit()
                .putString(key, component)
                .putString(key + "_label", name)
                .putString(key + "_png", icon)
                .apply();
    }

    /**
     * Returns null for a null drawable, failed compression, an over-long result or any runtime
     * exception; the bitmap is recycled in every case after the text is built.
     */
    private String snapshot(Drawable source) {
        if (source == null) return null;
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            Rect previous = source.copyBounds();
            try {
                source.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                source.draw(new Canvas(bitmap));
            } finally {
                // The drawable is the one on screen, so its own bounds must come back or it would
                // be laid out at 72 by 72.
                source.setBounds(previous);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) return null;
            String encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            return encoded.length() <= MAX_ENCODED_LENGTH ? encoded : null;
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    void clear(int slot) {
        String key = key(slot);
        // An empty base key means nothing to remove, so no edit is opened.
        if (prefs.getString(key, null) == null) return;
        prefs.edit().remove(key).remove(key + "_label").remove(key + "_png").apply();
    }

    static void removePackage(SharedPreferences prefs, String packageName) {
        SharedPreferences.Editor editor = prefs.edit();
        // Each "app_N" value is parsed as a flattened ComponentName; unparsable or empty entries
        // are skipped, and all matching slots go through one editor applied once.
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            String component = prefs.getString("app_" + slot, "");
            ComponentName app = ComponentName.unflattenFromString(component);
            if (app != null && app.getPackageName().equals(packageName)) {
                String key = key(slot);
                editor.remove("app_" + slot)
                        .remove(key)
                        .remove(key + "_label")
                        .remove(key + "_png");
            }
        }
        editor.apply();
    }
}
