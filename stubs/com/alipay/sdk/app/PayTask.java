// Stand-in for the Alipay SDK (com.alipay.sdk), not served here: a billing service. No payment can be
// made here: payV2 answers unpaid, resultStatus "6001" (the user left the payment), unless a test's
// own call to the test-only setTestResult has chosen the answer (e.g. "9000" for paid). A paid answer
// is also reported to the order's notify_url (the merchant server on this machine), as Alipay's
// server does with its asynchronous notice: the merchant credits the order on that notice only.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PayTask {
    private static final String UNPAID_STATUS = "6001";
    private static final String PAID_STATUS = "9000";
    private static int tradeCount;
    private static final String UNPAID_MEMO = "Alipay is not available here: nothing was paid";

    private static Map<String, String> testResult;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Answers the payment of orderInfo: a map of resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> answer = null;
        synchronized (PayTask.class) {
            if (testResult != null) {
                answer = new HashMap<>(testResult);
            }
        }
        if (answer != null) {
            if (PAID_STATUS.equals(answer.get("resultStatus"))) {
                notifyPaid(orderInfo);
            }
            return answer;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", UNPAID_STATUS);
        result.put("result", "");
        result.put("memo", UNPAID_MEMO);
        return result;
    }

    /**
     * Posts Alipay's asynchronous notice of a paid order (form fields app_id, out_trade_no,
     * trade_no, total_amount, trade_status=TRADE_SUCCESS) to the order string's notify_url.
     */
    private static void notifyPaid(String orderInfo) {
        try {
            Map<String, String> order = new HashMap<>();
            for (String pair : orderInfo.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) order.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
            String notifyUrl = order.get("notify_url");
            if (notifyUrl == null) return;
            JSONObject biz = new JSONObject(order.get("biz_content"));
            // Unlike Alipay's notice, this one carries no sign or sign_type field, only the fields
            // put below.
            Map<String, String> notice = new LinkedHashMap<>();
            notice.put("notify_type", "trade_status_sync");
            notice.put("app_id", order.get("app_id"));
            notice.put("out_trade_no", biz.optString("out_trade_no"));
            synchronized (PayTask.class) {
                notice.put("trade_no", "T" + System.currentTimeMillis() + (++tradeCount));
            }
            notice.put("total_amount", biz.optString("total_amount"));
            notice.put("trade_status", "TRADE_SUCCESS");
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : notice.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(notifyUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            // the notice is Alipay's business: a merchant server that can't be reached just misses it
        }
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
