// Stand-in for the host's com.ibm.websphere.management.AdminClient: a connection to the admin
// service, made by AdminClientFactory for an authenticated user.
package com.ibm.websphere.management;

public interface AdminClient {
}
