/*
 * A TableLayout that renders the text rows of a TableLayoutHelper and alternates two background
 * colours by row index. Both constructors store the context and set the default colours through
 * init. addContent then builds one TableRow per row, with one TextView per column. The colour
 * setters affect only rows added after they are called, since each row takes its colour when it is
 * created.
 */
package com.mividex.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mividex.helpers.TableLayoutHelper;

import java.util.List;

public class BTableLayout extends TableLayout {

    public static final String TAG = "BTableLayout";

    @ColorInt public static  final int BL_COLOR_LIGHT_IVORY = Color.parseColor("#f7f5f0"); // #f7f5f0
    @ColorInt private int primaryRowColor;
    @ColorInt private int secondaryRowColor;

    private Context context;

    public BTableLayout(Context c) {
        super(c);

        context = c;
        init(c);
    }

    public BTableLayout(Context c, AttributeSet attrs) {
        super(c, attrs);

        context = c;
        init(c);
    }

    private void init(Context c) {
        context = c;
        this.primaryRowColor = BL_COLOR_LIGHT_IVORY;
        // Rows alternate ivory and white by default.
        this.secondaryRowColor = Color.WHITE;
    }


    public void addContent(TableLayoutHelper tableLayoutHelper) {
        TableLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1.0f);
        // Replaces any layout params set from XML with full parent width and a height wrapped to
        // the content.
        this.setLayoutParams(layoutParams);

        int numColumns = tableLayoutHelper.getNumColumns();
        List<String[]> rows = tableLayoutHelper.getRows();

        // A null row list adds nothing, and neither does an empty list, but the layout params
        // above have still been applied.
        if (rows == null) {
            return;
        }

        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            final TableRow tableRow = new TableRow(context);
            // Even indexes, including the header at 0, take the primary colour. By default rows 0,
            // 2 and 4 are ivory and rows 1 and 3 are white.
            if (i % 2 == 0) {
                tableRow.setBackgroundColor(this.primaryRowColor);
            } else {
                tableRow.setBackgroundColor(this.secondaryRowColor);
            }
            // Every cell in this row shares one params object; the margins are 20 px on the left
            // and 15 px at the top and bottom.
            TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(20, 15, 0, 15);

            for (int y = 0; y < numColumns; y++) {
                TextView tableColumn = new TextView(context);
                tableColumn.setLayoutParams(params);
                tableColumn.setGravity(Gravity.TOP);
                // setTextAppearance(int) exists only from API 23, so older devices keep the
                // default text style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tableColumn.setTextAppearance(android.R.style.TextAppearance_Medium);
                }
                // Each row needs at least numColumns entries, or this index throws
                // ArrayIndexOutOfBoundsException.
                tableColumn.setText(row[y]);
                tableRow.addView(tableColumn);
            }
            this.addView(tableRow);
        }


    }

    public void setPrimaryRowColor(@ColorInt int color) {
        this.primaryRowColor = color;
    }

    public void setSecondaryRowColor(@ColorInt int color) {
        this.secondaryRowColor = color;
    }
}
