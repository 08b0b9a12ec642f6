/*
 * Maps each string key to a stable long id, numbering new keys 1, 2, 3 in first-request order.
 */
package com.dordanor.Utilities;

import java.util.HashMap;
import java.util.Map;

public class LongIdGenerator {

    public long getId(String key) {
        Long id = mIds.get(key);
        if (id == null) {
            id = ++mCount;
            mIds.put(key, id);
        }

        return id;
    }

    private long mCount;
    private Map<String, Long> mIds = new HashMap<>();
}
