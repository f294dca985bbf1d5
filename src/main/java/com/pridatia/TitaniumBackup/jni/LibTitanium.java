/*
 * Java binding for the native library's init entry point.
 */
package com.pridatia.TitaniumBackup.jni;

import com.pridatia.TitaniumBackup.base.NativeLibraryBase;

public final class LibTitanium extends NativeLibraryBase
{
	public final native void init(Object context);
}
