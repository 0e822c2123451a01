/*
 * Copies collections of load permissions into unmodifiable lists, keeping the elements, building
 * them from builders, or converting them to builders. In every method, null or an
 * SdkAutoConstructList input short-circuits to the shared DefaultSdkAutoConstructList instance.
 * Any other input is copied entry by entry, in iteration order, into a new ArrayList before being
 * wrapped.
 */
package software.amazon.awssdk.services.ec2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.core.util.DefaultSdkAutoConstructList;
import software.amazon.awssdk.core.util.SdkAutoConstructList;

final class LoadPermissionListCopier {
    /**
     * The copy is shallow: element references are kept, and null entries are carried over
     * unchanged.
     */
    static List<LoadPermission> copy(Collection<? extends LoadPermission> loadPermissionListParam) {
        List<LoadPermission> list;
        // Without the instanceof test, an auto-construct input would be copied into a real list
        // and lose its meaning as a value that was never set.
        if (loadPermissionListParam != null && !(loadPermissionListParam instanceof SdkAutoConstructList)) {
            List<LoadPermission> modifiableList = new ArrayList<>();
            loadPermissionListParam.forEach(entry -> {
                modifiableList.add(entry);
            });
            // The backing ArrayList is never exposed, so the result stays fixed even if the input
            // collection is changed later.
            list = Collections.unmodifiableList(modifiableList);
        } else {
            // A null input and an auto-construct input both end here and return the same shared
            // instance.
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LoadPermission> copyFromBuilder(
            Collection<? extends LoadPermission.Builder> loadPermissionListParam) {
        List<LoadPermission> list;
        if (loadPermissionListParam != null && !(loadPermissionListParam instanceof SdkAutoConstructList)) {
            List<LoadPermission> modifiableList = new ArrayList<>();
            loadPermissionListParam.forEach(entry -> {
                // A null entry causes NullPointerException here; nothing is returned when a build
                // fails.
                LoadPermission member = entry.build();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LoadPermission.Builder> copyToBuilder(
            Collection<? extends LoadPermission> loadPermissionListParam) {
        List<LoadPermission.Builder> list;
        if (loadPermissionListParam != null && !(loadPermissionListParam instanceof SdkAutoConstructList)) {
            List<LoadPermission.Builder> modifiableList = new ArrayList<>();
            loadPermissionListParam.forEach(entry -> {
                // Produces one builder per permission, kept in the source order.
                LoadPermission.Builder member = entry.toBuilder();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }
}
