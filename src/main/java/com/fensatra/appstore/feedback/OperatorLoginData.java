/*
 * Operator-login reply: base status and message, plus the token payload in params.
 */
package com.fensatra.appstore.feedback;

import com.fensatra.appstore.feedback.base.BaseFeedback;
import com.fensatra.appstore.feedback.base.OperatorLoginItem;

public class OperatorLoginData extends BaseFeedback {
    public OperatorLoginItem params;
}
