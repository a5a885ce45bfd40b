package com.welnotra.atool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inflates every view binding of the app through its own inflate() in a themed activity. bind()
 * throws NullPointerException ("Missing required view with ID") for a view the layout lacks and
 * ClassCastException for a view of another type; drawing the root then runs each widget's own
 * checks (a Slider whose value is outside its range or off its step throws there).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        AppCompatActivity activity = TestSupport.themedActivity().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        LayoutInflater inflater = activity.getLayoutInflater();

        String pkg = "com.welnotra.atool.databinding";
        // Lists the generated bindings from the compiled class directory. This works only while
        // that package is a plain directory on the classpath, not inside a jar.
        URL url = getClass().getClassLoader().getResource(pkg.replace('.', '/'));
        String[] names = new File(url.toURI()).list((d, n) -> n.endsWith("Binding.class"));
        Arrays.sort(names);
        // One binding per layout of R.layout: a binding left out of the build is a failure too.
        assertEquals(R.layout.class.getFields().length, names.length);

        List<String> failures = new ArrayList<>();
        for (String name : names) {
            // Strips ".class" (6 characters) from the file name.
            Class<?> cls = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
            Method inflate = cls.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
            try {
                // The parent only supplies layout params. false keeps the view detached, so every
                // layout inflates from the same state.
                ViewBinding binding = (ViewBinding) inflate.invoke(null, inflater, parent, false);
                View root = binding.getRoot();
                assertNotNull(root);
                // Phone-like size: exactly 1080 px wide, up to 2400 px tall.
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST));
                // At least 1 px each way, since createBitmap throws for a zero width or height.
                int w = Math.max(1, root.getMeasuredWidth());
                int h = Math.max(1, root.getMeasuredHeight());
                root.layout(0, 0, w, h);
                root.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                while (cause.getCause() != null) cause = cause.getCause();
                failures.add(cls.getSimpleName() + ": " + cause);
            } catch (RuntimeException e) {
                failures.add(cls.getSimpleName() + " (measure/draw): " + e);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
