// Stand-in for Answers' ContentViewEvent (com.crashlytics.sdk.android:answers).
package com.crashlytics.android.answers;

/**
 * Unlike Answers' ContentViewEvent, this has no putContentId or custom attributes.
 */
public class ContentViewEvent {

    private String contentName, contentType;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public String toString() {
        return "ContentViewEvent name=" + contentName + " type=" + contentType;
    }
}
