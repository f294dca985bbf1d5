/*
 * A JSON entity that changes how two keys are stored. "url" is kept as a plain string, and the
 * "permissions" object becomes an EnumSet of PermissionType holding only the flags whose value is
 * true. Every other key goes to the base addEntry. Both special keys are written into the
 * inherited properties map.
 */
package app.backup;

import java.util.EnumSet;
import java.util.LinkedHashMap;

public final class ItemFieldsMapper extends JsonEntity {

    /**
     * Each constant's toString returns its JSON key, and these are the same keys that addEntry
     * matches by string.
     */
    public static enum PermissionType {

        CAN_RENAME("can_rename"),
        CAN_DELETE("can_delete"),
        CAN_SHARE("can_share"),
        CAN_SET_SHARE_ACCESS("can_set_share_access"),
        CAN_COMMENT("can_comment");

        private final String label;

        private PermissionType(final String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    };

    /**
     * The item's JSON field names, listed in the order shown.
     */
    private static String[] fieldNames = new String[] { "type",
                                                        "id",
                                                        "sequence_id",
                                                        "etag",
                                                        "name",
                                                        "url",
                                                        "created_at",
                                                        "modified_at",
                                                        "description",
                                                        "path_collection",
                                                        "created_by",
                                                        "modified_by",
                                                        "trashed_at",
                                                        "purged_at",
                                                        "owned_by",
                                                        "shared_link",
                                                        "parent",
                                                        "item_status",
                                                        "permissions",
                                                        "comment_count",
    };

    /**
     * Returns null no matter what "sequence_id" held in the JSON.
     */
    @Override
    public Long getSequenceId() {
        return null;
    }

    @Override
    protected void addEntry(final ExtrasMap.ExtraEntry entry) {
        final String key = entry.key;
        final JsonData val = entry.value;

        // Special handling of URL.
        if (key.equals("url")) {
            // Stored directly as a string, bypassing the base class handling for this key.
            final String urlString = val.asString();
            this.properties.put("url", urlString);
            return;
        }

        // Special handling of permissions.
        if (key.equals("permissions")) {
            final LinkedHashMap<String, Object> resultMap = this.properties;
            final ExtrasMap permissions = val.asObject();
            final EnumSet<PermissionType> enumSet = EnumSet.noneOf(PermissionType.class);

            // Map the permissions values into an EnumSet.
            for (final ExtrasMap.ExtraEntry permission : permissions) {
                final JsonData permVal = permission.value;

                // Null and false flags are skipped. For example,
                // {"can_rename":true,"can_delete":false,"can_share":null} yields {CAN_RENAME}.
                if (permVal.isNull()
                    || !permVal.isTrue()) {
                    continue;
                }

                final String permType = permission.key;

                // Keys that match no PermissionType are ignored.
                if (permType.equals("can_rename")) {
                    enumSet.add(PermissionType.CAN_RENAME);
                } else if (permType.equals("can_delete")) {
                    enumSet.add(PermissionType.CAN_DELETE);
                } else if (permType.equals("can_share")) {
                    enumSet.add(PermissionType.CAN_SHARE);
                } else if (permType.equals("can_set_share_access")) {
                    enumSet.add(PermissionType.CAN_SET_SHARE_ACCESS);
                } else if (permType.equals("can_comment")) {
                    enumSet.add(PermissionType.CAN_COMMENT);
                }
            }
            // The key is stored even when no flag is true, in which case it holds an empty set.
            resultMap.put("permissions", enumSet);
            return;
        }

        super.addEntry(entry);
    }

}
