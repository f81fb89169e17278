import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {

    public static boolean sendSms(String messageBody, String destinationNumber) {
        boolean isSend = true;
        MessageConnection serverConnection = null;
        try {
            serverConnection = (MessageConnection) Connector.open("sms://" + destinationNumber);

            TextMessage payload = (TextMessage) serverConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            payload.setPayloadText(messageBody);

            serverConnection.send(payload);
            // Set only after send returns without throwing.
            GameCanvas.sendResponded = true;

        } catch (Exception e) {
            isSend = false;
        }
        // Closes the connection on success or failure, ignoring errors from close.
        if (serverConnection != null) {
            try {
                serverConnection.close();
            } catch (Exception e) {
            }
        }
        return isSend;
    }
}
