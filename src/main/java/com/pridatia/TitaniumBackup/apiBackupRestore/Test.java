/*
 * Backs up contacts into an in-memory tagged stream and restores them from it. It uses reflection
 * on the ContactsContract classes to find content URIs, MIME types and column names. backupXOXO
 * builds one Info per kind that has CONTENT_ITEM_TYPE, then writes, for each non-deleted raw
 * contact, that kind's rows. restoreXOXO reads the same structure in the same order and turns it
 * into ContentProviderOperation batches. test runs a backup and then restores its result right
 * away, and progress is printed to System.err throughout.
 */
package com.pridatia.TitaniumBackup.apiBackupRestore;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

@SuppressWarnings("null")
public class Test {
    private final static Class TOP_LEVEL=ContactsContract.class;
    private final static Class ROOT_CLASS=ContactsContract.Contacts.class;
    private final static Class CHILD_MASTER_CLASS=ContactsContract.CommonDataKinds.class;
    private final static Class RAW_CLASS=ContactsContract.RawContacts.class;
    private final static Class DATA_CLASS=ContactsContract.Data.class;
    
    /**
     * Field names looked up by reflection through getFieldValue, which yields null when a class
     * lacks the field.
     */
    private final static String ROOT_ID_FIELD="_ID";
    private final static String CHILD_TO_ROOT_ID_FIELD="CONTACT_ID";
    private final static String RAW_CONTACT_ID_FIELD="RAW_CONTACT_ID";
    private final static String MIMETYPE_FIELD="MIMETYPE";
    private final static String AUTHORITY_FIELD="AUTHORITY";
    private final static String CONTENT_ITEM_TYPE_FIELD="CONTENT_ITEM_TYPE";
    private final static String CONTENT_URI_FIELD="CONTENT_URI";
    
    /**
     * Checked only between contacts, so a single contact's inserts are never split across two
     * batches.
     */
    private final static int MAX_OPS_PER_BATCH=256;

	public static void test(final Context context) {
		try {
    		final byte[] fullData=backupContacts(context);
    		restoreContacts(fullData,context);
		} catch(IOException theException) {
			theException.printStackTrace();
		}
	}
	
    private static byte[] backupContacts(final Context context) throws IOException {
    	ByteArrayOutputStream baos=new ByteArrayOutputStream();
    	backupXOXO(baos,context);
    	baos.close();
        return baos.toByteArray();
	}

    /**
     * Per-kind query data, computed once in backupXOXO and reused for every raw contact.
     */
    private static final class Info {
        public final String mimeTypeValue;
        public final String mimeTypeColumn;
        public final Uri contentURI;
        public final HashSet<String> usefulColumnNames;
        public final String masterIdColumnName;
        
        public Info(final Class theClass,final String mimeTypeValue) {
            this.mimeTypeValue=mimeTypeValue;
            // Null when the class has no MIMETYPE field; the backup query then filters by id
            // alone.
            this.mimeTypeColumn=getFieldValue(theClass,MIMETYPE_FIELD);
            
            // CommonDataKinds kinds without their own CONTENT_URI fall back to the Data table URI.
            final Uri tempUri=getContentURI(theClass);
            if (tempUri!=null)
                this.contentURI=tempUri;
            else
                this.contentURI=getContentURI(DATA_CLASS);
            
            this.usefulColumnNames=getColumnsList(theClass);
            this.masterIdColumnName=getFieldValue(theClass,CHILD_TO_ROOT_ID_FIELD);
        }
    }
	
