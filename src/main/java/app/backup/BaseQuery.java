/*
 * Abstract query base whose data is a QueryData built around a JsonFactory. The nested Builder
 * creates that data with an empty names set and hands it to AbstractQuery.Builder. It also
 * re-exposes the filter, listener and sort setters with Builder return types, so chained calls
 * keep the subclass type.
 */
package app.backup;

import java.util.Collections;

public abstract class BaseQuery extends AbstractQuery {

	protected BaseQuery(BaseQuery.Builder builder) {
		super(builder);
	}

	public final QueryData getQueryData() {
		return (QueryData) super.getData();
	}

	public final JsonFactory getFactory() {
		return getQueryData().factory;
	}

	/**
	 * The names set is empty here, and TypedQuery.createBody leaves the body header null while
	 * that set stays empty.
	 */
	private static QueryData newData(JsonFactory jsonfactory) {
		QueryData.Builder builder = new QueryData.Builder(jsonfactory);
		builder.names = Collections.emptySet();
		return builder.build();
	}

	public abstract static class Builder extends AbstractQuery.Builder {

		protected Builder(HttpClient client, JsonFactory jsonfactory, String method, String uri, Listener listener, boolean flag) {
			super(client, method, uri, newData(jsonfactory), listener);
		}

		/**
		 * Each override routes to its withX counterpart, which calls the superclass setter and
		 * casts the result back to Builder.
		 */
		@Override
		public AbstractQuery.Builder setFilter(String filter) {
			return withFilter(filter);
		}

		@Override
		public AbstractQuery.Builder setListener(Listener listener) {
			return withListener(listener);
		}

		@Override
		public AbstractQuery.Builder setSort(String sort) {
			return withSort(sort);
		}

		public Builder withListener(Listener listener) {
			return (Builder) super.setListener(listener);
		}

		public Builder withFilter(String filter) {
			return (Builder) super.setFilter(filter);
		}

		public Builder withSort(String sort) {
			return (Builder) super.setSort(sort);
		}

	}
}
