// Stand-in for the host's content-server API (not the real product): groups the changes made
// under one named operation.
package com.melvaza.cssdk.common;

public class CSCompositeOperationContext {
    private final CSClient.Operation operation;

    public CSCompositeOperationContext(CSClient.Operation operation) {
        this.operation = operation;
    }

    public CSClient.Operation getOperation() {
        return operation;
    }
}
