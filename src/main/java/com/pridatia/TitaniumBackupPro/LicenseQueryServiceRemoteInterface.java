/*
 * Binder interface for two license queries that each return a Bundle or null. In the process that
 * owns the object, Stub decodes each incoming transaction and calls the implementation. In other
 * processes, Proxy encodes calls into parcels. asInterface chooses between the local object and a
 * new Proxy. Both sides depend on the same descriptor token, transaction codes and argument order,
 * and a reply holds an exception header, an int flag (1 or 0), then the Bundle when the flag is 1.
 */
package com.pridatia.TitaniumBackupPro;

public interface LicenseQueryServiceRemoteInterface extends android.os.IInterface {

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends android.os.Binder implements
			com.pridatia.TitaniumBackupPro.LicenseQueryServiceRemoteInterface {
		private static final java.lang.String DESCRIPTOR = "com.pridatia.TitaniumBackupPro.LicenseQueryServiceRemoteInterface";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.pridatia.TitaniumBackupPro.LicenseQueryServiceRemoteInterface
		 * interface, generating a proxy if needed.
		 */
		public static com.pridatia.TitaniumBackupPro.LicenseQueryServiceRemoteInterface asInterface(
				android.os.IBinder obj) {
			// A null binder gives a null interface rather than a proxy.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			// Same process: the object is returned as is, so calls skip parcelling.
			if (((iin != null) && (iin instanceof com.pridatia.TitaniumBackupPro.LicenseQueryServiceRemoteInterface))) {
				return ((com.pridatia.TitaniumBackupPro.LicenseQueryServiceRemoteInterface) iin);
			}
			// Other process: each call goes through a Proxy that sends transactions to the binder.
			return new com.pridatia.TitaniumBackupPro.LicenseQueryServiceRemoteInterface.Stub.Proxy(
					obj);
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			// Answers the standard descriptor query so remote callers can check which interface
			// they reached.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getLicenseInfo: {
				// Checks the token written by writeInterfaceToken, so a parcel for a different
				// interface is refused.
				data.enforceInterface(DESCRIPTOR);
				android.os.Bundle _result = this.getLicenseInfo();
				reply.writeNoException();
				// The flag tells Proxy whether a Bundle follows; null is sent as a single 0.
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_queryLicenseInfo: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				// The long is read right after the token, matching the order Proxy writes it.
				_arg0 = data.readLong();
				android.os.Bundle _result = this.queryLicenseInfo(_arg0);
				reply.writeNoException();
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side: each method obtains two parcels, sends one transaction and decodes the
		 * reply in the same order Stub wrote it.
		 */
		static final class Proxy implements
				com.pridatia.TitaniumBackupPro.LicenseQueryServiceRemoteInterface {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public android.os.Bundle getLicenseInfo()
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				android.os.Bundle _result;
				// The finally block recycles both parcels even when transact or readException
				// throws.
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLicenseInfo, _data,
							_reply, 0);
					_reply.readException();
					// 0 means the remote side returned null, and any other value means a Bundle
					// follows.
					if ((0 != _reply.readInt())) {
						_result = android.os.Bundle.CREATOR
								.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public android.os.Bundle queryLicenseInfo(long readerAppPublicKey)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				android.os.Bundle _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written after the token so Stub's readLong gets this value.
					_data.writeLong(readerAppPublicKey);
					mRemote.transact(Stub.TRANSACTION_queryLicenseInfo, _data,
							_reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = android.os.Bundle.CREATOR
								.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * getLicenseInfo is FIRST_CALL_TRANSACTION+0 and queryLicenseInfo is +1. Changing either
		 * code breaks calls between builds that disagree.
		 */
		static final int TRANSACTION_getLicenseInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_queryLicenseInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	/**
	 * Queries the license information for the given value (transaction 2).
	 */
	public android.os.Bundle queryLicenseInfo(long readerAppPublicKey)
			throws android.os.RemoteException;

	/**
	 * Returns the license information (transaction 1).
	 */
	public android.os.Bundle getLicenseInfo() throws android.os.RemoteException;

}
