/*
 * Copies collections of license configurations into read-only lists in three ways: as they are, by
 * building each builder, or by converting each element to a builder. Each method sends null or an
 * SdkAutoConstructList input to the shared DefaultSdkAutoConstructList instance and copies
 * anything else, in iteration order, into a fresh ArrayList that is then wrapped as unmodifiable.
 */
package software.amazon.awssdk.services.ec2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.core.util.DefaultSdkAutoConstructList;
import software.amazon.awssdk.core.util.SdkAutoConstructList;

final class LicenseListCopier {
    /**
     * For example, an input of [a, b] gives an unmodifiable [a, b] holding the same two objects,
     * not copies of them.
     */
    static List<LicenseConfiguration> copy(Collection<? extends LicenseConfiguration> licenseListParam) {
        List<LicenseConfiguration> list;
        // The instanceof test keeps an auto-construct input from being turned into an ordinary
        // list, which would change it from unset to set but empty.
        if (licenseListParam != null && !(licenseListParam instanceof SdkAutoConstructList)) {
            List<LicenseConfiguration> modifiableList = new ArrayList<>();
            licenseListParam.forEach(entry -> {
                modifiableList.add(entry);
            });
            // The wrapped ArrayList is local and never handed out, so nothing can change the
            // returned list afterwards, and later edits to the input do not reach it.
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LicenseConfiguration> copyFromBuilder(
            Collection<? extends LicenseConfiguration.Builder> licenseListParam) {
        List<LicenseConfiguration> list;
        if (licenseListParam != null && !(licenseListParam instanceof SdkAutoConstructList)) {
            List<LicenseConfiguration> modifiableList = new ArrayList<>();
            licenseListParam.forEach(entry -> {
                // A null builder in the input causes a NullPointerException, and the exception
                // leaves the method with no list returned.
                LicenseConfiguration member = entry.build();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LicenseConfiguration.Builder> copyToBuilder(Collection<? extends LicenseConfiguration> licenseListParam) {
        List<LicenseConfiguration.Builder> list;
        if (licenseListParam != null && !(licenseListParam instanceof SdkAutoConstructList)) {
            List<LicenseConfiguration.Builder> modifiableList = new ArrayList<>();
            licenseListParam.forEach(entry -> {
                // The result lists builders, not built objects, in the same order as the source
                // elements.
                LicenseConfiguration.Builder member = entry.toBuilder();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }
}
