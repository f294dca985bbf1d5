/*
 * Base for API requests that send a JSON body and can ask the server for only some fields, passed
 * as one comma-separated request parameter.
 */
package app.backup;

import java.util.Locale;

public abstract class AbstractFieldsQuery<E extends BoxObject, R extends ApiRequest<E, R>>
	extends ApiRequest<E, R> {
	
	private static String fieldsKey = "fields"; //$NON-NLS-1$
	
	private String name = null;
	
	public AbstractFieldsQuery(Class<E> E, String name, String url, AuthRequest auth) {
		super(E, url, auth);
		this.bodyType = BodyType.JSON;
		this.name = name;
	}
	
	/**
	 * Joins the names with commas and puts them under the single fields key, so ("id", "name")
	 * gives "id,name"; a call with no names leaves the parameters untouched.
	 */
	public final R addFields (String... fields){
		if (fields.length > 0) {
			StringBuilder b = new StringBuilder();
			b.append(fields[0]);
			for (int i=1; i<fields.length; i++) {
				b.append(String.format(Locale.ENGLISH, ",%s", fields[i])); //$NON-NLS-1$
			}
			this.params.put(fieldsKey, b.toString());
		}
		return (R) this;
	}
}
