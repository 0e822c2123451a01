/*
 * Produces read-only lists of license configuration requests from a collection of requests, from a
 * collection of their builders, or as builders from a collection of requests. Each of the three
 * methods checks the input first. Null, or an input that is already an SdkAutoConstructList,
 * yields the shared DefaultSdkAutoConstructList instance. Otherwise each entry is added, converted
 * where the method needs it, to a new ArrayList in the input's iteration order, and the list is
 * returned behind an unmodifiable wrapper.
 */
package software.amazon.awssdk.services.ec2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.core.util.DefaultSdkAutoConstructList;
import software.amazon.awssdk.core.util.SdkAutoConstructList;

/**
 * Holds no fields; each call depends only on the collection passed in.
 */
final class LicenseSpecificationListRequestCopier {
    /**
     * Entries are added by reference, so the returned list and the input share the same request
     * objects.
     */
    static List<LicenseConfigurationRequest> copy(
            Collection<? extends LicenseConfigurationRequest> licenseSpecificationListRequestParam) {
        List<LicenseConfigurationRequest> list;
        // The two conditions make null and auto-construct inputs equivalent: both return the same
        // placeholder instance rather than a new list.
        if (licenseSpecificationListRequestParam != null
                && !(licenseSpecificationListRequestParam instanceof SdkAutoConstructList)) {
            List<LicenseConfigurationRequest> modifiableList = new ArrayList<>();
            licenseSpecificationListRequestParam.forEach(entry -> {
                modifiableList.add(entry);
            });
            // Callers get UnsupportedOperationException if they try to add to or remove from the
            // returned list.
            list = Collections.unmodifiableList(modifiableList);
        } else {
            // An empty but ordinary collection does not reach this branch; it yields a new empty
            // unmodifiable list.
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LicenseConfigurationRequest> copyFromBuilder(
            Collection<? extends LicenseConfigurationRequest.Builder> licenseSpecificationListRequestParam) {
        List<LicenseConfigurationRequest> list;
        if (licenseSpecificationListRequestParam != null
                && !(licenseSpecificationListRequestParam instanceof SdkAutoConstructList)) {
            List<LicenseConfigurationRequest> modifiableList = new ArrayList<>();
            licenseSpecificationListRequestParam.forEach(entry -> {
                // build is called once per builder, in the input's order; a failure here ends the
                // whole copy.
                LicenseConfigurationRequest member = entry.build();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LicenseConfigurationRequest.Builder> copyToBuilder(
            Collection<? extends LicenseConfigurationRequest> licenseSpecificationListRequestParam) {
        List<LicenseConfigurationRequest.Builder> list;
        if (licenseSpecificationListRequestParam != null
                && !(licenseSpecificationListRequestParam instanceof SdkAutoConstructList)) {
            List<LicenseConfigurationRequest.Builder> modifiableList = new ArrayList<>();
            licenseSpecificationListRequestParam.forEach(entry -> {
                // Each request is turned into a builder with toBuilder, so the result has one
                // builder per input element.
                LicenseConfigurationRequest.Builder member = entry.toBuilder();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }
}
