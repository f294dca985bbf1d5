/*
 * Typed request wrapper over a BaseQuery. The constructor builds an optional JSON body from the
 * given object, errors become HttpErrorException through the query's factory, and put and set both
 * go through putTyped so the TypedQuery type is kept.
 */
package app.backup;

import java.util.Collections;

public abstract class TypedQuery<T> extends ErrorFactory<T> {

	private final Object defaultValue;

	protected TypedQuery(BaseQuery query, String method, String uri, Object obj, Class<T> clazz) {
		super(query, method, uri, createBody(query, obj), clazz);
		defaultValue = obj;
	}

	// Wraps the content under "data" only when the query data has names configured.
	private static ObjectStreamBody createBody(BaseQuery basequery, Object obj) {
		// A null object gives a null body.
		if (obj == null) {
			return null;
		}
		ObjectStreamBody objectstreambody = new ObjectStreamBody(basequery.getFactory(), obj);
		// For example, a query built by BaseQuery.Builder has an empty names set and so gets a
		// null header.
		objectstreambody.header = Collections.unmodifiableSet(basequery.getQueryData().names).isEmpty() ? null : "data";
		return objectstreambody;
	}

	/**
	 * build and getQuery both return super.build() cast to BaseQuery.
	 */
	@Override
	public AbstractQuery build() {
		return getQuery();
	}

	@Override
	public ErrorFactory put(String key, Object value) {
		return putTyped(key, value);
	}

	@Override
	protected final ErrorException buildError(HttpResponse2 response) {
		return HttpErrorException.create(getQuery().getFactory(), response);
	}

	public TypedQuery<T> putTyped(String key, Object value) {
		return (TypedQuery) super.put(key, value);
	}

	public BaseQuery getQuery() {
		return (BaseQuery) super.build();
	}

	@Override
	public CaseInsensitiveMap set(String key, Object value) {
		return putTyped(key, value);
	}

}