	/**
	 * Format: raw contact count; per raw contact a class count; per class its name and row count;
	 * per row a pair count then key and value strings.
	 */
	public static void backupXOXO(final OutputStream baos,final Context context) throws IOException {
	    final LinkedHashMap<Class,Info> class_to_info=new LinkedHashMap<Class,Info>();
	    final ArrayList<Class> allSubclasses=new ArrayList<Class>();
	    // RawContacts goes first and the LinkedHashMap keeps insertion order, so each contact's
	    // raw row is written, and later inserted, before its data rows.
	    allSubclasses.add(RAW_CLASS);
        allSubclasses.addAll(Arrays.asList(getSubclasses(CHILD_MASTER_CLASS)));
        for(final Class theClass: allSubclasses) {
            // Classes with no CONTENT_ITEM_TYPE field get null here and are left out of the map
            // entirely.
            String mimeTypeValue=getFieldValue(theClass,CONTENT_ITEM_TYPE_FIELD);
            if (mimeTypeValue!=null)
                class_to_info.put(theClass,new Info(theClass,mimeTypeValue));
        }
        
        final MyOutputStream os=new MyOutputStream(baos);
	    
	    // Only raw contacts whose DELETED column is 0 are backed up.
	    final Cursor cursor=context.getContentResolver().query(getContentURI(RAW_CLASS),null,ContactsContract.RawContacts.DELETED+" = 0",null,null);
	    
        // The count is written up front, and restoreXOXO loops exactly that many times.
        os.writeInt(cursor.getCount());
	    while(cursor.moveToNext()) {
	        System.err.println("################################################################");
            
	        // The raw contact's id, read through the _ID column name; it keys the child queries
	        // below.
	        final String _id=cursor.getString(cursor.getColumnIndex(getFieldValue(ROOT_CLASS,ROOT_ID_FIELD)));
	        
            // Every kind is written for every contact, even with zero rows, so the reader's class
            // count always equals the map size.
            os.writeInt(class_to_info.size());
	    	for(final Class theClass: class_to_info.keySet()) {
	    		final Info info=class_to_info.get(theClass);
                // Raw contacts are matched by their own id, data rows by their raw contact id.
                final String idColumn=(theClass==RAW_CLASS)?getFieldValue(RAW_CLASS,ROOT_ID_FIELD):getFieldValue(DATA_CLASS,RAW_CONTACT_ID_FIELD);
                
	    		System.err.println("## About to backup from subclass: "+theClass.getName()+" ##");
                
                final Cursor childCursor;
                // Without a MIME type column the query filters by id alone; otherwise it also
                // requires the kind's item type.
                if (info.mimeTypeColumn==null)
                    childCursor=context.getContentResolver().query(
                            info.contentURI,
                            null,
                            idColumn+" = ?",
                            new String[] {_id},
                            null);
                else
                    childCursor=context.getContentResolver().query(
                            info.contentURI,
                            null,
                            idColumn+" = ? AND "+info.mimeTypeColumn+" = ?",
                            new String[] {_id,info.mimeTypeValue},
                            null);
                
                os.writeString(theClass.getName());
                os.writeInt(childCursor.getCount());
                while(childCursor.moveToNext()) {
                	final HashMap<String,String> childMap=new HashMap<String,String>();
                    for(int k=0;k<childCursor.getColumnCount();k++) {
                        final String name=childCursor.getColumnName(k);
                        
                        // Only columns in the kind's useful set are kept, and null values are
                        // dropped.
                        if (!info.usefulColumnNames.contains(name))
                            continue;
                        
                        String value=childCursor.getString(k);
                        System.err.println(theClass.getSimpleName()+" :: "+name+" = "+value);
                        if (value!=null)
                        	childMap.put(name, value);
                    }
                    // The pair count is written after filtering, so it matches the key and value
                    // strings that follow.
                    os.writeInt(childMap.size());
                    for(final String key: childMap.keySet()) {
                    	os.writeString(key);
                    	os.writeString(childMap.get(key));
                    }
                }
                
                childCursor.close();
            }
        }
        cursor.close();
    }
	
	private static void restoreContacts(final byte[] fullData,Context context) throws IOException {
	    InputStream is=new ByteArrayInputStream(fullData);
	    restoreXOXO(is,context);
	}
	
	public static void restoreXOXO(final InputStream _is,final Context context) throws IOException {
	    final MyInputStream is=new MyInputStream(_is);
	    
	    final ArrayList<ContentProviderOperation> ops=new ArrayList<ContentProviderOperation>();
	    
	    // The first batch begins with a delete on the raw contacts URI with no selection, ahead of
	    // every insert.
	    final ContentProviderOperation.Builder theDelete=ContentProviderOperation.newDelete(getContentURI(RAW_CLASS));
        ops.add(theDelete.build());
	    
	    final int nbrContacts=is.readInt();
	    for(int i=0;i<nbrContacts;i++) {
	        // The flush comes before idxRaw is taken: if 256 ops are pending they are applied and
	        // cleared, so idxRaw becomes 0 and the back references stay in the same batch.
	        if (ops.size()>=MAX_OPS_PER_BATCH) {
                applyBatch(ops,context);
                ops.clear();
            }
	    	// Index of this contact's raw-contact insert, used as back reference by its data rows
	    	final int idxRaw=ops.size();
	    	final int nbrClasses=is.readInt();
	    	for(int k=0;k<nbrClasses;k++) {
	    		final Class theClass;
				try {
					// Class names come from the stream; an unknown name is rethrown as
					// RuntimeException.
					theClass = Class.forName(is.readString());
				} catch (ClassNotFoundException theException) {
					throw new RuntimeException(theException);
				}
				System.err.println("Scheduling class restore: "+theClass.getName());
				final ArrayList<HashMap<String,String>> pairsList=new ArrayList<HashMap<String,String>>();
				final int nbrMaps=is.readInt();
				// All rows of a kind are read before any operations are built for it.
				for(int yyqq=0;yyqq<nbrMaps;yyqq++) {
				    final int nbrKeys=is.readInt();
				    final HashMap<String,String> currMap=new HashMap<String,String>();
				    for(int ww=0;ww<nbrKeys;ww++) {
				        final String key=is.readString();
				        final String value=is.readString();
				        currMap.put(key,value);
				    }
				    pairsList.add(currMap);
				}
				
				for(HashMap<String,String> currMap: pairsList) {
					final ContentProviderOperation.Builder theInsert;
					
					// Raw contact rows are inserted with their stored pairs as-is, and the
					// provider may yield after each one.
					if (theClass==RAW_CLASS) {
						theInsert=ContentProviderOperation.newInsert(getContentURI(RAW_CLASS));
						for(final String key: currMap.keySet())
							theInsert.withValue(key,currMap.get(key));
			            theInsert.withYieldAllowed(true);
					} else {
						
						theInsert=ContentProviderOperation.newInsert(getContentURI(DATA_CLASS));
						// Links the data row to the raw contact inserted at idxRaw in the same
						// batch; this relies on that insert being the first op for the contact.
						theInsert.withValueBackReference(getFieldValue(DATA_CLASS,RAW_CONTACT_ID_FIELD),idxRaw);
						// The MIME type comes from the kind's class, not from the stream.
						theInsert.withValue(getFieldValue(DATA_CLASS,MIMETYPE_FIELD),getFieldValue(theClass,CONTENT_ITEM_TYPE_FIELD));
						for(final String key: currMap.keySet()) {
							
						    // For GroupMembership rows the data1 pair is not copied; all other
						    // keys are.
						    final boolean skip=(
						            (theClass==ContactsContract.CommonDataKinds.GroupMembership.class)
						            &&(key.equals("data1"))
						            );
							
							if (!skip)
								theInsert.withValue(key,currMap.get(key));
						}
					}
					
					ops.add(theInsert.build());
				}
			}
		}
		// Applies whatever remains; with zero contacts, that is just the delete.
		applyBatch(ops,context);
	}

