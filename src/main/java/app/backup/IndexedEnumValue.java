package app.backup;

import java.util.Arrays;
import java.util.Collections;

/**
 * Refers to one value of a type's enum descriptor by its position in the
 * descriptor's list of values. The value is looked up on every call.
 */
final class IndexedEnumValue implements ResponseItem.ValueRef {

	private DescribedValue descriptor;
	private int index;

	IndexedEnumValue(DescribedValue type, int index) {
		this.descriptor = type;
		this.index = index;
	}

	@Override
	public final TypeDescriptors.ValueEntry getEnumValue() {
		// The index is not checked here; an index outside the descriptor's values makes get throw
		// IndexOutOfBoundsException.
		return (TypeDescriptors.ValueEntry) Collections.unmodifiableList(
				Arrays.asList(descriptor.getDescriptorForType().values)).get(index);
	}
}
