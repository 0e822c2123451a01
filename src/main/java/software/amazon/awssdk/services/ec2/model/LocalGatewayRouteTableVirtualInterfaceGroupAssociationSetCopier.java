/*
 * Converts collections of associations between local gateway route tables and virtual interface
 * groups into read-only lists. The lists can hold the associations as given, associations built
 * from builders, or builders made from associations. All three methods first test the input. Null,
 * or an input that is already an SdkAutoConstructList, returns the shared
 * DefaultSdkAutoConstructList instance, so a value that was never set stays marked as never set.
 * Any other input is walked in iteration order into a new ArrayList, with each entry converted
 * where the method needs it, and the list is returned wrapped as unmodifiable.
 */
package software.amazon.awssdk.services.ec2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.core.util.DefaultSdkAutoConstructList;
import software.amazon.awssdk.core.util.SdkAutoConstructList;

/**
 * Has no fields; every method depends only on the collection it is given.
 */
final class LocalGatewayRouteTableVirtualInterfaceGroupAssociationSetCopier {
    /**
     * The copy is shallow: the result holds the input's own association objects, and null entries
     * are carried over because ArrayList allows them.
     */
    static List<LocalGatewayRouteTableVirtualInterfaceGroupAssociation> copy(
            Collection<? extends LocalGatewayRouteTableVirtualInterfaceGroupAssociation> localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam) {
        List<LocalGatewayRouteTableVirtualInterfaceGroupAssociation> list;
        // A null input and an auto-construct input lead to the same result, while an empty
        // ordinary collection gives a new empty read-only list instead of the placeholder.
        if (localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam != null
                && !(localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam instanceof SdkAutoConstructList)) {
            List<LocalGatewayRouteTableVirtualInterfaceGroupAssociation> modifiableList = new ArrayList<>();
            // The iteration order of the input sets the output order; for example, [x, y] gives a
            // read-only [x, y].
            localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam.forEach(entry -> {
                modifiableList.add(entry);
            });
            // The ArrayList stays local to this method, so the wrapped result cannot be changed by
            // anyone, and later edits to the input do not show up in it.
            list = Collections.unmodifiableList(modifiableList);
        } else {
            // The placeholder is a single shared instance, so callers can check for it by type to
            // tell an unset value from an empty one.
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LocalGatewayRouteTableVirtualInterfaceGroupAssociation> copyFromBuilder(
            Collection<? extends LocalGatewayRouteTableVirtualInterfaceGroupAssociation.Builder> localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam) {
        List<LocalGatewayRouteTableVirtualInterfaceGroupAssociation> list;
        if (localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam != null
                && !(localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam instanceof SdkAutoConstructList)) {
            List<LocalGatewayRouteTableVirtualInterfaceGroupAssociation> modifiableList = new ArrayList<>();
            localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam.forEach(entry -> {
                // build is called once per builder; a null entry throws NullPointerException, and
                // any failure ends the copy without returning a list.
                LocalGatewayRouteTableVirtualInterfaceGroupAssociation member = entry.build();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LocalGatewayRouteTableVirtualInterfaceGroupAssociation.Builder> copyToBuilder(
            Collection<? extends LocalGatewayRouteTableVirtualInterfaceGroupAssociation> localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam) {
        List<LocalGatewayRouteTableVirtualInterfaceGroupAssociation.Builder> list;
        if (localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam != null
                && !(localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam instanceof SdkAutoConstructList)) {
            List<LocalGatewayRouteTableVirtualInterfaceGroupAssociation.Builder> modifiableList = new ArrayList<>();
            localGatewayRouteTableVirtualInterfaceGroupAssociationSetParam.forEach(entry -> {
                // toBuilder gives one builder per association, kept in the order of the input.
                LocalGatewayRouteTableVirtualInterfaceGroupAssociation.Builder member = entry.toBuilder();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }
}
