package com.galnemex.proxyrecorder.recording;

/**
 * A page break the user inserted while recording, with the user's thinking time before the next page.
 */
public class RecordedPageBreakElement extends AbstractRecordedElement {
    private final String description;
    private final int usersDelayMillis;

    public RecordedPageBreakElement(String description, int usersDelayMillis) {
        this.description = description;
        this.usersDelayMillis = usersDelayMillis;
    }

    @Override
    public int getElementType() {
        return ELEMENT_TYPE_PAGE_BREAK;
    }

    public String getDescription() {
        return description;
    }

    public int getUsersDelayMillis() {
        return usersDelayMillis;
    }
}
