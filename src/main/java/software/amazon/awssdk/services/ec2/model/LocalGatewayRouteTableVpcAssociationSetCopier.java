/*
 * Copies collections of local gateway route table VPC associations into unmodifiable lists, either
 * as the associations themselves, as associations built from builders, or as builders made from
 * associations. Each of the three methods checks its input in the same way: null or an existing
 * SdkAutoConstructList returns the shared DefaultSdkAutoConstructList instance. Any other input is
 * copied in iteration order into a fresh ArrayList and returned behind an unmodifiable wrapper.
 */
package software.amazon.awssdk.services.ec2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.core.util.DefaultSdkAutoConstructList;
import software.amazon.awssdk.core.util.SdkAutoConstructList;

/**
 * Holds only static helpers and no state.
 */
final class LocalGatewayRouteTableVpcAssociationSetCopier {
    /**
     * Entries are copied by reference, so each association object in the result is the same one
     * found in the input.
     */
    static List<LocalGatewayRouteTableVpcAssociation> copy(
            Collection<? extends LocalGatewayRouteTableVpcAssociation> localGatewayRouteTableVpcAssociationSetParam) {
        List<LocalGatewayRouteTableVpcAssociation> list;
        // Treating an auto-construct input like null keeps the "never set" marker through the copy
        // instead of replacing it with an ordinary empty list.
        if (localGatewayRouteTableVpcAssociationSetParam != null
                && !(localGatewayRouteTableVpcAssociationSetParam instanceof SdkAutoConstructList)) {
            List<LocalGatewayRouteTableVpcAssociation> modifiableList = new ArrayList<>();
            localGatewayRouteTableVpcAssociationSetParam.forEach(entry -> {
                modifiableList.add(entry);
            });
            // Attempts to modify the result throw UnsupportedOperationException, and the input can
            // change later without affecting it.
            list = Collections.unmodifiableList(modifiableList);
        } else {
            // For example, passing null or the placeholder returns the placeholder itself, while
            // passing an empty ArrayList returns a new empty read-only list.
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LocalGatewayRouteTableVpcAssociation> copyFromBuilder(
            Collection<? extends LocalGatewayRouteTableVpcAssociation.Builder> localGatewayRouteTableVpcAssociationSetParam) {
        List<LocalGatewayRouteTableVpcAssociation> list;
        if (localGatewayRouteTableVpcAssociationSetParam != null
                && !(localGatewayRouteTableVpcAssociationSetParam instanceof SdkAutoConstructList)) {
            List<LocalGatewayRouteTableVpcAssociation> modifiableList = new ArrayList<>();
            localGatewayRouteTableVpcAssociationSetParam.forEach(entry -> {
                // Builders are built in input order; a null entry or a throwing build ends the
                // method with an exception and no result.
                LocalGatewayRouteTableVpcAssociation member = entry.build();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LocalGatewayRouteTableVpcAssociation.Builder> copyToBuilder(
            Collection<? extends LocalGatewayRouteTableVpcAssociation> localGatewayRouteTableVpcAssociationSetParam) {
        List<LocalGatewayRouteTableVpcAssociation.Builder> list;
        if (localGatewayRouteTableVpcAssociationSetParam != null
                && !(localGatewayRouteTableVpcAssociationSetParam instanceof SdkAutoConstructList)) {
            List<LocalGatewayRouteTableVpcAssociation.Builder> modifiableList = new ArrayList<>();
            localGatewayRouteTableVpcAssociationSetParam.forEach(entry -> {
                // Each association becomes one builder via toBuilder, in the same order as the
                // source.
                LocalGatewayRouteTableVpcAssociation.Builder member = entry.toBuilder();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }
}
