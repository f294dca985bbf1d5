/*
 * A ParameterBase built either empty or from an existing string-keyed map.
 */
package app.backup;

import java.util.Map;

public final class ParameterMap extends ParameterBase
{
	public ParameterMap() {
		super();
	}

	public ParameterMap(final Map<String, Object> source) {
		super(source);
	}
}
