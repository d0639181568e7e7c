package com.solvirel.kiwivpnfree;

interface IVpnService {
    boolean isRunning();
    void stop();
}
