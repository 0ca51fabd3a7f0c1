/*
 * Lets a handler register itself on the shared static bus by topic.
 */
package dressing.events;

/**
 * Receives the events published on the topics it subscribed to.
 */
public interface EventHandler {

    void handle(Event event);

    default void subscribe(String topic) {
        EventBus.subscribe(topic, this);
    }
}
