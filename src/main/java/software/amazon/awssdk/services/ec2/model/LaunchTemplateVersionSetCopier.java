/*
 * Turns collections of launch template versions into read-only lists, either keeping the elements,
 * building them from builders, or turning each element back into a builder. All three methods
 * follow the same path. A null input, or one that is already an SdkAutoConstructList, gives back
 * the shared DefaultSdkAutoConstructList instance. Any other input is walked in its iteration
 * order into a new ArrayList, which is then wrapped as unmodifiable.
 */
package software.amazon.awssdk.services.ec2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.core.util.DefaultSdkAutoConstructList;
import software.amazon.awssdk.core.util.SdkAutoConstructList;

/**
 * No state is kept between calls; each method works only on its argument.
 */
final class LaunchTemplateVersionSetCopier {
    /**
     * Only the list structure is copied: the result holds the same element references as the
     * input, and null entries pass through because ArrayList accepts them.
     */
    static List<LaunchTemplateVersion> copy(
            Collection<? extends LaunchTemplateVersion> launchTemplateVersionSetParam) {
        List<LaunchTemplateVersion> list;
        // Null and auto-construct inputs both map to the one placeholder, so an unset value stays
        // unset after copying, while an empty ordinary collection becomes a new empty read-only
        // list.
        if (launchTemplateVersionSetParam != null && !(launchTemplateVersionSetParam instanceof SdkAutoConstructList)) {
            List<LaunchTemplateVersion> modifiableList = new ArrayList<>();
            launchTemplateVersionSetParam.forEach(entry -> {
                modifiableList.add(entry);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LaunchTemplateVersion> copyFromBuilder(
            Collection<? extends LaunchTemplateVersion.Builder> launchTemplateVersionSetParam) {
        List<LaunchTemplateVersion> list;
        if (launchTemplateVersionSetParam != null && !(launchTemplateVersionSetParam instanceof SdkAutoConstructList)) {
            List<LaunchTemplateVersion> modifiableList = new ArrayList<>();
            launchTemplateVersionSetParam.forEach(entry -> {
                // A null entry throws NullPointerException here and any build failure propagates,
                // so a partial list is never returned.
                LaunchTemplateVersion member = entry.build();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }

    static List<LaunchTemplateVersion.Builder> copyToBuilder(
            Collection<? extends LaunchTemplateVersion> launchTemplateVersionSetParam) {
        List<LaunchTemplateVersion.Builder> list;
        if (launchTemplateVersionSetParam != null && !(launchTemplateVersionSetParam instanceof SdkAutoConstructList)) {
            List<LaunchTemplateVersion.Builder> modifiableList = new ArrayList<>();
            launchTemplateVersionSetParam.forEach(entry -> {
                // toBuilder is called once per element, giving one builder per element in input
                // order.
                LaunchTemplateVersion.Builder member = entry.toBuilder();
                modifiableList.add(member);
            });
            list = Collections.unmodifiableList(modifiableList);
        } else {
            list = DefaultSdkAutoConstructList.getInstance();
        }
        return list;
    }
}
