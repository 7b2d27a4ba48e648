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
