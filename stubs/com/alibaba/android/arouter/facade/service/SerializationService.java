// Stand-in for ARouter's SerializationService (com.alibaba.android.arouter, not usable on the JVM:
// see launcher/ARouter.java): own code. Only the type is referenced (the app's injectors look it
// up and do not call it); the app provides no implementation.
package com.alibaba.android.arouter.facade.service;

public interface SerializationService {
}
