/*
 * Generic callback taking an int id and a typed input.
 */
package com.bm.sc.bebasbayar.iface;

public interface BBCallback<Input> {
    public void do_callback(int id, Input input);
}
