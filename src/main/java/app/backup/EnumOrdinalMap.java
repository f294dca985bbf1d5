/*
 * Builds a static int table with one slot per BackupPanel.SelectionMode value, as counted by
 * copyValues(). Slot 2 gets 1, slot 1 gets 2 and slot 0 gets 3.
 */
package app.backup;

final class EnumOrdinalMap
{
    static final int[] ordinalMap = new int[app.backup.BackupPanel.SelectionMode.copyValues().length];
    
    static
    {
        try
        {
        	int unused;
        	// Reading the constant forces it to resolve. If it is absent, the NoSuchFieldError is
        	// caught and the slot stays 0.
        	unused = app.backup.BackupPanel.SelectionMode.NEVER;
        	ordinalMap[2] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
        	int unused;
        	unused = app.backup.BackupPanel.SelectionMode.CONDITIONAL;
        	ordinalMap[1] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
        	int unused;
        	unused = app.backup.BackupPanel.SelectionMode.ALWAYS;
        	ordinalMap[0] = 3;
        }
        catch (NoSuchFieldError ex) {}
    }
}
