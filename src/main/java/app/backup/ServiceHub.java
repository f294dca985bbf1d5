package app.backup;

import java.util.HashMap;

/**
 * Holds the folder item requests.
 */
public class ServiceHub {
	/**
	 * POST whose body names the parent only by its id, wrapped in a BoxFolder, along with the
	 * new item's name. No request id is passed up.
	 */
	public static final class CreateItemRequest extends AbstractFieldsQuery<BoxFolder, CreateItemRequest> {
		public CreateItemRequest(final String id, final String name, final String fields, final AuthRequest auth) {
			super(BoxFolder.class, null, fields, auth);
			this.method = ApiRequest.HttpMethod.POST;
			final HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("id", id);
			final BoxFolder parent = new BoxFolder(m);
			this.body.put("parent", parent);
			this.body.put("name", name);
		}
	}

	public static final class ListItemsRequest extends AbstractFieldsQuery<ItemCollection, ListItemsRequest> {
		public ListItemsRequest(final String id, final String fields, final AuthRequest auth) {
			super(ItemCollection.class, id, fields, auth);
			this.method = ApiRequest.HttpMethod.GET;
			// A fresh listing asks for pages of 1000 and starts at offset 0.
			this.setLimit(1000);
			this.setOffset(0);
		}

		public final ListItemsRequest setLimit(final int value) {
			this.params.put("limit", Integer.toString(value));
			return this;
		}

		/**
		 * The offset is sent as a decimal string. Call again with a larger value to fetch later
		 * pages.
		 */
		public final ListItemsRequest setOffset(final int value) {
			this.params.put("offset", String.valueOf(value));
			return this;
		}
	}
}
