// Stand-in for the baselib database's transaction callback (not served by any registry): returns
// true to commit.
package com.heytap.baselib.database

interface IDbTransactionCallback {
    fun onTransaction(db: ITapDatabase): Boolean
}
