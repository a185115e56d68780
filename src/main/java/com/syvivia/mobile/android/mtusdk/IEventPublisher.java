package com.syvivia.mobile.android.mtusdk;

/**
 * IEventPublisher interface
 */
public interface IEventPublisher {
    /**
     * addSubscriber
     * @param subscriber IEventSubscriber
     * @return boolean
     */
    boolean addSubscriber(IEventSubscriber subscriber);
    /**
     * removeSubscriber
     * @param subscriber IEventSubscriber
     * @return boolean
     */
    boolean removeSubscriber(IEventSubscriber subscriber);
}
