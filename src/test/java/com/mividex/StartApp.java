/*
 * Launches MainActivity under Robolectric through its full setup, then polls with the inherited
 * waitFor until the sections are loaded and the home list has laid out rows. Only then does it
 * print the action bar title, the options menu titles and the visible texts of each row, and draw
 * the window's decor view into a PNG. The menu and rows depend on the loaded data, so they are
 * read after the wait.
 */
package com.mividex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mividex.helpers.ApiHelper;
import com.mividex.views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (`mvn -q -Pstart test`): the app in Robolectric from its Application through
 * MainActivity, against the API stand-in; prints what the home shows and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {
    @Test
    public void start() throws Exception {
        System.out.println("API stand-in at http://" + server.host() + "/api/v3/");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // getChildCount counts rows actually laid out, not adapter items, so the row loop below
        // has text to read.
        waitFor(() -> ApiHelper.sections != null && main.findViewById(android.R.id.list) != null
                && ((ListView) main.findViewById(android.R.id.list)).getChildCount() > 0);

        // A PopupMenu with no anchor yields an empty Menu that onCreateOptionsMenu fills as it
        // would the action bar's.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Titles A, B and C print as "A | B | C".
            entries.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
        }
        System.out.println("Menu: " + entries);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            System.out.println("Row " + (i + 1) + ":" + row);
        }

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and appends each visible, non-empty text as " [text]". A
     * hidden view stops the walk for its whole subtree, so a row with the text Shoes and a hidden
     * group of prices prints " [Shoes]".
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" [").append(((TextView) v).getText()).append("]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
