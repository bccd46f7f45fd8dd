/*
 * Settle-stocktake reply: base status and message, plus the settled ticket's summary fields in
 * params.
 */
package com.fensatra.appstore.feedback;

import com.fensatra.appstore.feedback.base.BaseFeedback;
import com.fensatra.appstore.feedback.base.SettleStocktakeTicketItem;

public class SettleStocktakeTicketData extends BaseFeedback {

    public SettleStocktakeTicketItem params;
}
