/*
 * A SwiftStorageClient whose fetchToken returns its fourth constructor argument, container_path,
 * unchanged.
 */
package app.backup;

final class SegmentedContainer extends SwiftStorageClient {

    private String containerPath;

    SegmentedContainer(String endpoint, String tenant, String container_name, String container_path) {
        super(endpoint, tenant, container_name);
        containerPath = container_path;
    }

    @Override
    public final String fetchToken() {
        return containerPath;
    }
}
