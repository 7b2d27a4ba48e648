/*
 * Declares the item operations that join ItemLocal and ItemRemote. items() is sorted by
 * SortByName, item(id) is a plain read and save(item) is a write.
 */
package com.dranevo.example;

import com.dranevo.simple.compiler.annotations.DataSource;
import com.dranevo.simple.compiler.annotations.Method;
import com.dranevo.simple.compiler.annotations.MethodType;

import java.io.IOException;
import java.util.List;

@DataSource(local = ItemLocal.class, remote = ItemRemote.class)
public interface ItemDataSource {

    @Method(transform = SortByName.class)
    List<Item> items() throws IOException;

    @Method
    Item item(String id) throws IOException;

    @Method(MethodType.WRITE)
    void save(Item item) throws IOException;
}
