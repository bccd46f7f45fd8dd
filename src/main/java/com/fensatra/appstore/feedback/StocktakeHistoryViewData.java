/*
 * Reply for viewing one past stocktake: base status and message, plus the stocktake record, its
 * supplier with display colors, and its counted items, together with a refreshed token and its
 * expiry.
 */
package com.fensatra.appstore.feedback;

import com.fensatra.appstore.feedback.base.BaseFeedback;

public class StocktakeHistoryViewData extends BaseFeedback {

    public StocktakeHistoryViewItem params;

    //history view item
    public class StocktakeHistoryViewItem {
        public Stocktake stocktake;
        public Supplier supplier;
        public Item[] items;
        public String st_token;
        public String st_token_expiry;
    }

    public class Stocktake {
        public String id;
        public String shop_id;
        public String invoice;
        public String updated;
        public String updated_by;
        public String created;
        public String created_by;
        public String amount;
        public String dept_code;
        public String reference;
        public String supplier_id;
        public String remark;
        public String remark_date;
        /**
         * The two flags are the only booleans in the record; amounts, dates and ids all arrive as
         * strings and must be parsed by the caller.
         */
        public boolean status;
        public boolean monthend;
        public String clerk_id;
        public String clerk_name;
        public String clerk_number;
        public String dept_id;
    }
    public class Supplier {
        public String id;
        public String name;
        public String slug;
        public String bg_color;
        public String font_color;
    }
    public class Item {
        public String id;
        public String name;
        public String quantity;
        public String unit;
        public String price;
        public String count_price;

        /**
         * Assigns each argument to its same-named field; the parameter order is id, name,
         * quantity, unit, price, count_price, so callers must not swap price and count_price.
         * Because Item is an inner class, it is built as outer.new Item(...) on an existing
         * StocktakeHistoryViewData.
         */
        public Item(String id, String name, String quantity, String unit, String price, String count_price) {
            this.id = id;
            this.name = name;
            this.quantity = quantity;
            this.unit = unit;
            this.count_price = count_price;
            this.price = price;
        }
    }
}
