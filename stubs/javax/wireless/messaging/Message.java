/* Stand-in for the messaging API (JSR-120 WMA), which no package serves. */
package javax.wireless.messaging;

public interface Message {

    String getAddress();
}
