/*
 * Runs a background worker that checks two static request flags every half second: one sends an
 * SMS text to a contact's number, the other reads the phone's contact list into the shared
 * contacts table. Other code sets sendRequested or loadRequested and then watches state, which the
 * worker sets to 2 on success and 3 on failure. Sending takes the selected row and the input text
 * from LinkOpener and has LinkOpener build the message body. Loading fills row 0 with a fixed
 * entry and the rows after it with sorted name and number pairs.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ContactSmsSender implements Runnable {
    /**
     * SMS body, copied from LinkOpener.smsUrl just before sending.
     */
    public static String messageText;
    public static String smsAddress;
    /**
     * Set by other code to ask for one send; the worker clears it before sending, so a request set
     * during a send is handled on the next pass.
     */
    public static boolean sendRequested;
    public static boolean loadRequested;
    /**
     * Outcome of the last request: the worker writes 2 on success and 3 on any exception.
     */
    public static int state;
    /**
     * Rows of {display name, number}, up to 100; row 0 is a fixed entry with an empty number and
     * contacts start at row 1. Null until the first load.
     */
    public static String[][] contacts;
    /**
     * Used rows including row 0, so 1 means no contact was stored.
     */
    public static int contactCount;
    
    /**
     * Drops the table row by row and sets it to null, so the next load request reads the contact
     * list again instead of reusing it.
     */
    public static void clearContacts() {
        if (contacts != null) {
            for (int i = 0; i < contacts.length; i++) {
                contacts[i][0] = null;
                contacts[i][1] = null;
                contacts[i] = null;
            }
            contacts = null;
        }
    }
    
    /**
     * Only ASCII A to Z count; digits, symbols and '*' do not, which the sort uses to put
     * letter-led names first.
     */
    private static boolean isUpperLetter(char c) {
        if (c >= 'A' && c <= 'Z')
            return true;
        return false;
    }
    
    /**
     * Starts the polling thread at once; every instance starts one more thread working on the same
     * static fields.
     */
    public ContactSmsSender() {
        new Thread(this).start();
    }
    
    /**
     * Loops forever; any exception escaping a pass, including an interrupted sleep, is swallowed
     * and the loop goes on.
     */
    public void run() {
        
        while (true) {
            try {
                
                if (sendRequested) {
                    sendRequested = false;
                    
                    MessageConnection mc = null;
                    try {
                        
                        // Throws, giving state 3, if contacts is null or selectedItem is out of
                        // range; row 0 yields an empty number.
                        String number = contacts[LinkOpener.selectedItem][1];
                        String source = LinkOpener.inputText;
                        
                        smsAddress = "sms://" + number;
                        // The body is read from LinkOpener.smsUrl after buildSmsUrl(source) is
                        // called, so the call must come first.
                        LinkOpener.buildSmsUrl(source);
                        messageText = LinkOpener.smsUrl;
                        
                        // Opens a connection to the address and sends one text message; finally
                        // closes it whether or not the send worked.
                        mc = (MessageConnection) Connector.open(smsAddress);
                        TextMessage message = (TextMessage)mc.newMessage("text");
                        message.setPayloadText(messageText);
                        mc.send(message);
                        
                        state = 2;
                        
                        
                    } catch (Exception e) {
                        state = 3;
                    } finally {
                        // Close errors are ignored so they cannot change state.
                        try {
                            if (mc != null)
                                mc.close();
                        } catch (Exception e) {
                        }
                    }
                    
                }
                
                // carica i contatti
                if (loadRequested) {
                    loadRequested = false;
                    
                    // When contacts are already loaded the list is not read again: row 0's number
                    // is reset and success is reported. clearContacts forces a fresh read.
                    if (contacts != null) {
                        contacts[0][1] = "";
                        state = 2;
                        continue;
                    }
                    
                    // estrae i nomi e i tel dalla lista dei contatti
                    contacts = new String[100][2];
                    contactCount = 1;
                    contacts[0][0] = LinkOpener.getString(33);
                    contacts[0][1] = "";
                    
                    PIMList pimContacts = null;
                    try {
                        
                        // Opened read-only and closed in the finally block even when reading
                        // fails.
                        pimContacts = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
                        Enumeration lista = pimContacts.items();
                        
                        while (lista.hasMoreElements()) {
                            Contact c = (Contact)lista.nextElement();
                            int phones = c.countValues(Contact.TEL);
                            // A contact without a NAME field gets two nulls, so it ends up with an
                            // empty name and is skipped.
                            String[] names = c.countValues(Contact.NAME) > 0 ? c.getStringArray(Contact.NAME, 0) : new String[2];
                            
                            // At most one number is kept per contact: the break after storing a
                            // row ends this loop, so a named contact keeps its first phone.
                            for (int i = 0; i < phones; i++) {
                                
                                String number = c.getString(Contact.TEL, i);
                                String n2 = "";
                                // Keeps digits only, e.g. "+39 333-12 34" becomes "393331234".
                                for (int k = 0; k < number.length(); k++) {
                                    char ch = number.charAt(k);
                                    if (ch >= '0' && ch <= '9')
                                        n2 += ch;
                                }
                                number = n2;
                                
                                String name = "";
                                String lastName = "";
                                
                                // Index 1 of the name array goes first and index 0 second, both in
                                // upper case; e.g. {"Doe", "Jane"} gives "JANE DOE".
                                if (names[1] != null)
                                    name = name + names[1].toUpperCase();
                                if (names[0] != null)
                                    lastName = lastName + names[0].toUpperCase();
                                
                                // The name does not depend on the phone, so a contact with no name
                                // part is skipped for all of its phones.
                                if (name.length() != 0 || lastName.length() != 0) {
                                    
                                    if (name.length() > 0 && lastName.length() > 0)
                                        contacts[contactCount][0] = "" + name + " " + lastName;
                                    else
                                        contacts[contactCount][0] = "" + name + lastName;
                                    
                                    // Names longer than 20 characters are cut to 20 and get a
                                    // trailing dot, giving 21 characters.
                                    if (contacts[contactCount][0].length() > 20) {
                                        contacts[contactCount][0] = contacts[contactCount][0].substring(0, 20) + ".";
                                    }
                                    
                                    // Maps each character to one the display can draw: accented
                                    // vowels become plain lower-case vowels, then anything without
                                    // a glyph becomes '*'.
                                    for (int k = 0; k < contacts[contactCount][0].length(); k++) {
                                        char ch = contacts[contactCount][0].charAt(k);
                                        
                                        
                                        // trasforma i caratteri accentati in caratteri non accentati
                                        if ((ch >= 'à' && ch <= 'å') || (ch >= 'À' && ch <= 'Å')) ch = 'a';
                                        if ((ch >= 'è' && ch <= 'ë') || (ch >= 'È' && ch <= 'Ë')) ch = 'e';
                                        if ((ch >= 'ì' && ch <= 'ï') || (ch >= 'Ì' && ch <= 'Ï')) ch = 'i';
                                        if ((ch >= 'ò' && ch <= 'ö') || (ch >= 'Ò' && ch <= 'Ö')) ch = 'o';
                                        if ((ch >= 'ù' && ch <= 'ü') || (ch >= 'Ù' && ch <= 'Ü')) ch = 'u';
                                        
                                        
                                        // se ancora non riesce a trasformare un carattere usa un asterisco
                                        int code = ch & 0xff;
                                        // The low 8 bits index the glyph table and a zero in
                                        // column 2 means no glyph; spaces and the trailing dot
                                        // pass the same check.
                                        if (code >= LinkOpener.glyphTable.length || LinkOpener.glyphTable[code][2] == 0) {
                                            ch = '*';
                                        }
                                        
                                        // sostituisce il carattere
                                        if (ch != contacts[contactCount][0].charAt(k)) {
                                            // Strings cannot be changed, so the name is rebuilt
                                            // from prefix, new character and suffix.
                                            String startStr = "";
                                            if (k > 0)
                                                startStr = contacts[contactCount][0].substring(0, k);
                                            startStr += ch;
                                            if (k < contacts[contactCount][0].length() - 1) {
                                                startStr += contacts[contactCount][0].substring(k + 1);
                                            }
                                            contacts[contactCount][0] = startStr;
                                        }
                                    }
                                    
                                    // The number may be empty if the phone field held no digits.
                                    contacts[contactCount][1] = number;
                                    
                                    contactCount++;
                                    break;
                                }
                            }
                            
                            if (contactCount == 100)
                                break;
                        }
                        
                        // ordina i contatti dalla A alla Z
                        for (int i = 0; i < contactCount - 1; i++)
                            for (int j = 1; j < contactCount - i - 1; j++) {
                                
                                // Bubble sort over rows 1 to contactCount-1; j starts at 1 so row
                                // 0 stays first, and each pass moves the greatest remaining name
                                // to the end.
                                String s1 = contacts[j][0];
                                String n1 = contacts[j][1];
                                String s2 = contacts[j + 1][0];
                                String n2 = contacts[j + 1][1];
                                
                                // Swap when s1 belongs after s2: at the first differing place an
                                // A-Z letter goes before any other character, other pairs compare
                                // by char code, and a prefix goes before the longer name; e.g.
                                // "ANNA" vs "ANN" swaps and "1BOB" vs "ALICE" swaps, equal names
                                // do not.
                                boolean swap = false;
                                for (int k = 0; k < s1.length(); k++) {
                                    if (k == s2.length()) {
                                        swap = true;
                                        break;
                                    }
                                    char ch1 = s1.charAt(k);
                                    char ch2 = s2.charAt(k);
                                    if (isUpperLetter(ch1) && !isUpperLetter(ch2))
                                        break;
                                    if (!isUpperLetter(ch1) && isUpperLetter(ch2)) {
                                        swap = true;
                                        break;
                                    }
                                    if (ch1 != ch2) {
                                        swap = (ch2 < ch1);
                                        break;
                                    }
                                }
                                if (swap) {
                                    contacts[j][0] = s2;
                                    contacts[j][1] = n2;
                                    contacts[j + 1][0] = s1;
                                    contacts[j + 1][1] = n1;
                                }
                            }
                        
                        // Success only after the whole list is read and sorted; an exception gives
                        // state 3 and keeps the rows and count filled so far.
                        state = 2;
                    } catch (Exception e) {
                        state = 3;
                    } finally {
                        try {
                            if (pimContacts != null)
                                pimContacts.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // A request waits up to about half a second before it is picked up.
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
    }
    
}
