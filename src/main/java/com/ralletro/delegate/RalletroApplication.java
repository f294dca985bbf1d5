/*
 * Runs the parent's startup, then creates a wrapper around this application and starts it.
 */
package com.ralletro.delegate;

import o.u1434;

public class RalletroApplication extends u1434 {
    private ApplicationWrapper appWrapper;
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Built only after the parent's onCreate returns, and given this instance to work with.
        appWrapper=new ApplicationWrapper(this);
        appWrapper.onCreate();
    }
}
