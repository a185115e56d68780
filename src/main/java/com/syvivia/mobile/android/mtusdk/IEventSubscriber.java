package com.syvivia.mobile.android.mtusdk;

/**
 * The IEventPublisher event subscriber
 */
public interface IEventSubscriber {
    /**
     * OnEvent
     * @param eventType EventType
     * @param eventData IData
     */
    void OnEvent(EventType eventType, IData eventData);
}
