/*
 * Reply shape for creating a stocktake ticket: base status and message, plus the invoice, ticket
 * and supplier ids, and the line items with their name, unit, price as text and an active flag.
 * The nested types are inner, non-static classes, so building one directly needs an enclosing
 * CreateStocktakeTicketData instance.
 */
package com.fensatra.appstore.feedback;

import com.fensatra.appstore.feedback.base.BaseFeedback;

public class CreateStocktakeTicketData extends BaseFeedback {
    public CreateStocktakeTicketItem params;
    public class CreateStocktakeTicketItem{
        public String invoice;
        public String ticket_id;
        public String supplier_id;
        public StocktakeItem[] items;
    }
    public class StocktakeItem{
        public String id;
        public String name;
        public String unit;
        public String price;
        public boolean status;
    }
}
