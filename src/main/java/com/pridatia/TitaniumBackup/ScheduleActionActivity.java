/*
 * Adds nothing to WidgetActionActivity; it is a distinct activity class whose behavior is entirely
 * inherited.
 */
package com.pridatia.TitaniumBackup;

public class ScheduleActionActivity extends WidgetActionActivity {
}
