/*
 * Holds a column count and a list of string rows for a table, and builds that data from a payment
 * schedule: a fixed header row, then one row per schedule item in array order, holding the item's
 * name, amount and date.
 */
package com.mividex.helpers;

import com.mividex.models.PaymentSchedule;

import java.util.ArrayList;
import java.util.List;

public class TableLayoutHelper {
    private int numColumns;
    private List<String[]> rows;

    public TableLayoutHelper(int columns, List<String[]> rowValues) {
        numColumns = columns;
        rows = rowValues;
    }

    public int getNumColumns() { return numColumns; }
    public List<String[]> getRows() { return rows; }


    public static TableLayoutHelper fromPaymentScheduleObject(PaymentSchedule paymentSchedule) {

        List<String[]> rows = new ArrayList<>();

        // Header Row
        String[] headerRow = { "", "Amount Due", "Due Date" };
        rows.add(headerRow);

        PaymentSchedule.PaymentScheduleItem[] paymentScheduleItems = paymentSchedule.getPaymentSchedule();
        for (PaymentSchedule.PaymentScheduleItem item: paymentScheduleItems) {
            String[] rowValues = {item.getName(), item.getAmount(), item.getDate() };
            rows.add(rowValues);
        }

        // The column count of 3 matches the length of each row built above, because BTableLayout
        // reads row[y] for each y below this count.
        return new TableLayoutHelper(3, rows);
    }
}
