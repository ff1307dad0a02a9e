/*
 * Adds an empty onPromptPIN hook to MessageProcess; subclasses may override it.
 */
package com.bm.sc.bebasbayar.iface;

public abstract class AbstractMessageProcess implements MessageProcess {

    public void onPromptPIN() {

    }
}
