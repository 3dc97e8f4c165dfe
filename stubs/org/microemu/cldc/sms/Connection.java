/*
 * Stand-in for the phone's SMS sending (JSR-120 WMA), which no package serves. MicroEmulator's
 * Connector opens "sms://<number>" through this class; every message sent is written to standard
 * output as one line: "SMS to <number>: <text>".
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        // Only text messages are made here; JSR-120 also makes binary ones.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        final String to = address;
        return new TextMessage() {
            private String text;

            public String getAddress() {
                return to;
            }

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() <= "sms://".length()) {
            throw new IOException("no number: " + to);
        }
        System.out.println("SMS to " + to.substring("sms://".length()) + ": " + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }
}
