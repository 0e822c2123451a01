/*
 * Copies collections of local gateways into read-only lists, as the gateways themselves, as
 * gateways built from builders, or as builders made from gateways. Each method returns the shared
 * DefaultSdkAutoConstructList instance for null or auto-construct input. Otherwise it copies the
 * entries in iteration order into a new ArrayList and wraps that list as unmodifiable.
 */
package software.amazon.awssdk.services.ec2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.core.util.DefaultSdkAutoConstructList;
import software.amazon.awssdk.core.util.SdkAutoConstructList;

final class LocalGatewaySetCopier {
    /**
     * This is a shallow copy: the input's gateway objects are reused, and null entries pass
     * through.
     */
    static List<LocalGateway> copy(Collection<? extends LocalGateway> localGatewaySetParam) {
        List<LocalGateway> list;
        // Null and auto-construct inputs get the same placeholder, while an empty ordinary
        // collection gets a new empty read-only list.
        if (localGatewaySetParam != null && !(localGatewaySetParam instanceof SdkAutoConstructList)) {
            List<LocalGateway> modifiableList = new ArrayList<>();
            localGatewaySetParam.forEach(entry -> {
                modifiableList.add(entry);
            });
            // The backing list is local, so the wrapped result cannot change once returned.
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LocalGateway> copyFromBuilder(Collection<? extends LocalGateway.Builder> localGatewaySetParam) {
        List<LocalGateway> list;
        if (localGatewaySetParam != null && !(localGatewaySetParam instanceof SdkAutoConstructList)) {
            List<LocalGateway> modifiableList = new ArrayList<>();
            localGatewaySetParam.forEach(entry -> {
                // A null builder throws NullPointerException here, and a failed build leaves the
                // method without a result.
                LocalGateway member = entry.build();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LocalGateway.Builder> copyToBuilder(Collection<? extends LocalGateway> localGatewaySetParam) {
        List<LocalGateway.Builder> list;
        if (localGatewaySetParam != null && !(localGatewaySetParam instanceof SdkAutoConstructList)) {
            List<LocalGateway.Builder> modifiableList = new ArrayList<>();
            localGatewaySetParam.forEach(entry -> {
                // One builder is produced per gateway, in source order.
                LocalGateway.Builder member = entry.toBuilder();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        // Either the shared placeholder or a new read-only list is returned, never the input
        // collection itself.
        return list;
    }
}
