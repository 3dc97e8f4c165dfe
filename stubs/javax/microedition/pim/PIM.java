/*
 * Stand-in for the phone's contacts API (JSR-75 PIM), which no package serves. The phone book is
 * the text file named by the system property "phonebook" (default "phonebook.txt" in the working
 * folder), one contact a line: family name, given name, number, separated by commas.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    public static PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
            };
        }
        return instance;
    }

    protected PIM() {
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        if (type != CONTACT_LIST) {
            throw new PIMException("only contact lists");
        }
        final Vector contacts = new Vector();
        try {
            BufferedReader in = new BufferedReader(new FileReader(System.getProperty("phonebook", "phonebook.txt")));
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split(",", -1);
                if (f.length == 3) {
                    contacts.addElement(new Entry(f[0].trim(), f[1].trim(), f[2].trim()));
                }
            }
            in.close();
        } catch (Exception e) {
            throw new PIMException("no phone book: " + e.getMessage());
        }
        return new PIMList() {
            public Enumeration items() {
                return contacts.elements();
            }

            public void close() {
            }
        };
    }

    private static final class Entry implements Contact {

        private final String[] name;
        private final String number;

        Entry(String family, String given, String number) {
            this.name = new String[] { family, given };
            this.number = number;
        }

        // Each field holds one value or none: a contact with neither name has no name field.
        public int countValues(int field) {
            if (field == NAME) {
                return name[0].length() > 0 || name[1].length() > 0 ? 1 : 0;
            }
            return field == TEL && number.length() > 0 ? 1 : 0;
        }

        /**
         * Field and index are ignored here, so every field reads as the number; the JSR-75 item
         * checks both.
         */
        public String getString(int field, int index) {
            return number;
        }

        /**
         * Any field gives the name here.
         */
        public String[] getStringArray(int field, int index) {
            if (index >= countValues(NAME)) {
                throw new IndexOutOfBoundsException("no name");
            }
            return name;
        }
    }
}