    /**
     * Uses ContactsContract.AUTHORITY and rethrows both checked exceptions as RuntimeException, so
     * one failed batch ends the restore.
     */
    private static void applyBatch(final ArrayList<ContentProviderOperation> ops,Context context) {
        try {
            context.getContentResolver().applyBatch(getFieldValue(TOP_LEVEL,AUTHORITY_FIELD),ops);
        } catch (RemoteException theException) {
            throw new RuntimeException(theException);
        } catch (OperationApplicationException theException) {
            throw new RuntimeException(theException);
        }
    }
	
	/**
	 * getClasses returns the public member classes, and those become the candidate data kinds.
	 */
	private static Class[] getSubclasses(final Class childMasterClass) {
	    Class[] result=childMasterClass.getClasses();
        System.err.println("## Subclasses of "+childMasterClass.getName()+":");
	    for(Class c:result)
	        System.err.println("## - "+c.getName());
	    return result;
    }
	
	/**
	 * RawContacts uses a fixed column list. Other kinds collect the String values of fields
	 * declared directly on the class, skipping any named CONTENT_*.
	 */
	private static HashSet<String> getColumnsList(final Class xuxu123) {
	    System.err.println("Enumerating columns for class: "+xuxu123.getName());
	    final HashSet<String> interestingColumnNames=new HashSet<String>();
	    if (xuxu123==RAW_CLASS) {
	        interestingColumnNames.add("account_type");
	        interestingColumnNames.add("account_name");
	        interestingColumnNames.add("times_contacted");
	        interestingColumnNames.add("last_time_contacted");
	        interestingColumnNames.add("starred");
	        interestingColumnNames.add("custom_ringtone");
	        interestingColumnNames.add("send_to_voicemail");
	    } else {
    	    for(Field field: xuxu123.getDeclaredFields()) {
    	        Class declaringClass=field.getDeclaringClass();
    	        if (field.getName().startsWith("CONTENT_"))
    	            continue;
    	        try {
                    Object xuxu = field.get(null);
                    if (xuxu instanceof String) {
                        System.err.println("- column \""+xuxu+"\" (from field \""+field.getName()+"\" declared in \""+declaringClass.getName()+"\")");
                        interestingColumnNames.add((String)xuxu);
                    }
                } catch (IllegalAccessException theException) {
                }
    	    }
        }
	    
	    return interestingColumnNames;
    }
	
	/**
	 * Returns null when the field does not exist; a field that is not a String throws
	 * ClassCastException.
	 */
	private static String getFieldValue(final Class theClass,final String fieldName) {
	    String value=null;
	    try {
            value=(String)theClass.getField(fieldName).get(null);
        } catch (IllegalAccessException theException) {
            throw new RuntimeException(theException);
        } catch (NoSuchFieldException theException) {
        }
	    return value;
	}
	
    /**
     * Returns null when the class has no CONTENT_URI field, which lets Info fall back to the Data
     * URI.
     */
    private static Uri getContentURI(final Class theClass) {
        Uri uri=null;
        try {
            uri=(Uri)theClass.getField(CONTENT_URI_FIELD).get(null);
        } catch (IllegalAccessException theException) {
            throw new RuntimeException(theException);
        } catch (NoSuchFieldException e) {
        }
        return uri;
    }
}
