/*
 * Gives access to an optional feature implementation loaded by reflection; installed returns a new
 * instance, or null when the class is missing or cannot be built, so callers must check for null.
 */
package com.fendatix.lampshade;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import java.util.function.Consumer;

public interface LampshadeFeature {
    String version();
    View createView(Activity activity, Consumer<Uri> picker);

    static LampshadeFeature installed() {
        try {
            return (LampshadeFeature) Class.forName("com.fendatix.lampshade.plugin.LampshadeFeatureImpl")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }
}
