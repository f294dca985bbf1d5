/*
 * Implements FileDescriptor's InternalAssigner hook by filling MarketProto's static descriptor and
 * Table fields from the root file descriptor it is given. Each top-level message type is taken
 * from the root's messageTypes array by position. Three nested types are taken from their parent's
 * nestedTypes. Each descriptor is then bundled in a Table with its field names and its message and
 * builder classes. The order of steps matters: the root is stored ahead of every read of
 * MarketProto.getFileDescriptor(), and each nested lookup comes after its parent descriptor is
 * set.
 */
package app.backup;

import app.backup.GeneratedProtoMessage.Table;
import app.backup.ProtoDescriptors.FileDescriptor;
import app.backup.ProtoDescriptors.FileDescriptor.InternalAssigner;

import java.util.Arrays;
import java.util.Collections;

final class DescriptorAssigner implements InternalAssigner
{
	public final ResponseFieldMap assignDescriptors(FileDescriptor root)
	{
		// This must stay first, because every later top-level lookup goes through
		// MarketProto.getFileDescriptor() rather than the root parameter.
		MarketProto.fileDescriptor = root;
		// This is never reassigned below, so the method always returns null, and its results exist
		// only in MarketProto's static fields.
		ResponseFieldMap responseFields = null;
		// The indexes 0 to 16 used for top-level types must follow the order in which the messages
		// are declared in the descriptor. Adding or reordering a message there shifts every later
		// index, which would silently pair the wrong descriptor with a class. The unmodifiable
		// list is only a read-only view over the array, and it is rebuilt for each lookup.
		MarketProto.appsRequestItemDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(0);
		
		// The Table bundles this descriptor with the listed field names and with the message and
		// builder classes. A field added to or renamed in the message needs the matching change in
		// this array.
		MarketProto.appsRequestItemTable = new Table(MarketProto.appsRequestItemDescriptor, new String[] {"AppType", "Query", "CategoryId", "AppId", "WithExtendedInfo", "OrderType", "StartIndex", "EntriesCount", "ViewType"},
				MarketProto.AppsRequestItem.class, MarketProto.AppsRequestItem.AppsRequestItemBuilder.class);
		MarketProto.appsResponseDataDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(1);
		MarketProto.appsResponseDataTable = new Table(MarketProto.appsResponseDataDescriptor, new String[] {"App", "EntriesCount"}, MarketProto.AppsResponseData.class, MarketProto.AppsResponseData.AppsResponseDataBuilder.class);
		MarketProto.categoryItemDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(2);
		MarketProto.categoryItemTable = new Table(MarketProto.categoryItemDescriptor, new String[] {"AppType", "Title", "CategoryId", "Subtitle", "SubCategories"}, MarketProto.CategoryItem.class, MarketProto.CategoryItem.CategoryItemBuilder.class);
		MarketProto.commentsRequestDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(3);
		MarketProto.commentsRequestTable = new Table(MarketProto.commentsRequestDescriptor, new String[] {"AppId", "StartIndex", "EntriesCount"}, MarketProto.CommentsRequest.class, MarketProto.CommentsRequest.CommentsRequestBuilder.class);
		MarketProto.commentsResponseDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(4);
		MarketProto.commentsResponseTable = new Table(MarketProto.commentsResponseDescriptor, new String[] {"Comments", "EntriesCount"}, MarketProto.CommentsResponse.class, MarketProto.CommentsResponse.CommentsResponseBuilder.class);
		MarketProto.appItemDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(5);
		MarketProto.appItemTable = new Table(MarketProto.appItemDescriptor, new String[] {"Id", "Title", "AppType", "Creator", "Version", "Price", "Rating", "RatingsCount", "ExtendedInfo", "CreatorId", "PackageName", "VersionCode", "PriceCurrency", "PriceMicros"},
				MarketProto.AppItem.class, MarketProto.AppItem.AppItemBuilder.class);
		// AppItemDetails is read from appItemDescriptor's nestedTypes, not from the root, so this
		// line depends on appItemDescriptor having been set just above.
		MarketProto.appItemDetailsDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.appItemDescriptor.nestedTypes)).get(0);
		MarketProto.appItemDetailsTable = new Table(MarketProto.appItemDetailsDescriptor, new String[] {"Description", "DownloadsCount", "PermissionId", "InstallSize", "PackageName", "Category", "ContactEmail", "DownloadsCountText", "ContactPhone", "ContactWebsite", "ScreenshotsCount", "PromoText", "RecentChanges", "PromotionalVideo"},
				MarketProto.AppItem.AppItemDetails.class, MarketProto.AppItem.AppItemDetails.AppItemDetailsBuilder.class);
		MarketProto.reviewItemDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(6);
		MarketProto.reviewItemTable = new Table(MarketProto.reviewItemDescriptor, new String[] {"Text", "Rating", "AuthorName", "CreationTime", "AuthorId"}, MarketProto.ReviewItem.class, MarketProto.ReviewItem.ReviewItemBuilder.class);
		MarketProto.emptyMessageDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(7);
		// The empty array gives this Table no field names at all.
		MarketProto.emptyMessageTable = new Table(MarketProto.emptyMessageDescriptor, new String[0], MarketProto.EmptyMessage.class, MarketProto.EmptyMessage.EmptyMessageBuilder.class);
		MarketProto.categoryListDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(8);
		MarketProto.categoryListTable = new Table(MarketProto.categoryListDescriptor, new String[] {"Categories"}, MarketProto.CategoryList.class, MarketProto.CategoryList.CategoryListBuilder.class);
		MarketProto.appTypeItemDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(9);
		MarketProto.appTypeItemTable = new Table(MarketProto.appTypeItemDescriptor, new String[] {"AppType"}, MarketProto.AppTypeItem.class, MarketProto.AppTypeItem.AppTypeItemBuilder.class);
		MarketProto.subCategoryItemDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(10);
		MarketProto.subCategoryItemTable = new Table(MarketProto.subCategoryItemDescriptor, new String[] {"Category", "SubCategoryDisplay", "SubCategoryId"}, MarketProto.SubCategoryItem.class, MarketProto.SubCategoryItem.SubCategoryItemBuilder.class);
		MarketProto.requestContextDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(11);
		MarketProto.requestContextTable = new Table(MarketProto.requestContextDescriptor,
				new String[] {"AuthSubToken", "Unknown1", "Version", "AndroidId", "DeviceAndSdkVersion", "UserLanguage", "UserCountry", "OperatorAlpha", "SimOperatorAlpha", "OperatorNumeric", "SimOperatorNumeric"},
				MarketProto.RequestContext.class, MarketProto.RequestContext.RequestContextBuilder.class);
		MarketProto.imageRequestDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(12);
		MarketProto.imageRequestTable = new Table(MarketProto.imageRequestDescriptor, new String[] {"AppId", "ImageUsage", "ImageId"}, MarketProto.ImageRequest.class, MarketProto.ImageRequest.ImageRequestBuilder.class);
		MarketProto.imageDataDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(13);
		MarketProto.imageDataTable = new Table(MarketProto.imageDataDescriptor, new String[] {"ImageData"}, MarketProto.ImageData.class, MarketProto.ImageData.ImageDataBuilder.class);
		// Index 14 has to be assigned before the RequestGroup lookup below, which reads
		// appsRequestDescriptor's nested types.
		MarketProto.appsRequestDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(14);
		MarketProto.appsRequestTable = new Table(MarketProto.appsRequestDescriptor, new String[] {"Context", "RequestGroup"}, MarketProto.AppsRequest.class, MarketProto.AppsRequest.AppsRequestBuilder.class);
		// RequestGroup is index 0 of AppsRequest's nestedTypes rather than a top-level entry, so
		// it takes no slot in the 0 to 16 sequence.
		MarketProto.requestGroupDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.appsRequestDescriptor.nestedTypes)).get(0);
		MarketProto.requestGroupTable = new Table(MarketProto.requestGroupDescriptor,
				new String[] {"AppsRequest", "CommentsRequest", "ImageRequest", "SubCategoriesRequest", "CategoriesRequest"},
				MarketProto.AppsRequest.RequestGroup.class, MarketProto.AppsRequest.RequestGroup.RequestGroupBuilder.class);
		MarketProto.responseContextDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(15);
		MarketProto.responseContextTable = new Table(MarketProto.responseContextDescriptor, new String[] {"Result", "Unknown1", "Unknown2", "Unknown3"},
				MarketProto.ResponseContext.class, MarketProto.ResponseContext.ResponseContextBuilder.class);
		MarketProto.appsResponseDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.getFileDescriptor().messageTypes)).get(16);
		MarketProto.appsResponseTable = new Table(MarketProto.appsResponseDescriptor,new String[] {"ResponseGroup"}, MarketProto.AppsResponse.class, MarketProto.AppsResponse.AppsResponseBuilder.class);
		// ResponseGroup, in the same way, is index 0 of AppsResponse's nestedTypes, so it relies
		// on appsResponseDescriptor having been set one step earlier.
		MarketProto.responseGroupDescriptor = Collections.unmodifiableList(Arrays.asList(MarketProto.appsResponseDescriptor.nestedTypes)).get(0);
		MarketProto.responseGroupTable = new Table(MarketProto.responseGroupDescriptor,
				new String[] {"Context", "AppsResponse", "CommentsResponse", "ImageResponse", "CategoriesResponse", "SubCategoriesResponse"},
				MarketProto.AppsResponse.ResponseGroup.class, MarketProto.AppsResponse.ResponseGroup.ResponseGroupBuilder.class);
		return responseFields;
	}
}
