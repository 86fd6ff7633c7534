package com.minetor.launcher;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.function.Predicate;

/** Reads what the launcher shows: text drawn by a view, texts and views of a dialog. */
final class Screen {
    private Screen() {}

    /** The strings a view draws with drawText, one a line. */
    static String drawn(View view) {
        StringBuilder out = new StringBuilder();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
                Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                out.append(text).append('\n');
            }
        });
        return out.toString();
    }

    /** The texts of the text views under root, one a line. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        find(root, view -> {
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
            return false;
        });
        return out.toString();
    }

    static String texts(Dialog dialog) { return texts(dialog.getWindow().getDecorView()); }

    /** The first view under root whose content description or text starts with label. */
    static View view(View root, String label) { return view(root, View.class, label); }

    static View view(Dialog dialog, String label) { return view(dialog, View.class, label); }

    static <T extends View> T view(Dialog dialog, Class<T> type, String label) {
        return view(dialog.getWindow().getDecorView(), type, label);
    }

    static <T extends View> T view(View root, Class<T> type, String label) {
        View found = find(root, view -> type.isInstance(view)
                && (String.valueOf(view.getContentDescription()).startsWith(label)
                || view instanceof TextView
                && ((TextView) view).getText().toString().startsWith(label)));
        if (found == null) throw new AssertionError("No view «" + label + "»");
        return type.cast(found);
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
