/*
 * Models a payment schedule read from JSON as an array of items, with each item's name, date and
 * amount kept as strings, and fills a table view with it. updateView finds the table by its id
 * inside the given view. It turns this schedule into a header row plus item rows through
 * TableLayoutHelper and passes the result to the table, which adds the rows without removing any
 * already shown.
 */
package com.mividex.models;

import android.view.View;

import com.mividex.R;
import com.mividex.helpers.TableLayoutHelper;
import com.mividex.views.BTableLayout;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentSchedule {
    private PaymentScheduleItem[] paymentSchedule;

    public PaymentSchedule(PaymentScheduleItem[] paymentScheduleItems) {
        paymentSchedule = paymentScheduleItems;
    }

    public PaymentScheduleItem[] getPaymentSchedule() {
        return paymentSchedule;
    }

    public void updateView(View view) {
        BTableLayout table = (BTableLayout) view.findViewById(R.id.paymentSchedule);
        // The items array must be non-null here, because fromPaymentScheduleObject loops over it
        // directly.
        table.addContent(TableLayoutHelper.fromPaymentScheduleObject(this));
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class PaymentScheduleItem {
        @JsonProperty("name")
        private String name;
        @JsonProperty("date")
        private String date;
        @JsonProperty("amount")
        private String amount;

        @JsonCreator
        public PaymentScheduleItem() {
        }

        /**
         * Jackson can bind the name, date and amount properties straight through this constructor.
         */
        @JsonCreator
        public PaymentScheduleItem(@JsonProperty("name") String paymentName,
                                   @JsonProperty("date") String paymentDate,
                                   @JsonProperty("amount") String paymentAmount) {
            name = paymentName;
            date = paymentDate;
            amount = paymentAmount;
        }

        public String getName() { return name; }
        public String getDate() { return date; }
        public String getAmount() { return amount; }
    }


}
