// Replacement for Singular's attribution SDK, which reports to an outside server.
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
