package com.mividex;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.mividex.helpers.ApiHelper;

import org.robolectric.Robolectric;

/** Opens the screens the app's own intents lead to, as Android would resolve them. */
public abstract class BrowseTestCase extends AppTestCase {

    /** Resolves the intent through the manifest (and MividexProvider for content URIs) and starts that screen. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> screen;
        if (intent.getComponent() != null) {
            screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } else {
            Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(ApiHelper.context));
            ResolveInfo info = ApiHelper.context.getPackageManager().resolveActivity(typed, 0);
            assertNotNull("nothing handles " + intent, info);
            screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        }
        return (T) Robolectric.buildActivity(screen, intent).setup().get();
    }
}
