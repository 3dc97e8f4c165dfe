/* Stand-in for the phone's contacts API (JSR-75 PIM), which no package serves. */
package javax.microedition.pim;

public interface PIMItem {

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
