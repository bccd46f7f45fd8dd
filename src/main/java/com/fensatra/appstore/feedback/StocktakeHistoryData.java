/*
 * Stocktake-history reply: base status and message, plus a list of past stocktakes and a refreshed
 * token with its expiry. Each history row keeps its id, invoice, creation time, amount, department
 * and clerk name, all as text.
 */
package com.fensatra.appstore.feedback;

import com.fensatra.appstore.feedback.base.BaseFeedback;

public class StocktakeHistoryData extends BaseFeedback {
    public StocktakeHistoryItem params;

    public class StocktakeHistoryItem {
        public HistoryItem[] stocktakes;
        public String st_token;
        public String st_token_expiry;
    }
    public class HistoryItem {
        public String id;
        public String invoice;
        public String created;
        public String amount;
        public String department;
        public String clerk_name;
    }
}
