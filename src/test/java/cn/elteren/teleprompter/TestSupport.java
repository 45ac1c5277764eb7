package cn.elteren.teleprompter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Finds views as a user sees them and waits for the app's background threads. */
final class TestSupport {
    private TestSupport() {}

    /** The first TextView under root whose text, description or hint is value. */
    static TextView find(View root, String value) {
        TextView found = findOrNull(root, value);
        if (found == null) fail("no view shows " + value);
        return found;
    }

    static TextView findOrNull(View root, String value) {
        if (root instanceof TextView && (value.equals(((TextView) root).getText().toString())
                || value.equals(String.valueOf(root.getContentDescription()))
                || value.equals(String.valueOf(((TextView) root).getHint())))) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findOrNull(((ViewGroup) root).getChildAt(i), value);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until condition holds, while background threads work. */
    static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out");
            try { Thread.sleep(5); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    /** Reads a private field: the read position that the app keeps and does not expose. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException error) { throw new AssertionError(error); }
    }

    static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException error) { throw new AssertionError(error); }
    }
}
