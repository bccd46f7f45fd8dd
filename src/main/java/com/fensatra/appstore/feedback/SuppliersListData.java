/*
 * Supplier-list reply: base status and message, plus suppliers and a refreshed token with its
 * expiry. Each supplier has a display name, a slug, row colors and an active flag; the stocktake
 * form lists only active ones.
 */
package com.fensatra.appstore.feedback;

import com.fensatra.appstore.feedback.base.BaseFeedback;

public class SuppliersListData extends BaseFeedback {

    public SuppliersListItem params;

    public class SuppliersListItem {
        public SuppliersItem[] suppliers;
        public String st_token;
        public String st_token_expiry;
    }
    public class SuppliersItem {
        public String name;
        public String slug;
        public String bg_color;
        public String font_color;
        public boolean status;
    }
}
