/*
 * Abstract content provider base holding a private per-thread transaction flag.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
