// Stand-in for ARouter's ISyringe (com.alibaba.android.arouter, not usable on the JVM: see
// launcher/ARouter.java): own code. Implemented by the app's "<Target>$$ARouter$$Autowired" injectors.
package com.alibaba.android.arouter.facade.template;

public interface ISyringe {
    void inject(Object target);
}
