// Stand-in for the Alipay SDK (com.alipay.sdk), not served here: a billing service. The environment
// choice is kept only; no payment is made in either.
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE, SANDBOX
    }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static synchronized void setEnv(EnvEnum env) {
        EnvUtils.env = env;
    }
}
