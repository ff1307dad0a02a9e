/*
 * MPMessage subclass with no defaults of its own, created either empty or from an existing
 * BaseMessage; it reports one additional-data slot.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class MPMessageWrapper extends MPMessage {
    public MPMessageWrapper() {
        super();
    }

    public MPMessageWrapper(BaseMessage baseMessage) {
        super(baseMessage);
    }

    @Override
    public int getAdditionalDataCapacity() {
        return 1;
    }
}
