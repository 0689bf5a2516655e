// Stand-in for the Alipay SDK (com.alipay.sdk), not served here: a billing service. No payment can be
// made here: payV2 answers unpaid, resultStatus "6001" (the user left the payment), unless a test's
// own call to the test-only setTestResult has chosen the answer (e.g. "9000" for paid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String UNPAID_STATUS = "6001";
    private static final String UNPAID_MEMO = "Alipay is not available here: nothing was paid";

    private static Map<String, String> testResult;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Answers the payment of orderInfo: a map of resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        synchronized (PayTask.class) {
            if (testResult != null) {
                return new HashMap<>(testResult);
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", UNPAID_STATUS);
        result.put("result", "");
        result.put("memo", UNPAID_MEMO);
        return result;
    }

    /**
     * TEST ONLY: makes every later payV2 answer resultStatus/result/memo (resultStatus "9000" = paid)
     * until clearTestResult. Nothing in the app calls it.
     */
    public static synchronized void setTestResult(String resultStatus, String result, String memo) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("result", result);
        answer.put("memo", memo);
        testResult = answer;
    }

    /** TEST ONLY: back to the default unpaid answer. */
    public static synchronized void clearTestResult() {
        testResult = null;
    }
}
