/*
 * Callback through which an adapter reports a value and its position to its invoker, which also
 * supplies its Activity; the nested exception only forwards its arguments to the matching
 * IllegalArgumentException constructors.
 */
package com.bm.sc.bebasbayar.iface;

import android.app.Activity;

import com.bm.sc.bebasbayar.adapter.BaseAdapter;

public interface AdapterInvoker<T> {
	Activity getInvokerActivity();
	void adapterResult(BaseAdapter adapter, T value, int position);

    public class IllegalAdapterInstanceArgumentException extends IllegalArgumentException {


        public IllegalAdapterInstanceArgumentException() {
            super();
        }

        public IllegalAdapterInstanceArgumentException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public IllegalAdapterInstanceArgumentException(String detailMessage) {
            super(detailMessage);
        }


    }
}
