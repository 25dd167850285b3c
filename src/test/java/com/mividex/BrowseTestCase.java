package com.mividex;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.mividex.controllers.ApiController;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;
import com.mividex.views.BIFragment;

import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;

import java.util.List;

/** Opens the screens the app's own intents lead to, as Android would resolve them. */
public abstract class BrowseTestCase extends AppTestCase {

    /** The screen Android starts for the intent: through the manifest (and MividexProvider for content URIs). */
    @SuppressWarnings("unchecked")
    protected static Class<? extends Activity> screenFor(Intent intent) throws Exception {
        if (intent.getComponent() != null) {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(ApiHelper.context));
        ResolveInfo info = ApiHelper.context.getPackageManager().resolveActivity(typed, 0);
        assertNotNull("nothing handles " + intent, info);
        return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    }

    /** Starts the screen Android would start for the intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        return (T) Robolectric.buildActivity(screenFor(intent), intent).setup().get();
    }

    /** An item as the app's ApiController reads it from the stand-in, e.g. load("article/a1"). */
    protected static ApiObject load(String path) {
        ApiController api = new ApiController(ApiHelper.context);
        return api.parse(api.dataFor(ApiHelper.getUrl(path), null, null)).get(0);
    }

    /** The items of the screen's list fragment (the only fragment that lists items). */
    protected static List<ApiObject> items(FragmentActivity screen) {
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof BIFragment && ((BIFragment) f).getItems() != null) {
                return ((BIFragment) f).getItems();
            }
        }
        return java.util.Collections.emptyList();
    }
}
