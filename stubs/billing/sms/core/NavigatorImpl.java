/*
 * Stand-in for the SMS billing SDK, which can't be had here: it sends nothing and always
 * answers unpaid. Each request ends, a moment later, in FeeScreen.onSmsResult(-1).
 */
package billing.sms.core;

import javax.microedition.midlet.MIDlet;

import unnamed.FeeScreen;

public class NavigatorImpl implements Navigator {
    private final FeeScreen screen;

    public NavigatorImpl(FeeScreen screen) {
        this.screen = screen;
    }

    public void setMidlet(MIDlet midlet) {
    }

    public void sendSms(String number, String text) {
        fail();
    }

    public void requestPayment(int fee, String productId, String channel) {
        fail();
    }

    private void fail() {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                screen.onSmsResult(-1);
            }
        }.start();
    }
}
