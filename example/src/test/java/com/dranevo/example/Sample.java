/*
 * A cache-only model keyed by id, whose fields cover string, int, double, date, list and
 * byte-array values; the package-private constructor leaves data null.
 */
package com.dranevo.example;

import com.dranevo.simple.compiler.annotations.CacheOnly;
import com.dranevo.simple.compiler.annotations.ModelKey;

import java.util.Date;
import java.util.List;

/**
 * A cache-only model with a field of each kind that queries compare.
 */
@CacheOnly
public class Sample {
    @ModelKey
    public int id;
    public String name;
    public int size;
    public double price;
    public Date day;
    public List<String> tags;
    public byte[] data;

    public Sample() {
    }

    Sample(int id, String name, int size, double price, List<String> tags) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.price = price;
        // The multiplication is done in long, so large ids do not overflow int; for example, id 2
        // gives 172800000 ms, which is two days after the epoch.
        this.day = new Date(id * 86400000L);
        this.tags = tags;
    }
}
