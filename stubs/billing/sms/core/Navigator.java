/*
 * Stand-in for the SMS billing SDK, which can't be had here: only the members the game
 * calls. Every purchase it is asked for fails, as on a phone that cannot send the SMS.
 */
package billing.sms.core;

import javax.microedition.midlet.MIDlet;

public interface Navigator {
    void setMidlet(MIDlet midlet);

    /** Sends the order SMS {@code text} to {@code number}; the result reaches the purchase screen. */
    void sendSms(String number, String text);

    /** Asks the billing channel for payment {@code fee} of product {@code productId}. */
    void requestPayment(int fee, String productId, String channel);
}
