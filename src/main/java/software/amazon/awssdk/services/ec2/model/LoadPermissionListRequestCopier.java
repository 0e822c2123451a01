/*
 * Builds read-only lists of load permission requests from a collection of requests, from a
 * collection of builders, or as builders from requests. The three methods share one shape: null or
 * an existing SdkAutoConstructList returns the shared DefaultSdkAutoConstructList instance. Any
 * other input is copied in iteration order into a new ArrayList, converting each entry where the
 * method requires it, and the list is returned wrapped as unmodifiable.
 */
package software.amazon.awssdk.services.ec2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.core.util.DefaultSdkAutoConstructList;
import software.amazon.awssdk.core.util.SdkAutoConstructList;

final class LoadPermissionListRequestCopier {
    /**
     * For example, a null input returns the placeholder, an empty ArrayList returns a new empty
     * read-only list, and [r1, r2] returns a read-only [r1, r2] holding the same objects.
     */
    static List<LoadPermissionRequest> copy(
            Collection<? extends LoadPermissionRequest> loadPermissionListRequestParam) {
        List<LoadPermissionRequest> list;
        // Auto-construct inputs are treated like null so that an unset value is passed on as
        // unset.
        if (loadPermissionListRequestParam != null && !(loadPermissionListRequestParam instanceof SdkAutoConstructList)) {
            List<LoadPermissionRequest> modifiableList = new ArrayList<>();
            loadPermissionListRequestParam.forEach(entry -> {
                modifiableList.add(entry);
            });
            // The wrapper blocks add and remove on the result, and since the ArrayList is local,
            // no other reference can change it.
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    /**
     * The returned list holds built requests, one per builder, in the input's order.
     */
    static List<LoadPermissionRequest> copyFromBuilder(
            Collection<? extends LoadPermissionRequest.Builder> loadPermissionListRequestParam) {
        List<LoadPermissionRequest> list;
        if (loadPermissionListRequestParam != null
                && !(loadPermissionListRequestParam instanceof SdkAutoConstructList)) {
            List<LoadPermissionRequest> modifiableList = new ArrayList<>();
            loadPermissionListRequestParam.forEach(entry -> {
                // Calling build on a null entry throws NullPointerException, and any exception
                // from build aborts the copy.
                LoadPermissionRequest member = entry.build();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LoadPermissionRequest.Builder> copyToBuilder(
            Collection<? extends LoadPermissionRequest> loadPermissionListRequestParam) {
        List<LoadPermissionRequest.Builder> list;
        if (loadPermissionListRequestParam != null
                && !(loadPermissionListRequestParam instanceof SdkAutoConstructList)) {
            List<LoadPermissionRequest.Builder> modifiableList = new ArrayList<>();
            loadPermissionListRequestParam.forEach(entry -> {
                // toBuilder is called once per request, so the output has as many builders as the
                // input has entries.
                LoadPermissionRequest.Builder member = entry.toBuilder();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        // The result is either the shared placeholder or a new read-only list, never the input
        // collection itself.
        return list;
    }
}
