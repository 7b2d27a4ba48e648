/*
 * Walks ItemRepository through a demo: a blocking get before and after a save, then three
 * asynchronous gets chained through their callbacks. The asynchronous gets are item(3), the items
 * flow and item with an empty id. Each step starts only from the previous callback, so the output
 * keeps its order, and done runs from whichever callback the empty-id request reaches.
 */
package com.dranevo.example;

import com.dranevo.simple.AsyncFlowListener;
import com.dranevo.simple.AsyncListener;
import com.dranevo.simple.From;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

/**
 * Runs the requests in order and prints each result with where it came from; done runs on the main
 * thread after the last callback.
 */
public class Example {

    public static void run(final PrintStream out, final Runnable done) throws IOException {
        printGet(out, "get() on an empty database: ");
        out.println("save(3 Fig): " + ItemRepository.save(new Item("3", "Fig")).get());
        printGet(out, "get() after the save: ");
        ItemRepository.item("3").asyncGet(new AsyncListener<Item, IOException>() {
            @Override
            public void onResult(Item item, From from) {
                out.println("asyncGet item(3): " + item + " from " + from);
                flow(out, done);
            }
        });
    }

    /**
     * A local read that finds nothing lets get() go on to the remote side.
     */
    private static void printGet(PrintStream out, String what) throws IOException {
        // The source is inferred from a separate local() read; get() itself does not report it.
        From from = ItemRepository.items().local().isEmpty() ? From.REMOTE : From.LOCAL;
        out.println(what + ItemRepository.items().get() + " from " + from);
    }

    private static void flow(final PrintStream out, final Runnable done) {
        ItemRepository.items().asyncGet(new AsyncFlowListener<List<Item>, IOException>() {
            @Override
            public void onLocal(List<Item> items) {
                out.println("asyncGet flow onLocal: " + items);
            }

            @Override
            public void onRemote(List<Item> items) {
                out.println("asyncGet flow onRemote: " + items);
                // The next step is chained from onRemote, not onLocal, so the flow is over before
                // the empty-id request starts.
                emptyId(out, done);
            }
        });
    }

    private static void emptyId(final PrintStream out, final Runnable done) {
        // Both callbacks end the run, so done fires whether the empty id gives a result or an
        // error.
        ItemRepository.item("").asyncGet(new AsyncListener<Item, IOException>() {
            @Override
            public void onResult(Item item, From from) {
                out.println("item(\"\"): " + item + " from " + from);
                done.run();
            }

            @Override
            public void onError(IOException error) {
                out.println("item(\"\") reached onError: " + error);
                done.run();
            }
        });
    }
}
