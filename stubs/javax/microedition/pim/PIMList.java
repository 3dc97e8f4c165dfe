/* Stand-in for the phone's contacts API (JSR-75 PIM), which no package serves. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
