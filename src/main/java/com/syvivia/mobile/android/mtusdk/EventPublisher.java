package com.syvivia.mobile.android.mtusdk;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * EventPublisher class
 */
public class EventPublisher implements IEventPublisher {
    private List<IEventSubscriber> mEventSubscriberList;

    /**
     * .ctor
     */
    public EventPublisher() {
        mEventSubscriberList = new ArrayList<IEventSubscriber>();
    }

    /**
     * addSubscriber
     * @param subscriber IEventSubscriber
     * @return boolean
     */
    @Override
    public boolean addSubscriber(IEventSubscriber subscriber) {
        // Duplicates and null are accepted; a subscriber added twice receives each event twice.
        mEventSubscriberList.add(subscriber);
        return true;
    }
    /**
     * removeSubscriber
     * @param subscriber IEventSubscriber
     * @return boolean
     */
    @Override
    public boolean removeSubscriber(IEventSubscriber subscriber) {
        // Removes only the first match, and always reports true whether or not one was found.
        mEventSubscriberList.remove(subscriber);
        return true;
    }
    /**
     * sendEvent
     * @param eventType EventType
     * @param eventData IData
     */
    protected void sendEvent(EventType eventType, IData eventData) {
        // Delivery walks a copy of the list, so a subscriber may add or remove subscribers from its
        // callback; those changes apply from the next event.
        ListIterator<IEventSubscriber> iter = new ArrayList<>(mEventSubscriberList).listIterator();
        while (iter.hasNext()) {
            // Exceptions from one subscriber are swallowed so the rest still receive the event.
            try {
                IEventSubscriber subscriber = iter.next();
                if (subscriber != null)
                    subscriber.OnEvent(eventType, eventData);
            } catch (Exception e) {
            }
        }
    }

}
