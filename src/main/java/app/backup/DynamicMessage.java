/*
 * Protobuf-style message whose layout comes from a runtime descriptor, holding its values in a
 * field set keyed by field info plus a set of unknown fields. The Builder collects values, and
 * build or buildPartial freezes the builder's field map and hands it to a new message. After that
 * the builder keeps no fields and reports reuse with IllegalStateException. Size and output pick
 * either normal or MessageSet wire format from the descriptor's options, and the size is cached
 * after its first computation.
 */
package app.backup;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public final class DynamicMessage extends AbstractProtoMessage {
	/**
	 * -1 means the size has not been computed yet; getSerializedSize stores its result here and
	 * returns it directly on later calls.
	 */
	private int memoizedSize = -1;
	private final ProtoDescriptors.MessageType descriptor;
	private final ProtoFieldSet<ProtoDescriptors.FieldInfo> fields;
	private final UnknownFields unknownFields;
	
	/**
	 * The field set is stored as given; Builder.buildInternal freezes it before passing it in, so
	 * a built message's map no longer changes.
	 */
	DynamicMessage(ProtoDescriptors.MessageType type, ProtoFieldSet<ProtoDescriptors.FieldInfo> fields, UnknownFields unknownFields) {
		this.descriptor = type;
		this.fields = fields;
		this.unknownFields = unknownFields;
	}
	
	/**
	 * Builds a new empty message on every call, with an empty field set and no unknown fields.
	 */
	public static DynamicMessage getDefaultInstance(ProtoDescriptors.MessageType type) {
		return new DynamicMessage(type, ProtoFieldSet.emptySet(), UnknownFields.empty());
	}
	
    /**
     * Returns false at the first field labelled required that has no value, e.g. a type whose
     * required field is unset; only when every required field is present does the field set's own
     * check decide.
     */
    private static boolean checkRequiredFields(final ProtoDescriptors.MessageType type,
            final ProtoFieldSet<ProtoDescriptors.FieldInfo> fields) {
        // Check that all required fields are present.
        for (final ProtoDescriptors.FieldInfo field : type.fields) {
            if (field.proto.getLabel() == DescriptorProtoTypes.FieldProto.Label.LABEL_REQUIRED
                    && !fields.hasField(field)) {
                return false;
            }
        }

        return fields.isInitialized();
    }
    
    @Override
    public final Map<ProtoDescriptors.FieldInfo, Object>  getAllFields() {
    	// A frozen map is returned directly; otherwise callers get a read-only view, so they can't
    	// change the message's values through it.
    	if (this.fields.fieldMap.immutable) {
    		return this.fields.fieldMap;
    	}
    	return Collections.unmodifiableMap(this.fields.fieldMap);
    }
    
    @Override
    public final ProtoMessage getDefaultInstanceForType() {
    	return getDefaultInstance(this.descriptor);
    }
    
    @Override
    public final ProtoDescriptors.MessageType getDescriptorForType() {
    	return this.descriptor;
    }
    
	@Override
    public final Object getField(final ProtoDescriptors.FieldInfo field) {
        // The descriptor is compared by identity, so a field taken from a different descriptor
        // instance is rejected even if it has the same shape.
        if (field.containingType != descriptor) {
            throw new IllegalArgumentException(
                    "FieldDescriptor does not match message type.");
        }
        final Object result = fields.fieldMap.get(field);
        // An unset field is never reported as absent here: a message-typed field yields an empty
        // message of the field's own type, and any other field yields the descriptor's default
        // value.
        if (result == null) {
            if (field.type.kind ==
                    ProtoDescriptors.FieldInfo.ValueKind.MESSAGE) {
                if (field.type.kind !=
                        ProtoDescriptors.FieldInfo.ValueKind.MESSAGE) {
                    throw new UnsupportedOperationException(
                            "This field is not of message type.");
                }
                return getDefaultInstance(field.messageType);
            } else {
                if (field.type.kind ==
                        ProtoDescriptors.FieldInfo.ValueKind.MESSAGE) {
                    throw new UnsupportedOperationException(
                            "FieldDescriptor.getDefaultValue() called on an embedded message field.");
                }
                return field.defaultValue;
            }
        } else {
            return result;
        }
    }
    
    @Override
    public final int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      // In MessageSet format both the known and the unknown fields are sized as MessageSet items,
      // matching what writeTo emits in that format.
      if (descriptor.proto.getOptions().getMessageSetWireFormat()) {
        size = fields.getMessageSetSerializedSize();
        size += unknownFields.getSerializedSizeAsMessageSet();
      } else {
        size = fields.getSerializedSize();
        size += unknownFields.getSerializedSize();
      }
      memoizedSize = size;
      return size;
    }

    @Override
    public final UnknownFields getUnknownFields() {
    	return this.unknownFields;
    }
    
    @Override
    public final boolean hasField(ProtoDescriptors.FieldInfo field) {
        if (field.containingType != descriptor) {
            throw new IllegalArgumentException(
                    "FieldDescriptor does not match message type.");
        }
        return fields.hasField(field);
    }
    
	@Override
    public final boolean isInitialized() {
        return checkRequiredFields(descriptor, fields);
    }
    
    @Override
    public final ProtoMessage.MessageBuilder newBuilderForType() {
    	return new Builder(this.descriptor);
    }
    
    @Override
    public final ProtoMessage2.ProtoMessageBuilder toBuilder() {
    	return new Builder(this.descriptor).mergeFrom(this);
    }
    
    @Override
    public final void writeTo(ProtoOutput output) throws IOException {
        // Writes the map's array-backed entries first, then its overflow entries, then the unknown
        // fields, so known fields always precede unknown ones in the output.
        if (descriptor.proto.getOptions().getMessageSetWireFormat()) {
            for (int i = 0; i < fields.fieldMap.entryList.size(); i++) {
                fields.writeMessageSetEntry(fields.fieldMap.entryList.get(i), output);
            }
            for (Map.Entry entry : fields.fieldMap.overflowEntries.isEmpty()
                    ? SortedFieldMap.EmptyEntries.iterable()
                    : fields.fieldMap.overflowEntries.entrySet()) {
                fields.writeMessageSetEntry(entry, output);
            }
            unknownFields.writeAsMessageSetTo(output);
            // Returning here keeps the normal-format loop below from writing the fields a second
            // time.
            return;
        }
        // Normal format writes each entry through ProtoFieldSet.writeField, again array-backed
        // entries before overflow entries, with unknown fields last.
        for (int i = 0; i < fields.fieldMap.entryList.size(); i++) {
            Map.Entry entry = fields.fieldMap.entryList.get(i);
            ProtoFieldSet.writeField((ProtoFieldSet.FieldSpec) entry.getKey(), entry.getValue(), output);
        }
        for (Map.Entry entry : fields.fieldMap.overflowEntries.isEmpty()
                ? SortedFieldMap.EmptyEntries.iterable()
                : fields.fieldMap.overflowEntries.entrySet()) {
            ProtoFieldSet.writeField((ProtoFieldSet.FieldSpec) entry.getKey(), entry.getValue(), output);
        }
        unknownFields.writeTo(output);
    }
    
    /**
     * Mutable counterpart that collects values for one descriptor; fields and unknownFields become
     * null once a message is built, and clear and buildInternal check that to reject reuse.
     */
    public static final class Builder extends AbstractProtoMessage.AbstractBuilder {
    	private final ProtoDescriptors.MessageType descriptor;
    	private ProtoFieldSet<ProtoDescriptors.FieldInfo> fields;
    	private UnknownFields unknownFields;
    	
    	private Builder(ProtoDescriptors.MessageType type) {
    		this.descriptor = type;
    		this.fields = ProtoFieldSet.newFieldSet();
    		this.unknownFields = UnknownFields.empty();
    	}
    	
    	/**
    	 * A null field set skips the required-field check and goes to buildInternal, which reports
    	 * the reuse with IllegalStateException. A missing required field instead throws the
    	 * exception made around a message that shares this builder's fields.
    	 */
    	private DynamicMessage buildChecked() {
    		if (fields == null || isInitialized()) {
    			return buildInternal();
    		}
    		throw newUninitializedMessageException(
    		new DynamicMessage(descriptor, fields, unknownFields));
    	}
    	
    	private DynamicMessage buildInternal() {
    		if (fields == null) {
    			throw new IllegalStateException(
    			"build() has already been called on this Builder.");
    		}
    		// The map is frozen once and the flag set with it, so the message's getAllFields can
    		// return the map itself without wrapping it.
    		if (!fields.immutable) {
    			fields.fieldMap.makeImmutable();
    			fields.immutable = true;
    		}
    		DynamicMessage dynamicMessage =
    		new DynamicMessage(descriptor, fields, unknownFields);
    		// Dropping the builder's references hands the field set over to the new message;
    		// without this, later setField calls could change a built message.
    		fields = null;
    		unknownFields = null;
    		return dynamicMessage;
    	}
    	
    	@Override
    	public final ProtoMessage.MessageBuilder addRepeatedField(ProtoDescriptors.FieldInfo field,
                Object value) {
            if (field.containingType != descriptor) {
                throw new IllegalArgumentException(
                        "FieldDescriptor does not match message type.");
            }
            // Appends to the repeated field's values in the field set; checking the value is left
            // to the field set.
            fields.addRepeatedField(field, value);
            return this;
        }
    	
        @Override
        public final ProtoMessage build() {
            return buildChecked();
        }

        @Override
        public final ProtoMessage buildPartial() {
            // Skips the required-field check, so a message with unset required fields can be
            // built; the builder is still used up afterwards.
            return buildInternal();
        }

        @Override
        public final AbstractProtoMessage.AbstractBuilder clear() {
            if (fields == null) {
              throw new IllegalStateException("Cannot call clear() after build().");
            }
            // Only known fields are removed; unknown fields set earlier are kept.
            fields.fieldMap.clear();
            return this;
        }
        
        @Override
        public final ProtoMessage.MessageBuilder clearField(
                final ProtoDescriptors.FieldInfo field) {
            if (field.containingType != descriptor) {
                throw new IllegalArgumentException(
                        "FieldDescriptor does not match message type.");
            }
            // Removes the field's entry from the map; a field that was never set leaves the map as
            // it was.
            fields.fieldMap.remove(field);
            return this;
        }
        
        @Override
        public final AbstractProtoMessage.AbstractBuilder clone() {
            // The fields and unknown fields are copied into the new builder.
            final DynamicMessage.Builder result =
                new DynamicMessage.Builder(descriptor);
            // The new builder starts with its own empty field set and merges the entries in, so
            // later changes to either builder's map don't show in the other.
            result.fields.mergeFrom(fields);
            result.mergeUnknownFields(unknownFields);
            return result;
        }
        
        @Override
        public final Map<ProtoDescriptors.FieldInfo, Object> 
        getAllFields() {
        	if (this.fields.fieldMap.immutable) {
        		return this.fields.fieldMap;
        	}
        	return Collections.unmodifiableMap(this.fields.fieldMap);
        }
        
        @Override
        public final ProtoMessage getDefaultInstanceForType() {
        	return DynamicMessage.getDefaultInstance(this.descriptor);
        }
        
        @Override
        public final ProtoDescriptors.MessageType getDescriptorForType() {
        	return this.descriptor;
        }
        
        @Override
        public final Object getField(final ProtoDescriptors.FieldInfo field) {
            if (field.containingType != descriptor) {
                throw new IllegalArgumentException(
                        "FieldDescriptor does not match message type.");
            }
            final Object result = fields.fieldMap.get(field);
            if (result == null) {
                if (field.type.kind ==
                        ProtoDescriptors.FieldInfo.ValueKind.MESSAGE) {
                    if (field.type.kind !=
                            ProtoDescriptors.FieldInfo.ValueKind.MESSAGE) {
                        throw new UnsupportedOperationException(
                                "This field is not of message type.");
                    }
                    return DynamicMessage.getDefaultInstance(field.messageType);
                } else {
                    if (field.type.kind ==
                            ProtoDescriptors.FieldInfo.ValueKind.MESSAGE) {
                        throw new UnsupportedOperationException(
                                "FieldDescriptor.getDefaultValue() called on an embedded message field.");
                    }
                    return field.defaultValue;
                }
            } else {
                return result;
            }
        }
        
        @Override
        public final UnknownFields getUnknownFields() {
        	return this.unknownFields;
        }
        
        @Override
        public final boolean hasField(ProtoDescriptors.FieldInfo field) {
            if (field.containingType != descriptor) {
                throw new IllegalArgumentException(
                        "FieldDescriptor does not match message type.");
            }
            return fields.hasField(field);
        }
        
        @Override
        public final boolean isInitialized() {
        	return DynamicMessage.checkRequiredFields(this.descriptor, this.fields);
        }
        
        @Override
        public final AbstractProtoMessage.AbstractBuilder mergeUnknownFields(UnknownFields other) {
            // Combines the current unknown fields with the other set into a newly built set and
            // swaps the reference, so the result holds both.
            unknownFields =
                UnknownFields.newBuilder(unknownFields).mergeFrom(other).build();
            return this;
        }
        
        @Override
        public final ProtoMessage.MessageBuilder newBuilderForField(ProtoDescriptors.FieldInfo field) {
            if (field.containingType != descriptor) {
                throw new IllegalArgumentException(
                        "FieldDescriptor does not match message type.");
            }
            // Only message-typed fields get a builder, and it is a fresh builder for the nested
            // type, not linked to this one; the caller must store its result with setField.
            if (field.type.kind !=
                    ProtoDescriptors.FieldInfo.ValueKind.MESSAGE) {
                throw new IllegalArgumentException(
                        "newBuilderForField is only valid for fields with message type.");
            }
            if (field.type.kind !=
                    ProtoDescriptors.FieldInfo.ValueKind.MESSAGE) {
                throw new UnsupportedOperationException(
                        "This field is not of message type.");
            }
            return new DynamicMessage.Builder(field.messageType);
        }
        
        @Override
        public final ProtoMessage.MessageBuilder setField(ProtoDescriptors.FieldInfo field,
                Object value) {
            if (field.containingType != descriptor) {
                throw new IllegalArgumentException(
                        "FieldDescriptor does not match message type.");
            }
            // Replaces any earlier value for the field, unlike addRepeatedField, which appends.
            fields.setField(field, value);
            return this;
        }

        @Override
        public final ProtoMessage.MessageBuilder setUnknownFields(UnknownFields other) {
            // Replaces the whole set, unlike mergeUnknownFields, which combines it with what is
            // already there.
            unknownFields = other;
            return this;
        }
        
        @Override
        public final Builder mergeFrom(ProtoMessage other) {
            // A dynamic message of the very same descriptor instance is merged field set to field
            // set; any other message goes through the superclass's generic merge, whose result is
            // cast back to Builder.
            if (other instanceof DynamicMessage) {
              DynamicMessage otherDynamicMessage = (DynamicMessage) other;
              if (otherDynamicMessage.descriptor != descriptor) {
                throw new IllegalArgumentException(
                  "mergeFrom(Message) can only merge messages of the same type.");
              }

              fields.mergeFrom(otherDynamicMessage.fields);
              mergeUnknownFields(otherDynamicMessage.unknownFields);
              return this;
            } else {
              return (DynamicMessage.Builder) super.mergeFrom(other);
            }
          }
    }
}
