/*
 * Copies collections of local gateway route tables into read-only lists, keeping the tables,
 * building them from builders, or converting them to builders. Each method first checks for null
 * or an SdkAutoConstructList and returns the shared DefaultSdkAutoConstructList instance in either
 * case. Otherwise it copies the entries in the input's iteration order into a new ArrayList and
 * returns that list under an unmodifiable wrapper, so results never share structure with the
 * caller's collection.
 */
package software.amazon.awssdk.services.ec2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.core.util.DefaultSdkAutoConstructList;
import software.amazon.awssdk.core.util.SdkAutoConstructList;

/**
 * No fields are kept, so calls do not affect one another.
 */
final class LocalGatewayRouteTableSetCopier {
    /**
     * Elements are added by reference, so the input and the result hold the same route table
     * objects; null entries are kept.
     */
    static List<LocalGatewayRouteTable> copy(
            Collection<? extends LocalGatewayRouteTable> localGatewayRouteTableSetParam) {
        List<LocalGatewayRouteTable> list;
        // Both conditions must hold to copy; null or an auto-construct input gets the placeholder,
        // which keeps a never-set value distinct from a set but empty one.
        if (localGatewayRouteTableSetParam != null
                && !(localGatewayRouteTableSetParam instanceof SdkAutoConstructList)) {
            List<LocalGatewayRouteTable> modifiableList = new ArrayList<>();
            localGatewayRouteTableSetParam.forEach(entry -> {
                modifiableList.add(entry);
            });
            // Wrapping stops callers from adding or removing entries, and later changes to the
            // input do not reach this list.
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LocalGatewayRouteTable> copyFromBuilder(
            Collection<? extends LocalGatewayRouteTable.Builder> localGatewayRouteTableSetParam) {
        List<LocalGatewayRouteTable> list;
        if (localGatewayRouteTableSetParam != null
                && !(localGatewayRouteTableSetParam instanceof SdkAutoConstructList)) {
            List<LocalGatewayRouteTable> modifiableList = new ArrayList<>();
            localGatewayRouteTableSetParam.forEach(entry -> {
                // Each builder is built in input order; a null builder throws
                // NullPointerException, and a failed build returns no list.
                LocalGatewayRouteTable member = entry.build();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LocalGatewayRouteTable.Builder> copyToBuilder(
            Collection<? extends LocalGatewayRouteTable> localGatewayRouteTableSetParam) {
        List<LocalGatewayRouteTable.Builder> list;
        if (localGatewayRouteTableSetParam != null
                && !(localGatewayRouteTableSetParam instanceof SdkAutoConstructList)) {
            List<LocalGatewayRouteTable.Builder> modifiableList = new ArrayList<>();
            localGatewayRouteTableSetParam.forEach(entry -> {
                // One builder is made per table with toBuilder, keeping the source order.
                LocalGatewayRouteTable.Builder member = entry.toBuilder();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        // The caller gets either the shared placeholder or a new read-only list, never its own
        // collection back.
        return list;
    }
}
