/*
 * Builds every activity the manifest lists, with a bare intent, and collects the screens that fail
 * because a resource or layout is missing. Any other failure, such as a screen needing extras, is
 * ignored.
 */
package com.drarobex.notes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Every screen the manifest names can be created without a missing resource or view. */
public class ScreensTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenInflatesItsLayout() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ActivityInfo[] screens = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities;
        List<String> broken = new ArrayList<>();
        for (ActivityInfo screen : screens) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(screen.name);
            try {
                // The intent carries only the class name and no extras.
                Robolectric.buildActivity(cls, new Intent().setClassName(pkg, screen.name)).setup();
                idle();
            } catch (Throwable t) {
                // Walks the cause chain, since setup wraps the original inflation error.
                for (Throwable c = t; c != null; c = c.getCause()) {
                    if (c instanceof Resources.NotFoundException || c instanceof InflateException) {
                        broken.add(screen.name + ": " + c);
                        break;
                    }
                }
            }
        }
        // The failure message names each broken screen on its own line.
        assertEquals(String.join("\n", broken), 0, broken.size());
    }
}
