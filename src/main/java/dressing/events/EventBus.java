/*
 * Keeps one static map from topic to handlers for the whole program; publish calls the handlers of
 * the event's topic in the order they subscribed, and does nothing for a topic with none.
 */
package dressing.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each published event to the handlers subscribed to its topic.
 */
public class EventBus {

    private static final Map<String, List<EventHandler>> handlers = new HashMap<>();

    public static void subscribe(String topic, EventHandler handler) {
        // A handler subscribed twice to a topic is listed twice and so is called twice.
        handlers.computeIfAbsent(topic, key -> new ArrayList<>()).add(handler);
    }

    public static void publish(Event event) {
        for (EventHandler handler : handlers.getOrDefault(event.getTopic(), List.of())) {
            handler.handle(event);
        }
    }
}
