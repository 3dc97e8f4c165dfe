/* Stand-in for the phone's contacts API (JSR-75 PIM), which no package serves. */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int NAME = 106;
    int TEL = 115;
}
