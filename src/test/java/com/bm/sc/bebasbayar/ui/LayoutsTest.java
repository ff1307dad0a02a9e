/*
 * Inflates each layout XML under src/main/res/layout through R.layout with the app theme and
 * collects every failure with its root cause. It asserts that there are no failures and that more
 * than 250 layouts were tried.
 */
package com.bm.sc.bebasbayar.ui;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Every layout of the app's own (src/main/res/layout; R.layout also holds the libraries' ones)
 * inflates with the app's theme: no wrong class name, no missing custom view, no attribute the
 * view can't take.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // The theme wrapper is needed so that theme attributes referenced by layouts resolve
        // during inflation.
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        FrameLayout parent = new FrameLayout(themed);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            // R.layout also holds library layouts; only those with a matching file in the app's
            // own directory are tried.
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) continue;
            try {
                // The fields are static, so getInt(null) reads the id; the parent supplies layout
                // params, and with attachToRoot false nothing is added to it.
                inflater.inflate(field.getInt(null), parent, false);
                count++;
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(field.getName() + ": " + e.getMessage() + " <- " + cause);
            }
        }
        // Guards against a working directory where no file exists, which would skip everything and
        // pass.
        assertTrue("no layout found", count + failed.size() > 250);
        assertTrue(failed.size() + " of " + (count + failed.size()) + " layouts fail:\n" + String.join("\n", failed),
                failed.isEmpty());
    }
}
