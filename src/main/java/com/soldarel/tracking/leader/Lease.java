/*
 * A held lock that can be extended by ttl or released.
 */
package com.soldarel.tracking.leader;

import java.time.Duration;

public interface Lease {
    boolean renew(Duration ttl);

    void release();
}
