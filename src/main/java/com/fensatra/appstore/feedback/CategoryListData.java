/*
 * Category-list reply: base status and message, plus the categories payload in params.
 */
package com.fensatra.appstore.feedback;

import com.fensatra.appstore.feedback.base.BaseFeedback;
import com.fensatra.appstore.feedback.base.CategoryListItem;

public class CategoryListData extends BaseFeedback {
    public CategoryListItem params;

}
