/*
 * Exposes a message's descriptor, its default instance, its fields by entry, checks for field
 * presence and its unknown fields.
 */
package app.backup;

import java.util.Map;

public interface MessageWithFields extends BasicMessageView {
  ProtoMessage getDefaultInstanceForType();

  DescriptorTypes.MessageType getDescriptorForType();

  Object getField(DescriptorTypes.FieldEntry field);

  boolean hasField(DescriptorTypes.FieldEntry field);

  Map<DescriptorTypes.FieldEntry, Object> getAllFields();

  UnknownFieldValues getUnknownFields();
}
