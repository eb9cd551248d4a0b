package com.ralnelio.slamgo;

// The calls that SlamService.SlamBinder answers for WifiApiImpl.
interface ISlamServiceAidlInterface {
    boolean isNetworkBound();
    void setProxyEnabled(boolean enabled);
    boolean getProxyEnabled();
}
