/*
 * Callers set the month, add books, add items, then call execute. Execute writes each item into
 * each book, in the order both were added.
 */
package site.obvoro.common.core.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;

/** Collects changes (data items) and writes each into every book added, for the book month. */
public class UpdateManager {
    private final IHandle handle;
    private final List<UpdateBook> books = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private String bookMonth;

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public void addBook(UpdateBook book) {
        books.add(book);
    }

    public <T> T add(T data) {
        items.add(data);
        return data;
    }

    public void execute() {
        for (Object data : items)
            for (UpdateBook book : books)
                book.update(handle, bookMonth, data);
        // Items are cleared only after the loop, so execute can run again without repeating them,
        // while the books and the month stay.
        items.clear();
    }
}
