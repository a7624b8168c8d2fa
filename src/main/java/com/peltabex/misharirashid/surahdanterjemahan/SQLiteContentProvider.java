/*
 * Abstract ContentProvider base that holds a per-thread transaction flag and declares no methods.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    /** Per-thread flag. */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
