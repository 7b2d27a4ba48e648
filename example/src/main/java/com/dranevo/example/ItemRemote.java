/*
 * An in-memory server for the demo. A LinkedHashMap, seeded with Pear and Apple and shared by all
 * instances, returns items in insertion order. item and save reject an empty id with an
 * IOException, and save replaces any item with the same id.
 */
package com.dranevo.example;

import com.dranevo.simple.BaseDataSource;
import com.dranevo.simple.BaseRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for the app's server: it keeps its items in memory.
 */
public class ItemRemote extends BaseDataSource {
    static final Map<String, Item> SERVER = new LinkedHashMap<>();

    static {
        SERVER.put("1", new Item("1", "Pear"));
        SERVER.put("2", new Item("2", "Apple"));
    }

    public ItemRemote(BaseRepository repository) {
        super(repository);
    }

    public List<Item> items() {
        // Returns a copy, so callers can't change the map through the list.
        return new ArrayList<>(SERVER.values());
    }

    public Item item(String id) throws IOException {
        if (id.isEmpty()) {
            throw new IOException("empty id");
        }
        return SERVER.get(id);
    }

    public void save(Item item) throws IOException {
        if (item.id == null || item.id.isEmpty()) {
            throw new IOException("empty id");
        }
        SERVER.put(item.id, item);
    }
}
