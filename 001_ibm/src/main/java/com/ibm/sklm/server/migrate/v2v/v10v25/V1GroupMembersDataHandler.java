/*
 * Reuses the V2 group-member handling unchanged for V1 group-member rows.
 */
package com.ibm.sklm.server.migrate.v2v.v10v25;

import com.ibm.sklm.server.migrate.v2v.v20v25.V2GroupMembersDataHandler;

public class V1GroupMembersDataHandler extends V2GroupMembersDataHandler {
}
