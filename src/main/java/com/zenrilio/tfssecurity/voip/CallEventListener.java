/*
 * Receives call state changes by name; CallManager passes null data.
 */
package com.zenrilio.tfssecurity.voip;

import java.util.HashMap;

public interface CallEventListener {
    void onCallEvent(String action, HashMap<String, Object> data);
}
