/*
 * Stand-in for the LiveView client's listener of a reliable publisher.
 */
package com.melnodor.liveview.client;

public interface PublisherListener {
    void statusEvent(PublisherStatusEvent event);

    void exceptionRaised(PublisherExceptionEvent event);
}
