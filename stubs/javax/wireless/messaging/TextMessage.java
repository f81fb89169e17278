// Stand-in for the JSR-120 API that a phone provides; only what SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
