package app.backup;

import java.util.HashMap;

/**
 * The public no-arg constructor leaves every service null. The session constructor builds all of
 * them on the same session.
 */
public class ServiceHub {
	private ApiSession context;
	public DropboxClient backupService;
	public DateTimeFormatter fileService;
	private PackageLookup restoreService;
	private LicenseLoader pinService;
	private SettingsService settingsService;

	public ServiceHub() {
	}

	protected ServiceHub(final ApiSession context) {
		this.context = context;
		this.settingsService = new SettingsService(this.context);
		this.backupService = new DropboxClient(this.context);
		this.restoreService = new PackageLookup(this.context);
		this.pinService = new LicenseLoader(this.context);
		this.fileService = new DateTimeFormatter(this.context);
	}

	/**
	 * POST whose body names the parent only by its id, wrapped in an ItemResponse, along with the
	 * new item's name. No request id is passed up.
	 */
	public static final class CreateItemRequest extends AbstractFieldsQuery<ItemResponse, CreateItemRequest> {
		public CreateItemRequest(final String id, final String name, final String fields, final AuthRequest auth) {
			super(ItemResponse.class, null, fields, auth);
			this.method = ApiRequest.HttpMethod.POST;
			final HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("id", id);
			final ItemResponse parent = new ItemResponse(m);
			this.body.put("parent", parent);
			this.body.put("name", name);
		}
	}

	public static final class ListItemsRequest extends AbstractFieldsQuery<ItemListResponse, ListItemsRequest> {
		public ListItemsRequest(final String id, final String fields, final AuthRequest auth) {
			super(ItemListResponse.class, id, fields, auth);
			this.method = ApiRequest.HttpMethod.GET;
			// A fresh listing asks for pages of 1000 and starts at offset 0.
			this.setLimit(1000);
			this.setOffset(0);
		}

		public final ListItemsRequest setLimit(final int value) {
			this.parameters.put("limit", Integer.toString(1000));
			return this;
		}

		/**
		 * The offset is sent as a decimal string. Call again with a larger value to fetch later
		 * pages.
		 */
		public final ListItemsRequest setOffset(final int value) {
			this.parameters.put("offset", String.valueOf(value));
			return this;
		}
	}
}
