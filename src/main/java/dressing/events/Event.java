/*
 * Pairs a topic string with a payload of any type, null included, as the selection event carries
 * when nothing is picked.
 */
package dressing.events;

/**
 * A message on a topic, with the data it carries.
 */
public class Event {

    private final String topic;

    private final Object data;

    public Event(String topic, Object data) {
        this.topic = topic;
        this.data = data;
    }

    public String getTopic() {
        return topic;
    }

    public Object getData() {
        return data;
    }
}
