package com.bm.sc.bebasbayar.iface;

import com.bm.sc.bebasbayar.message.BaseMessage;

/**
 * The result arrives as a BaseMessage, so check isOK() or isCancelled() rather than comparing
 * codes.
 */
public interface MessageProcess {
    public void preProcess();

    /**
     * this function will executed after the process is finished
     */
    public void afterProcess(BaseMessage msg);

    /**
     * this function will execute while the result is late. if the response max time exceeded, this function will be executed on background and not calling afterProcess function.
     */
    public void  backgroundProcess(long progress, long total, boolean IsIndeterminate);
}
