/*
 * Department-list reply: base status and message, plus the departments payload in params.
 */
package com.fensatra.appstore.feedback;

import com.fensatra.appstore.feedback.base.BaseFeedback;
import com.fensatra.appstore.feedback.base.DeptListItem;

public class DeptListData extends BaseFeedback{
    public DeptListItem params;
}
