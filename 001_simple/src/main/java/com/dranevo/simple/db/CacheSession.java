package com.dranevo.simple.db;

/**
 * A session with no backing database; transaction and release hooks do nothing.
 */
public class CacheSession extends DbSession
{

    public CacheSession()
    {
        super(null, null);
    }

    /**
     * Names the shared memory cache of cache-only models; no database stands behind it.
     */
    @Override
    public String getDbName()
    {
        return CacheSession.class.getName();
    }

    @Override
    public void beginTransactionImpl()
    {

    }

    @Override
    public void rollbackImpl()
    {

    }

    @Override
    public void commitImpl()
    {

    }

    @Override
    protected void dbRelease()
    {

    }
}
