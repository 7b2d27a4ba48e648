/*
 * The local side of ItemDataSource, backed by the Realm file items.realm. Each @DbHandle method
 * reads or writes Item through a DAO from the session that newSession() creates, and save runs as
 * a transaction.
 */
package com.dranevo.example;

import com.dranevo.simple.BaseRepository;
import com.dranevo.simple.DbDataSource;
import com.dranevo.simple.compiler.annotations.DbHandle;
import com.dranevo.simple.db.DbSession;
import com.dranevo.simple.db.Query;
import com.dranevo.simple.db.RealmSession;

import java.util.List;

public class ItemLocal extends DbDataSource {
    static final String DB_NAME = "items.realm";

    public ItemLocal(BaseRepository repository) {
        super(repository);
    }

    @Override
    protected DbSession newSession() {
        return new RealmSession(DB_NAME);
    }

    @DbHandle
    public List<Item> items() {
        return getDbSession().dao(Item.class).select();
    }

    @DbHandle
    public Item item(String id) {
        // Matches on the id field, which is the Item primary key.
        return getDbSession().dao(Item.class).selectOne(new Query().equalTo("id", id));
    }

    @DbHandle(transaction = true)
    public void save(Item item) {
        getDbSession().dao(Item.class).insertOrUpdate(item);
    }
}
