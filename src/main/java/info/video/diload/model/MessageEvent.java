/*
 * An immutable pair of a tag and an untyped value, so a receiver must cast the content to whatever
 * type its tag implies.
 */
package info.video.diload.model;

/**
 * Posted through EventBus; the tag says what happened and the content carries its value.
 */
public class MessageEvent {
    private String tag;
    private Object content;

    public MessageEvent(String tag, Object content) {
        this.tag = tag;
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public Object getContent() {
        return content;
    }
}
